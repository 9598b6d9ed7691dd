/*
 * Blocks a URI when its raw port string exactly equals an entry in the list; matching is by
 * string, so "080" does not match "80", and a URI with no port is never blocked.
 */
package com.galrara.midp.runtime;

import com.galrara.j2me.net.URI;

final class NegativePortFilter implements ConnectionFilter {
  private String[] iPorts;

  NegativePortFilter(String[] aPorts) {
    iPorts = aPorts;
  }

  public boolean blocked(URI aURI) {
    String port = aURI.getRawPort();
    for (int i = 0, nPorts = iPorts.length; i < nPorts; ++i) {
      if (iPorts[i].equals(port)) {
        return true;
      }
    }
    return false;
  }

}
