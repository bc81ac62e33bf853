/*
 * Reads a flat pairs array where each even index holds a name and the next index holds its value.
 * A name may repeat, and lookups return matches in array order.
 */
package unnamed;

public final class Attributes {

  public String[] pairs;
  public long status;
  public long sessionId;
  public int length;
  public char service;

  public final String[] getValues(String name) {
    int j, i;
    int numValues = 0;

    for (i = 0; i < pairs.length; i += 2) {
      if (pairs[i].equals(name)) {
        numValues++;
      }
    }
    String[] values = new String[numValues];
    j = 0;
    for (i = 0; i < pairs.length; i += 2) {
      if (pairs[i].equals(name)) {
        values[j++] = pairs[i + 1];
      }
    }

    return values;
  }

  public final String getValue(String name, int index) {
    index = indexOfKey(name, index);
    if (index < 0) {
      return null;
    }
    return pairs[index + 1];
  }

  public final String getFirstValue(String name) {
    return getValue(name, 0);
  }

  /**
   * Each matching name decrements position; for pairs {a,1,b,2,a,3}, key a with position 1 returns
   * 4, so getValue yields 3.
   */
  private int indexOfKey(String key, int position) {
    int pos = 0;
    while (pos < pairs.length) {
      if (pairs[pos].equals(key)) {
        position--;
      }
      if (position < 0) {
        return pos;
      }
      pos += 2;
    }

    return -1;
  }

  /**
   * Also false when the first match's value is null.
   */
  public final boolean hasKey(String key) {
    return getFirstValue(key) != null;
  }
}
