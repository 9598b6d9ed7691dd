/*
 * The suite's attributes and its MIDlets. initialize fills the attribute table (the same table for
 * the suite's whole run), makes one MIDletInstance for each MIDlet-<n> attribute, numbered from 1,
 * and one RegisteredConnection for each MIDlet-Push-<n> attribute and each dynamic connection;
 * both have the form "<value>, <value>, <value>".
 */
package com.galrara.midp.runtime;

import java.util.Hashtable;
import java.util.Vector;

public final class MIDletSuite {
  private final Hashtable iProperties = new Hashtable();
  /** Indexed by MIDlet id; slot 0 stays empty. */
  private MIDletInstance[] iMIDlets = new MIDletInstance[1];
  String iHome;

  void initialize(Hashtable aProperties, MIDletExecutor aExecutor, String[] aDynamicConnections, String aHome) {
    iProperties.clear();
    if (aProperties != null)
      iProperties.putAll(aProperties);
    iHome = aHome;

    Vector midlets = new Vector();
    midlets.addElement(null);
    String value;
    for (int n = 1; (value = getProperty("MIDlet-" + n)) != null; ++n) {
      String[] parts = split(value);
      midlets.addElement(new MIDletInstance(this, aExecutor, n, parts[0], parts[1], parts[2]));
    }
    iMIDlets = new MIDletInstance[midlets.size()];
    midlets.copyInto(iMIDlets);

    int id = 0;
    for (int n = 1; (value = getProperty("MIDlet-Push-" + n)) != null; ++n)
      addConnection(++id, value);
    for (int i = 0; i < aDynamicConnections.length; ++i)
      addConnection(++id, aDynamicConnections[i]);
  }

  public Hashtable getProperties() {
    return iProperties;
  }

  public String getProperty(String aKey) {
    return (String) iProperties.get(aKey);
  }

  MIDletInstance getMIDlet(int aId) {
    return (aId > 0 && aId < iMIDlets.length) ? iMIDlets[aId] : null;
  }

  MIDletInstance getMIDlet(String aName) {
    for (int i = 1; i < iMIDlets.length; ++i) {
      if (iMIDlets[i].iName.equals(aName))
        return iMIDlets[i];
    }
    return null;
  }

  MIDletInstance getMIDletByClassName(String aClassName) {
    for (int i = 1; i < iMIDlets.length; ++i) {
      if (iMIDlets[i].iClassName.equals(aClassName))
        return iMIDlets[i];
    }
    return null;
  }

  /** The length of the MIDlet table, slot 0 included. */
  int getMIDletCount() {
    return iMIDlets.length;
  }

  MIDletInstance[] getMIDlets() {
    return iMIDlets;
  }

  private void addConnection(int aId, String aValue) {
    String[] parts = split(aValue);
    MIDletInstance midlet = getMIDletByClassName(parts[1]);
    if (midlet == null)
      return;
    if (midlet.iConnections == null)
      midlet.iConnections = new Vector();
    midlet.iConnections.addElement(new RegisteredConnection(aId, parts[0], midlet, parts[2]));
  }

  /** Splits "a, b, c" into its three trimmed values; a missing value is "". */
  private static String[] split(String aValue) {
    String[] parts = { "", "", "" };
    int start = 0;
    for (int i = 0; i < 3; ++i) {
      int comma = (i < 2) ? aValue.indexOf(',', start) : -1;
      parts[i] = (comma < 0 ? aValue.substring(start) : aValue.substring(start, comma)).trim();
      if (comma < 0)
        break;
      start = comma + 1;
    }
    return parts;
  }
}
