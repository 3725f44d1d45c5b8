/*
 * Fills a byte or int array, either whole or over the half-open range from first up to but not
 * including last, after a bounds check.
 */
package sheet.core;

public class ArrayUtil
{
  public static void fill(byte[] arr, byte val)
  {
    fill(arr, 0, arr.length, val);
  }

  public static void fill(byte[] arr, int first, int last, byte val)
  {
    checkBounds(arr.length, first, last);
    for (int i = first; i < last; i++)
      arr[i] = val;
  }

  public static void fill(int[] arr, int val)
  {
    fill(arr, 0, arr.length, val);
  }

  public static void fill(int[] arr, int first, int last, int val)
  {
    checkBounds(arr.length, first, last);
    for (int i = first; i < last; i++)
      arr[i] = val;
  }

  /**
   * first greater than last throws IllegalArgumentException before either bound is checked, and
   * first equal to last writes nothing. For example, length 4 with range 1 to 5 throws
   * ArrayIndexOutOfBoundsException(5).
   */
  private static void checkBounds(int length, int first, int last)
  {
    if (first > last)
      throw new IllegalArgumentException();
    if (first < 0)
      throw new ArrayIndexOutOfBoundsException(first);
    if (last > length)
      throw new ArrayIndexOutOfBoundsException(last);
  }
}
