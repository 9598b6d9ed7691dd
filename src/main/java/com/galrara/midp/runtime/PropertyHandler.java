/*
 * Computes one system property; Runtime finds the handler class by the property's name.
 */
package com.galrara.midp.runtime;

public interface PropertyHandler {
  String getProperty();
}
