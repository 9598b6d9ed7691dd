/*
 * Singleton bridge to the native MIDP runtime, created once as RUNTIME. The constructor obtains
 * the native handle, then loads the property table and the system output stream. All encoding
 * services (array conversion, readers, writers) go through getCharConverter, which uses a Java
 * UTF8Converter for UTF-8 and a native converter otherwise. System properties are looked up first
 * in the table, then through a handler class named after the key, and finally through a native
 * dynamic lookup. Security policies and MIDlet start and destroy notifications are forwarded to
 * native calls, with the suite name and vendor taken from the suite's properties.
 */
package com.galrara.midp.runtime;

import com.galrara.midp.io.CharConverter;
import com.galrara.midp.io.CharacterSet;
import com.galrara.midp.io.GenericInputStreamReader;
import com.galrara.midp.io.GenericOutputStreamWriter;
import com.galrara.midp.io.UTF8Converter;
import com.galrara.util.NativeError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

final class Runtime implements com.galrara.j2me.Runtime {
  /**
   * Built during class initialization; a failed native initialization surfaces there as a
   * RuntimeException.
   */
  static Runtime RUNTIME = new Runtime();

  private static final String PROPERTY_HANDLER_CLASS_PREFIX = "com.galrara.midp.runtime.properties.Property_";

  private int iHandle;
  private Hashtable iProperties;
  /**
   * Set once from native in initializeProperties; it enables the last-resort native lookup in
   * getSystemProperty.
   */
  private boolean iDynamicProperties;
  private OutputStream iSystemOutput;

  private Runtime() {
    iHandle = _initialize();
    if (iHandle == 0)
      throw new RuntimeException("Runtime initialization failed");

    iProperties = initializeProperties();
    iSystemOutput = initializeSystemOutput();
  }

  public char[] byteToCharArray(byte[] aBytes, int aOffset, int aLength, String aEncoding) {
    CharConverter converter = getCharConverter(aEncoding);
    // An unsupported encoding returns null instead of throwing, while a failed conversion becomes
    // a RuntimeException.
    if (converter == null)
      return null;

    try {
      return converter.convertToUnicode(aBytes, aOffset, aLength, false);
    } catch (IOException ex) {
      throw new RuntimeException("Encoding exception");
    }
  }

  public byte[] charToByteArray(char[] aChars, int aOffset, int aLength, String aEncoding) {
    CharConverter converter = getCharConverter(aEncoding);
    if (converter == null)
      return null;

    try {
      return converter.convertFromUnicode(aChars, aOffset, aLength);
    } catch (IOException ex) {
      throw new RuntimeException("Encoding exception");
    }
  }

  public OutputStream getSystemOutput() {
    return iSystemOutput;
  }

  public String getSystemProperty(String aKey) {
    // A null key makes Hashtable.get throw NullPointerException.
    String property = (String) iProperties.get(aKey);
    if (property != null)
      return property;

    try {
      // Example: key "microedition.locale" becomes class
      // com.galrara.midp.runtime.properties.Property_microedition_locale.
      String formattedKey = aKey.replace('.', '_');
      String propertyHandlerClassName = PROPERTY_HANDLER_CLASS_PREFIX.concat(formattedKey);
      Class propertyHandlerClass = Class.forName(propertyHandlerClassName);
      PropertyHandler handler = (PropertyHandler) propertyHandlerClass.newInstance();
      // A handler's result is returned as is, even null, without trying the native lookup, and it
      // is not cached in the table.
      return handler.getProperty();
    } catch (Exception e) {
      // Reached when the handler class is missing, is not a PropertyHandler, or cannot be
      // instantiated; native lookup is tried only when dynamic properties are enabled, otherwise
      // the result is null.
      if (iDynamicProperties)
        return _getDynamicProperty(iHandle, aKey);
    }
    return null;
  }

  public Reader getReader(String aEncoding, InputStream aInputStream) {
    CharConverter charConverter = getCharConverter(aEncoding);
    if (charConverter != null) {
      return new GenericInputStreamReader(charConverter, aInputStream);
    }
    return null;
  }

  public Writer getWriter(String aEncoding, OutputStream aOutputStream) {
    CharConverter charConverter = getCharConverter(aEncoding);
    if (charConverter != null) {
      return new GenericOutputStreamWriter(charConverter, aOutputStream);
    }
    return null;
  }

  public void uncaughtException(Thread aThread, Throwable aThrowable) {
    // The uncaught exception and its thread are handed to a new Destroyer whose start is called;
    // nothing more is done on the calling thread.
    new Destroyer(aThread, aThrowable).start();
  }

  SecurityPolicy getTrustedSecurityPolicy(MIDletSuite aMIDletSuite, int aId, int aIncarnation, String aPolicyName, String aProtectionDomain, String aHomeDir, String aJarPath) {
    Hashtable midletSuiteProperties = aMIDletSuite.getProperties();
    String name = (String) midletSuiteProperties.get(MIDletSuiteAMS.MIDLET_NAME_PROPERTY);
    String vendor = (String) midletSuiteProperties.get(MIDletSuiteAMS.MIDLET_VENDOR_PROPERTY);
    // signer stays empty when there is no certificate chain, and becomes null if the suite lacks
    // the matching attribute.
    String signer = "";
    String signerId = "MIDlet-Certificate-";
    // if there is certificate information for this midlet
    if (MIDletSuiteAMS.getCertChainId() != 0) {
      // Example: chain id 2 gives the key "MIDlet-Certificate-2-1".
      signerId = signerId + String.valueOf(MIDletSuiteAMS.getCertChainId()) + "-1";
      signer = (String) midletSuiteProperties.get(signerId);
    }

    // A missing name or vendor is sent as an empty string; a 0 handle from native becomes a
    // RuntimeException in makeSecurityPolicy.
    return makeSecurityPolicy(_getTrustedSecurityPolicy(iHandle, aId, vendor != null ? vendor : "", name != null ? name : "", signer, aPolicyName, aProtectionDomain, aHomeDir, aJarPath), aId, aIncarnation);
  }

