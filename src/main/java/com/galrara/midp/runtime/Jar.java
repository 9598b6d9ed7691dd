/*
 * The suite's JAR file, opened for reading its manifest and its members.
 */
package com.galrara.midp.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Jar {
  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  private ZipFile iZip;

  void open(String aPath) throws IOException {
    iZip = new ZipFile(aPath);
  }

  InputStream getManifest() throws IOException {
    InputStream is = getMember(MANIFEST);
    if (is == null)
      throw new IOException("No manifest in JAR");
    return is;
  }

  /** The member's bytes, or null if the JAR has no such member. */
  InputStream getMember(String aName) throws IOException {
    ZipEntry entry = iZip.getEntry(aName);
    return (entry == null || entry.isDirectory()) ? null : iZip.getInputStream(entry);
  }

  void close() {
    try {
      if (iZip != null)
        iZip.close();
    } catch (IOException ex) {
    }
  }
}
