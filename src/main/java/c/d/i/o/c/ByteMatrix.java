package c.d.i.o.c;

import java.util.Arrays;

/**
 * <p>A class which wraps a 2D array of bytes. The default usage is signed. If you want to use it as a
 * unsigned container, it's up to you to do byteValue & 0xff at each location.</p>
 *
 */
public final class ByteMatrix {

  private final byte[][] bytes;
  private final int width;
  private final int height;

  /**
   * Storage is row-major, bytes[y][x]: the outer index runs over height, the inner over width.
   */
  public ByteMatrix(int width, int height) {
    bytes = new byte[height][width];
    this.width = width;
    this.height = height;
  }

  /**
   * Takes column x before row y, the reverse of the storage order; indices outside the matrix
   * throw ArrayIndexOutOfBoundsException.
   */
  public byte get(int x, int y) {
    return bytes[y][x];
  }

  /**
   * Any byte may be used; values other than 0 and 1 print as blanks in toString.
   */
  public void clear(byte fillValue) {
    for (byte[] row : bytes) {
      Arrays.fill(row, fillValue);
    }
  }

  /**
   * Only the low 8 bits are kept, so 256 stores 0 and 255 reads back as -1.
   */
  public void set(int x, int y, int value) {
    bytes[y][x] = (byte) value;
  }

  public void set(int x, int y, boolean value) {
    // Stores true as 1 and false as 0, the only values toString prints as digits.
    bytes[y][x] = (byte) (value ? 1 : 0);
  }

  /**
   * Returns the live array; writes through it change this matrix.
   */
  public byte[][] getArray() {
    return bytes;
  }

  // Height (number of rows).
  public int getHeight() {
    return height;
  }

  // Width (number of columns).
  public int getWidth() {
    return width;
  }

  @Override
  public String toString() {
    // Two characters per cell plus a little slack; the builder grows for the row newlines.
    StringBuilder result = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; y++) {
      byte[] bytesY = bytes[y];
      for (int x = 0; x < width; x++) {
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
