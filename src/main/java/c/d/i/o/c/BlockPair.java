package c.d.i.o.c;

final class a_2 {

  private final byte[] a;
  private final byte[] b;

  a_2(byte[] first, byte[] second) {
    // Stores both arrays as passed; nothing is copied, so callers share them.
    this.a = first;
    this.b = second;
  }

  public byte[] a() {
    return a;
  }

  public byte[] b() {
    return b;
  }
}
