/*
 * Maps the encoding names that applications use to the canonical names the native converters
 * know: upper case, '-' for '_', and the ISO 8859-1 aliases folded into "ISO-8859-1".
 */
package com.galrara.midp.io;

public final class CharacterSet {
  private CharacterSet() {
  }

  public static String getCanonicalName(String aEncoding) {
    String name = aEncoding.toUpperCase().replace('_', '-');
    if (name.equals("ISO8859-1") || name.equals("LATIN1") || name.equals("ISO-LATIN-1"))
      return "ISO-8859-1";
    return name;
  }
}
