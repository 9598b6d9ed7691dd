/*
 * The command line of the MIDlet suite AMS. -jar names the suite's JAR; the other options are
 * optional: -jad and -jadencoding, -midlet (a MIDlet name) or -id (a MIDlet number), -uid, -auto,
 * -connection, -suiteid and -incarnation (both nonzero for full mode), -apn, -certchain,
 * -shutdownwait (milliseconds), -test, and -Dkey=value for system properties.
 */
package com.galrara.midp.runtime;

import java.util.Hashtable;

final class Args {
  String iJar;
  String iJad;
  String iJadEncoding = "UTF-8";
  String iMIDletName;
  int iMIDletId;
  int iMIDletUID;
  boolean iAuto;
  int iActiveConnectionId;
  int iMIDletSuiteId;
  int iMIDletSuiteIncarnation;
  int iSuiteAPN = MIDletSuiteAMS.APN_NOT_SPECIFIED;
  int iCertificateChainId;
  long iShutdownWaitInterval = -1;
  boolean iTest;
  Hashtable iSystemProperties = new Hashtable();

  static Args parse(String[] aArgs) {
    Args args = new Args();
    for (int i = 0; i < aArgs.length; ++i) {
      String arg = aArgs[i];
      if (arg.startsWith("-D") && arg.indexOf('=') > 2) {
        int eq = arg.indexOf('=');
        args.iSystemProperties.put(arg.substring(2, eq), arg.substring(eq + 1));
      } else if (arg.equals("-auto")) {
        args.iAuto = true;
      } else if (arg.equals("-test")) {
        args.iTest = true;
      } else if (i + 1 < aArgs.length) {
        String value = aArgs[++i];
        if (arg.equals("-jar")) args.iJar = value;
        else if (arg.equals("-jad")) args.iJad = value;
        else if (arg.equals("-jadencoding")) args.iJadEncoding = value;
        else if (arg.equals("-midlet")) args.iMIDletName = value;
        else if (arg.equals("-id")) args.iMIDletId = Integer.parseInt(value);
        else if (arg.equals("-uid")) args.iMIDletUID = Integer.parseInt(value);
        else if (arg.equals("-connection")) args.iActiveConnectionId = Integer.parseInt(value);
        else if (arg.equals("-suiteid")) args.iMIDletSuiteId = Integer.parseInt(value);
        else if (arg.equals("-incarnation")) args.iMIDletSuiteIncarnation = Integer.parseInt(value);
        else if (arg.equals("-apn")) args.iSuiteAPN = Integer.parseInt(value);
        else if (arg.equals("-certchain")) args.iCertificateChainId = Integer.parseInt(value);
        else if (arg.equals("-shutdownwait")) args.iShutdownWaitInterval = Long.parseLong(value);
        else throw new IllegalArgumentException("Unknown argument: " + arg);
      } else {
        throw new IllegalArgumentException("Unknown argument: " + arg);
      }
    }
    if (args.iJar == null)
      throw new IllegalArgumentException("No MIDlet suite JAR given (-jar)");
    return args;
  }
}