  SecurityPolicy getUntrustedSecurityPolicy(MIDletSuite aMIDletSuite, int aId, int aIncarnation, String aPolicyName, String aHomeDir, String aJarPath) {
    Hashtable midletSuiteProperties = aMIDletSuite.getProperties();
    String name = (String) midletSuiteProperties.get(MIDletSuiteAMS.MIDLET_NAME_PROPERTY);
    String vendor = (String) midletSuiteProperties.get(MIDletSuiteAMS.MIDLET_VENDOR_PROPERTY);

    return makeSecurityPolicy(_getUntrustedSecurityPolicy(iHandle, aId, vendor != null ? vendor : "", name != null ? name : "", aPolicyName, aHomeDir, aJarPath), aId, aIncarnation);
  }

  void addCommandLineProperties(Hashtable aProperties) {
    if (aProperties == null)
      return;

    for (Enumeration e = aProperties.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      // Added after the native properties were loaded, so command-line values replace native ones
      // with the same key.
      iProperties.put(key, aProperties.get(key));
    }
  }

  boolean startMIDlet(MIDletSuite aMIDletSuite, int aMSId, int aMIDletId, String aHomeDir, String aJarPath) {
    Hashtable midletSuiteProperties = aMIDletSuite.getProperties();
    return _startMIDlet(aMSId, aMIDletId, (String) midletSuiteProperties.get(MIDletSuiteAMS.MIDLET_VENDOR_PROPERTY), (String) midletSuiteProperties.get(MIDletSuiteAMS.MIDLET_NAME_PROPERTY), aHomeDir, aJarPath);
  }

  void midletDestroyed(MIDletSuite aMIDletSuite, int aMSId, int aMIDletId, String aHomeDir, String aJarPath) {
    Hashtable midletSuiteProperties = aMIDletSuite.getProperties();
    _midletDestroyed(aMSId, aMIDletId, (String) midletSuiteProperties.get(MIDletSuiteAMS.MIDLET_VENDOR_PROPERTY), (String) midletSuiteProperties.get(MIDletSuiteAMS.MIDLET_NAME_PROPERTY), aHomeDir, aJarPath);
  }

  private CharConverter getCharConverter(String aEncoding) {
    if (isUTF8(aEncoding))
      return new UTF8Converter();

    // The encoding name is canonicalized first. -1 means the encoding is unsupported and yields
    // null, and any other value passes through NativeError.check before it is wrapped.
    int handle = _getCharConverter(iHandle, CharacterSet.getCanonicalName(aEncoding));
    if (handle == -1)
      return null;

    return new NativeCharConverter(NativeError.check(handle));
  }

  private Hashtable initializeProperties() {
    Hashtable properties = new Hashtable();
    // These two defaults are stored before the native list, so a native entry with the same key
    // replaces them.
    properties.put("microedition.profiles", "MIDP-1.0 MIDP-2.0");
    properties.put("microedition.jtwi.version", "1.0");
    String[] plist = _getProperties(iHandle);
    if (plist != null) {
      int length = plist.length;
      // The native list is flat key/value pairs; {"a","1","b","2"} stores a=1 and b=2.
      for (int i = 0; i < length; i += 2) {
        properties.put(plist[i], plist[i + 1]);
        // The phone's VM answers System.getProperty from this list; here the host VM is told.
        if (System.getProperty(plist[i]) == null)
          System.setProperty(plist[i], plist[i + 1]);
      }
    }

    iDynamicProperties = _haveDynamicProperties(iHandle);

    return properties;
  }

  private OutputStream initializeSystemOutput() {
    int handle = _getSystemOutput(iHandle);
    // A 0 handle means no system output is available, and getSystemOutput then returns null.
    return (handle != 0 ? new SystemOutput(handle) : null);
  }

  private boolean isUTF8(String aEncoding) {
    // Example: "utf_8" becomes "UTF_8" and then "UTF-8", which matches; a null encoding throws
    // NullPointerException at toUpperCase.
    return "UTF-8".equals(aEncoding) || "UTF-8".equals(aEncoding.toUpperCase().replace('_', '-'));
  }

  private SecurityPolicy makeSecurityPolicy(int aHandle, int aId, int aIncarnation) {
    if (aHandle == 0)
      throw new RuntimeException("Unable to create SecurityPolicy");

    return new SecurityPolicy(aHandle, aId, aIncarnation);
  }

  private native static int _initialize();

  private native static int _getCharConverter(int aHandle, String aCanonicalName);
  private native static String _getDynamicProperty(int aHandle, String aKey);
  private native static String _getEncoding(int aHandle);
  private native static String _getLocale(int aHandle);
  private native static String _getTimeZone(int aHandle);
  private native static String[] _getProperties(int aHandle);
  private native static int _getSystemOutput(int aHandle);
  private native static boolean _haveDynamicProperties(int aHandle);

  private native static int _getTrustedSecurityPolicy(int aHandle, int aId, String aVendor, String aName, String aSigner, String aPolicyName, String aProtectionDomain, String aHomeDir, String aJarPath);
  private native static int _getUntrustedSecurityPolicy(int aHandle, int aId, String aVendor, String aName, String aPolicyName, String aHomeDir, String aJarPath);

  private native static boolean _startMIDlet(int aMSId, int aMIDletId, String aVendor, String aName, String aHomeDir, String aJarPath);
  private native static void _midletDestroyed(int aMSId, int aMIDletId, String aVendor, String aName, String aHomeDir, String aJarPath);

}
