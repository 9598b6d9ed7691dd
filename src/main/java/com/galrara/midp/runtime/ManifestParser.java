/*
 * Reads "Name: value" attributes, one a line, into a table. A line that starts with a space
 * continues the value of the line before it; lines without a colon are skipped. The manifest is
 * UTF-8; a JAD is read through a Reader of its own encoding.
 */
package com.galrara.midp.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

final class ManifestParser {
  Hashtable parse(InputStream aIn, Hashtable aTable) throws IOException {
    return parse(new InputStreamReader(aIn, "UTF-8"), aTable);
  }

  Hashtable parse(Reader aIn, Hashtable aTable) throws IOException {
    BufferedReader reader = new BufferedReader(aIn);
    String key = null;
    String line;
    while ((line = reader.readLine()) != null) {
      if (line.startsWith(" ") && key != null) {
        aTable.put(key, aTable.get(key) + line.substring(1));
        continue;
      }
      int colon = line.indexOf(':');
      if (colon <= 0) {
        key = null;
        continue;
      }
      key = line.substring(0, colon).trim();
      aTable.put(key, line.substring(colon + 1).trim());
    }
    return aTable;
  }
}
