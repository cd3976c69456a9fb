/*
 * get and set index the backing array as [y][x], so x picks the column within row y. Neither
 * method checks bounds, and on the no-argument form bytes is null.
 */
package app.launcher;

// Two-dimensional byte grid indexed by x and y; mode 1 is the grid form, mode 0 an empty holder.
public final class ByteMatrix {
  public final int mode;
  public Object bytes;
  public int width;
  public int height;

  public ByteMatrix() {
    mode = 0;
  }

  public ByteMatrix(int width, int height) {
    mode = 1;
    bytes = new byte[height][width];
    this.width = width;
    this.height = height;
  }

  public byte get(int x, int y) {
    return ((byte[][]) bytes)[y][x];
  }

  public void set(int x, int y, int value) {
    ((byte[][]) bytes)[y][x] = (byte) value;
  }

  @Override
  public String toString() {
    if (mode != 1) {
      return super.toString();
    }
    // The capacity is two characters per cell plus two. For example, a 3x2 grid reserves 2*3*2+2 =
    // 14, which equals the actual output of 12 cell characters plus 2 newlines.
    StringBuilder result = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; ++y) {
      byte[] bytesY = ((byte[][]) bytes)[y];
      for (int x = 0; x < width; ++x) {
        switch (bytesY[x]) {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          // Any value other than 0 or 1 prints as two spaces, so columns stay aligned.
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
