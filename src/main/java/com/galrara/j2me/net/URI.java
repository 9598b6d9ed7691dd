/*
 * A connection URI split far enough for the connection filters: the port is the text after the
 * last ':' of the authority, kept as written.
 */
package com.galrara.j2me.net;

public final class URI {
  private final String iRawPort;

  public URI(String aUri) {
    int start = aUri.indexOf("//");
    start = (start < 0) ? aUri.indexOf(':') + 1 : start + 2;
    int end = start;
    while (end < aUri.length() && "/;?#".indexOf(aUri.charAt(end)) < 0)
      ++end;
    String authority = aUri.substring(start, end);
    int colon = authority.lastIndexOf(':');
    iRawPort = (colon < 0 || authority.endsWith("]")) ? null : authority.substring(colon + 1);
  }

  public String getRawPort() {
    return iRawPort;
  }
}
