/*
 * Holds the platform line separator, read once at class load, and turns strings into bytes through
 * StringEncoding.
 */
package util;

import codec.StringEncoding;

public abstract class Text {

  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  public static byte[] toBytes (String s) {
    return StringEncoding.getBytes(s);
  }
}
