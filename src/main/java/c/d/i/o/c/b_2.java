package c.d.i.o.c;

import java.util.Arrays;

/**
 * <p>A class which wraps a 2D array of bytes. The default usage is signed. If you want to use it as a
 * unsigned container, it's up to you to do byteValue & 0xff at each location.</p>
 *
 */
public final class b_2 {

  private final byte[][] a;
  private final int b;
  private final int c;

  /**
   * Storage is row-major, a[y][x]: the outer index runs over height, the inner over width.
   */
  public b_2(int width, int height) {
    a = new byte[height][width];
    this.b = width;
    this.c = height;
  }

  public byte a(int x, int y) {
    return a[y][x];
  }

  public void a(byte fillValue) {
    for (byte[] row : a) {
      Arrays.fill(row, fillValue);
    }
  }

  /**
   * Only the low 8 bits are kept, so 256 stores 0 and 255 reads back as -1.
   */
  public void a(int x, int y, int value) {
    a[y][x] = (byte) value;
  }

  public void a(int x, int y, boolean value) {
    a[y][x] = (byte) (value ? 1 : 0);
  }

  /**
   * Returns the live array; writes through it change this matrix.
   */
  public byte[][] a() {
    return a;
  }

  // Height (number of rows).
  public int b() {
    return c;
  }

  // Width (number of columns).
  public int c() {
    return b;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(2 * b * c + 2);
    for (int y = 0; y < c; y++) {
      byte[] bytesY = a[y];
      for (int x = 0; x < b; x++) {
        // Any value other than 0 or 1 prints as two spaces.
        switch (bytesY[x]) {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          default:
            result.append("  ");
            break;
        }
      }
      result.append('\n');
    }
    return result.toString();
  }
}
