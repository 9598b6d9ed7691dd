/*
 * The permission checks of the running suite, answered by the security policy that the AMS sets
 * up for a trusted or an untrusted suite.
 */
package com.galrara.midp.runtime;

public final class Security {
  private static SecurityPolicy sPolicy;
  private static boolean sTrusted;

  static void initialize(MIDletSuite aMIDletSuite, SecurityPolicy aPolicy) {
    sPolicy = aPolicy;
    sTrusted = true;
  }

  static void initializeUntrusted(MIDletSuite aMIDletSuite, SecurityPolicy aPolicy) {
    sPolicy = aPolicy;
    sTrusted = false;
  }

  /** 1 if the permission is allowed, 0 if denied, -1 if not known. */
  public static int checkPermission(String aName) {
    return sPolicy.check(aName, null, null);
  }

  public static void ensurePermission(String aName, String aAction, String[] aArgs) {
    if (sPolicy.check(aName, aAction, aArgs) != 1)
      throw new SecurityException("Permission denied: " + aName + (aAction != null ? " (" + aAction + ")" : ""));
  }

  /** The permission of the connection scheme of aLocator, as Connector.open asks for it. */
  public static void ensureConnectionAccess(String aLocator) {
    String name = "javax.microedition.io.Connector." + aLocator.substring(0, Math.max(0, aLocator.indexOf(':')));
    ensurePermission(name, name, new String[] { aLocator });
  }

  static void ensureAutoLaunchPermission(String aAction, String[] aArgs) {
    ensurePermission("javax.microedition.io.PushRegistry", aAction, aArgs);
  }

  /** The root name ("C:") of drive aDrive (0 is A:), or null when the drive has no root. */
  public static String rootForDrive(int aDrive) {
    String path = FileURLHandler.mapToNativePath(aDrive, "");
    return path != null && new java.io.File(path).isDirectory() ? (char) ('A' + aDrive) + ":" : null;
  }

  /** The directories that a root lists; a single empty name lets the native listing answer. */
  public static String[] rootDirectoryList(int aDrive) {
    return new String[] { "" };
  }
}
