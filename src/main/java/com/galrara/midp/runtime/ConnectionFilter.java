/*
 * Decides whether a connection URI may not be used.
 */
package com.galrara.midp.runtime;

import com.galrara.j2me.net.URI;

interface ConnectionFilter {
  boolean blocked(URI aURI);
}
