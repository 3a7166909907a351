/*
 * Gives a mask bit for each of eight patterns and four penalty scores for a matrix whose cells
 * hold 0 or 1. Each rule reads the matrix's backing array directly and returns a weighted count:
 * long runs, 2x2 same-colour blocks, 1:1:3:1:1 sequences next to light space, and the dark/light
 * imbalance. Nothing is shared between calls, so the rules can run in any order.
 */
package c.d.i.o.c;

final class MaskUtil {

  /**
   * Sum of the run-length penalties over all rows and all columns.
   */
  static int applyMaskPenaltyRule1(ByteMatrix matrix) {
    return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
  }

  /**
   * Scans rows when isHorizontal is true and columns otherwise. A run of n >= 5 equal cells adds n
   * - 2, so a run of 5 adds 3 and a run of 7 adds 5.
   */
  private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean isHorizontal) {

    int iLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
    int jLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();
    int penalty = 0;

    for (int i = 0; i < iLimit; i++) {
      // -1 never equals a stored cell, so the first cell of each line always starts a new run.
      int currentRunColor = -1;
      int currentRunLength = 0;
      for (int j = 0; j < jLimit; j++) {
        int value = isHorizontal ? array[i][j] : array[j][i];
        if (value == currentRunColor) {
          currentRunLength++;
        } else {
          if (currentRunLength >= 5) {
            penalty += currentRunLength - 5 + 3;
          }
          currentRunLength = 1;
          currentRunColor = value;
        }
      }
      // A run that reaches the end of the line has no later colour change to close it, so it is
      // scored here.
      if (currentRunLength >= 5) {
        penalty += currentRunLength - 5 + 3;
      }
    }

    return penalty;
  }

  static boolean getDataMaskBit(int maskPattern, int x, int y) {
    int temp;
    // Mask 0 at x=1, y=2 gives (3 & 1) = 1, so the result is false. Mask 5 at x=2, y=3 gives temp
    // 6 and (0 + 0) = 0, so the result is true. Any pattern outside 0..7 throws.
    switch (maskPattern) {
      case 0:
        temp = (y + x) & 0x1;
        break;
      case 1:
        temp = y & 0x1;
        break;
      case 2:
        temp = x % 3;
        break;
      case 3:
        temp = (y + x) % 3;
        break;
      case 4:
        temp = (y / 2 + x / 3) & 0x1;
        break;
      case 5:
        temp = y * x;
        temp = (temp & 0x1) + temp % 3;
        break;
      case 6:
        temp = y * x;
        temp = ((temp & 0x1) + temp % 3) & 0x1;
        break;
      case 7:
        temp = ((y * x % 3) + ((y + x) & 0x1)) & 0x1;
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }
    return temp == 0;
  }

  /**
   * @return true if no 1 is found in the range [start, end), false otherwise
   */
  private static boolean isWhiteHorizontal(byte[] array, int start, int end) {

    // Clamping makes any part of the window past either edge count as light. For example, start -2
    // becomes 0, and an empty range returns true.
    start = Math.max(start, 0);
    end = Math.min(end, array.length);

    for (int i = start; i < end; ++i) {
      if (array[i] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return true if no 1 is found in the given column within rows [start, end), false otherwise
   */
  private static boolean isWhiteVertical(byte[][] array, int column, int start, int end) {

    start = Math.max(start, 0);
    // The end bound is clamped to the row count, because the outer array is indexed by row.
    end = Math.min(end, array.length);

    for (int i = start; i < end; ++i) {
      if (array[i][column] == 1) {
        return false;
      }
    }
    return true;
  }

  static int applyMaskPenaltyRule2(ByteMatrix matrix) {

    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();

    int penalty = 0;
    // Each 2 * 2 block of same color.
    for (int x = 0; x < height - 1; x++) {
      byte[] arrayX = array[x];
      for (int y = 0; y < width - 1; y++) {
        byte currentPixel = arrayX[y];
        if (currentPixel == arrayX[y + 1] &&
                currentPixel == array[x + 1][y] &&
                currentPixel == array[x + 1][y + 1]) {
          penalty++;
        }
      }
    }
    return 3 * penalty;
  }

  static int applyMaskPenaltyRule3(ByteMatrix matrix) {

    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();

    int penalty = 0;
    // 1:1:3:1:1 ratio (dark:light:dark:light:dark) pattern in row/column, preceded or followed by light area 4 modules wide.
    for (int x = 0; x < height; x++) {
      for (int y = 0; y < width; y++) {
        byte[] arrayX = array[x];
        // The y + 6 < width check comes first, so the seven-cell test never reads past the row.
        // The light window can be four cells before the sequence or four cells after it.
        if (y + 6 < width && arrayX[y] == 1 && arrayX[y + 1] == 0 && arrayX[y + 2] == 1 && arrayX[y + 3] == 1
                && arrayX[y + 4] == 1 && arrayX[y + 5] == 0 && arrayX[y + 6] == 1
                && (isWhiteHorizontal(arrayX, y - 4, y) || isWhiteHorizontal(arrayX, y + 7, y + 11))) {
          penalty++;
        }
        // This is the same test down column y, where x + 6 < height guards the row index.
        if (x + 6 < height && array[x][y] == 1 && array[x + 1][y] == 0 && array[x + 2][y] == 1
                && array[x + 3][y] == 1 && array[x + 4][y] == 1 && array[x + 5][y] == 0 && array[x + 6][y] == 1
                && (isWhiteVertical(array, y, x - 4, x) || isWhiteVertical(array, y, x + 7, x + 11))) {
          penalty++;
        }
      }
    }
    return penalty * 40;
  }

  static int applyMaskPenaltyRule4(ByteMatrix matrix) {

    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();

    int numDarkCells = 0;
    // Balance of black and white modules.
    for (int x = 0; x < height; x++) {
      byte[] arrayX = array[x];
      for (int y = 0; y < width; y++) {
        if (arrayX[y] == 1) {
          numDarkCells++;
        }
      }
    }
    int numTotalCells = matrix.getHeight() * matrix.getWidth();
    // Integer arithmetic truncates each step. With 100 cells and 60 dark, |120 - 100| * 10 / 100 =
    // 2, so the method returns 20.
    int fivePercentVariances = Math.abs(numDarkCells * 2 - numTotalCells) * 10 / numTotalCells;

    return fivePercentVariances * 10;
  }
}
