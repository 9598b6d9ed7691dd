/*
 * Hosts one MIDlet suite for its whole run. main parses the arguments, and initialize picks a mode
 * (test, full or standalone), loads the manifest and JAD properties, decides trust and sets up the
 * suite, security, clearinghouse and connection registry before the first MIDlet is launched.
 * After that a single loop drains the event queue, while callbacks from MIDlets and the system AMS
 * only enqueue events. After each event updateState checks the active MIDlet count, arming a timer
 * when it reaches zero; if the timer fires before another MIDlet starts, shutdown sets the
 * SHUTDOWN state and wakes the loop.
 */
package com.galrara.midp.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import com.galrara.lcdjava.lang.SystemExtensions;

/**
 * The main MIDlet Suite AMS process.
 * <p>
 * The shutdown wait interval is the time in milliseconds to wait before shutting down after there
 * are no more active MIDlets.  The default is 0 in test or stand alone mode, or 2000 in full mode.
 * </p>
 */
public final class MIDletSuiteAMS {

    static Thread mainThread = null;
    /**
     * Any Throwable escaping run, including an initialization failure, is printed and becomes exit
     * status 1; exit is reached in both cases, so executor shutdown, shutdown hooks and the native
     * exit still happen after a failure.
     */
    public static void main(String[] aArgs) {

        mainThread = Thread.currentThread();

        int status = 0;
        try {
            sInstance.run(Args.parse(aArgs));
        } catch (Throwable th) {
            th.printStackTrace();

            status = 1;
        }

        exit(status);
    }

    // ------------------------------------------------------------------
    // MIDPAPI FUNCTIONS
    // ------------------------------------------------------------------

    public static ConnectionRegistry getConnectionRegistry() {
        return sInstance.iConnectionRegistry;
    }

    public static MIDletContext getMIDletContext() {
        return sInstance.iMIDletExecutor;
    }

    public static SystemEventDistributor getSystemEventDistributor() {
        return sInstance.iMIDletExecutor.iDistributor;
    }

    public static int getMIDletSuiteId() {
        return sInstance.iMIDletSuiteId;
    }

    public static int getCertChainId()
    {
        // The id was stored in initialize as the decimal string of an int, so parsing it gives
        // that int back; called before initialize, the field is null and Integer.parseInt throws
        // NumberFormatException.
        return Integer.parseInt(sInstance.iCertificateChainId);
    }

    public static int getMIDletSuiteAPNId() {
        return sInstance.iSuiteAPN;
    }

    public static MIDletSuite getMIDletSuite() {
        return sInstance.iMIDletSuite;
    }

    public static int getMIDletSuiteIncarnation() {
        return sInstance.iMIDletSuiteIncarnation;
    }

    public static String getSystemProperty(String aKey) {
        return (String)sInstance.iSystemProperties.get(aKey);
    }

    public static String getMIDletSuiteProperty(String aKey) {
        return sInstance.iMIDletSuite.getProperty(aKey);
    }

    public static InputStream getResourceAsStream(Class aClass, String aName)
        throws IOException {

        // A leading slash marks an absolute name inside the JAR, so only the slash is stripped;
        // any other name, including the empty string, is resolved relative to the package of
        // aClass.
        if (aName.length() > 0 && aName.charAt(0) == '/') {

            aName = aName.substring(1);
        } else {

            String className = aClass.getName();
            int dotIndex = className.lastIndexOf('.');
            if (dotIndex >= 0) {

                // Example: class com.x.Foo with name img.png gives com/x/img.png; a class in the
                // default package has no dot and leaves the name unchanged.
                aName = className.substring(0, dotIndex + 1).replace('.', '/') + aName;
            }
        }

        // The instance method resolves . and .. segments through canonicalizePathName before
        // reading the member from the open JAR.
        return sInstance.getResourceAsStream(aName);
    }

    public static boolean isTrustedMIDletSuite() {
        return sInstance.iTrusted;
    }

    // ------------------------------------------------------------------

    public static int subscribe(String aCategory,
                                String aSubject,
                                MessageListener aListener) {

        return sInstance.iClearinghouse.subscribe(aCategory, aSubject, aListener);
    }

    public static void unsubscribe(int aId) {
        sInstance.iClearinghouse.unsubscribe(aId);
    }

    public static void publish(String aCategory,
                               String aSubject,
                               int aType,
                               byte[] aMessage) {

        sInstance.iSystemAMS.publish(aCategory, aSubject, aType, aMessage);
    }

    public static String findSuiteHome(String aVendor, String aSuiteName) {
        return sInstance.iSystemAMS.findSuiteHome(aVendor, aSuiteName);
    }

    public static String midletHash(String aVendor, String aSuiteName) {
        return sInstance.iSystemAMS.midletHash(aVendor, aSuiteName);
    }

    public static boolean supportedp(String[] aArgs) {
        return sInstance.iSystemAMS.supportedp(aArgs);
    }

    long registerAlarm(String aMIDletClassName, long aTime)
        throws ClassNotFoundException, ConnectionNotFoundException {

        // Alarms are registered by numeric MIDlet id, so the class name is first mapped to a
        // MIDlet of the suite; an unknown class is reported as ClassNotFoundException before the
        // system AMS is contacted.
        MIDletInstance midlet = iMIDletSuite.getMIDletByClassName(aMIDletClassName);
        if (midlet == null) {
            throw new ClassNotFoundException();
        }

        return iSystemAMS.registerAlarm(midlet.iId, aTime);
    }

    int registerConnection(int aMIDletId, String aURI, String aFilter)
        throws ConnectionNotFoundException {
        return iSystemAMS.registerConnection(aMIDletId, aURI, aFilter);
    }

    int unregisterConnection(String aUri, int aId) {
        return iSystemAMS.unregisterConnection(aUri, aId);
    }


    void midletDestroyed(MIDletInstance aMIDlet) {
        // 1: MIDlet destroyed
        iEventQueue.enqueue(new MIDletEvent(1, aMIDlet));
    }

    void midletExceptionThrown(MIDletInstance aMIDlet, Throwable aThrowable) {
        // 2: MIDlet threw an exception
        iEventQueue.enqueue(new MIDletEvent(2,
                                            aMIDlet,
                                            aThrowable));
    }

    void midletStarted(MIDletInstance aMIDlet) {
        // 4: MIDlet started
        iEventQueue.enqueue(new MIDletEvent(4, aMIDlet));
    }

    boolean platformRequest(int aMidletId, String aURL) {
        return iSystemAMS.platformRequest(aMidletId, aURL);
    }

    void message(int aSubscriptionId, int aType, byte[] aMessage) {
        iClearinghouse.message(new Message(aSubscriptionId, aType, aMessage));
    }

    /**
     * Called from outside the loop thread; the event is only queued here and is handled later by
     * amsEvent on the loop thread.
     */
    void systemAMSEvent(long aTimestamp, int aEvent, int aId) {
        iEventQueue.enqueue(new AMSEvent(aTimestamp, aEvent, aId));
    }

    /**
     * Requests are queued the same way and dispatched by amsRequest, so launch and shutdown
     * decisions are made on the loop thread.
     */
    void systemAMSRequest(long aTimestamp, int aRequest, int aId, int aArg) {
        iEventQueue.enqueue(new AMSRequest(aTimestamp, aRequest, aId, aArg));
    }

    int subscribeInternal(String aCategory, String aSubject) {
        return iSystemAMS.subscribe(aCategory, aSubject);
    }

    void unsubscribeInternal(int aId) {
        iSystemAMS.unsubscribe(aId);
    }

    // ------------------------------------------------------------------
    // INTERNAL IMPLEMENTATION
    // ------------------------------------------------------------------

    private MIDletSuiteAMS() {
        // Trust starts UNKNOWN so initialize can lower it to NONE or confirm it through a
        // protection domain; the 2000 ms wait applies unless the arguments or the mode override
        // it.
        iTrustLevel = UNKNOWN;
        iShutdownWaitInterval = DEFAULT_SHUTDOWN_WAIT_INTERVAL;
    }

    private static void exit(int aStatus) {

        // iExecutor is only created in initializeWithSystemAMS, so in standalone mode, or when
        // startup failed before that point, this step is skipped; its failures are ignored so the
        // cleanup continues.
        if (sInstance != null &&
            sInstance.iExecutor != null) {

            try {
                sInstance.iExecutor.shutdown();
            } catch (Throwable th) {
            }
        }

        // Allow time for the remaining MIDlets to make peaceful shutdown.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }

        // Final cleanup:
        try {
            // Run garbage collection and finalization.
            System.gc();
            SystemExtensions.runFinalization();

            // Call system level shutdown hooks.
            for (int i=0; i<sShutdownHooks.size(); ++i) {
                Runnable hook = (Runnable)sShutdownHooks.elementAt(i);
                hook.run();
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
            }

            // Unload class libraries.
            _unloadClasses();

            // Invoke GC and finalization again.
            System.gc();
            SystemExtensions.runFinalization();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // Every cleanup step above sits inside a try block, so this native exit is reached with
        // the given status even if cleanup throws.
        _exit(aStatus);
    }


    /**
     * Adds a system level shutdown hook.  The hooks are run by the "exit" method
     * before control is returned to the OS.
     */
    public static void addShutdownHook(Runnable aHook) {

        // Can be called simultaneously on different threads:
        synchronized (sShutdownHooks) {
            sShutdownHooks.addElement(aHook);
        }
    }

    /**
     * Initializes the AMS, runs the first MIDlet and processes events until shutdown.
     */
    private void run(Args aArgs) throws IOException {

        initialize(aArgs);

        // Run the first MIDlet
        if (iMode == TEST) {

            TestManager.initialize();
        }

        // Only one launch path is taken, in priority order: an explicit MIDlet id, then an active
        // connection id, then a MIDlet name; with none of them, no MIDlet starts here.
        if (aArgs.iMIDletId != 0) {

            runFirstMIDlet(aArgs.iMIDletId, aArgs.iMIDletUID, aArgs.iAuto);
        } else if (aArgs.iActiveConnectionId != 0) {

            long timestamp = LogicalTimestamp.timestamp();
            runFirstMIDletWithConnection(aArgs.iActiveConnectionId, timestamp);
        } else if (aArgs.iMIDletName != null) {

            runFirstMIDlet(aArgs.iMIDletName);
        }

        aArgs = null;

        iState = RUNNING;
        iSystemAMS.notifyRunning();

        // Runs the state machine once before the loop: if no MIDlet was started above, the active
        // count is zero, so the idle shutdown (or the next test) begins at once.
        updateState();

        // Loop
        loop();

        // Reached once the loop sees the SHUTDOWN state that shutdown sets.
        iSystemAMS.notifyShutdown();
    }

    private void runFirstMIDlet(String aMIDletName) {

        // The name must match a MIDlet of the suite, or startup fails with a RuntimeException that
        // main turns into exit status 1.
        MIDletInstance midlet = iMIDletSuite.getMIDlet(aMIDletName);
        if (midlet == null) {
            throw new RuntimeException("No such MIDlet: " + aMIDletName);
        }

        // The active count rises only when the runtime agrees to start the MIDlet; updateState
        // relies on this count to decide when to shut down.
        if (Runtime.RUNTIME.startMIDlet(iMIDletSuite,
                                        iMIDletSuiteId,
                                        midlet.iId,
                                        iMIDletSuiteHomeDir,
                                        iJarPath)) {

            midlet.start();
            ++iActiveMIDletCount;
        }
    }

    private void runFirstMIDlet(int aMIDletId, int aMIDletUID, boolean aAlarm) {

        MIDletInstance midlet = iMIDletSuite.getMIDlet(aMIDletId);
        if (midlet == null) {
            throw new RuntimeException("No such MIDlet: " + aMIDletId);
        }

        // An alarm launch must pass the alarm auto-launch permission check before anything is
        // started.
        if (aAlarm) {
            Security.ensureAutoLaunchPermission("com.galrara.midp.runtime.autolaunch.alarm", null);
        }

        if (Runtime.RUNTIME.startMIDlet(iMIDletSuite,
                                        iMIDletSuiteId,
                                        midlet.iId,
                                        iMIDletSuiteHomeDir,
                                        iJarPath)) {

            midlet.start();
            ++iActiveMIDletCount;
        }
    }

    private void runFirstMIDletWithConnection(int aConnectionId, long aTimestamp) {

        RegisteredConnection connection = iConnectionRegistry.getConnection(aConnectionId);
        if (connection == null) {

            throw new RuntimeException("Connection not found");
        }

        // Connection launches are checked against the connection auto-launch permission, with the
        // connection's URI as the argument.
        Security.ensureAutoLaunchPermission("com.galrara.midp.runtime.autolaunch.connection",
                                            new String[] { ":URI", connection.iURI });

        // Record the connection activation and launch the MIDlet.

        connection.iLastActive = aTimestamp;
        // The activation time is recorded before starting, so the comparison against the MIDlet's
        // timestamp in midletEvent can see it.
        if (Runtime.RUNTIME.startMIDlet(iMIDletSuite,
                                        iMIDletSuiteId,
                                        connection.iMIDlet.iId,
                                        iMIDletSuiteHomeDir,
                                        iJarPath)) {

            connection.iMIDlet.start();
            ++iActiveMIDletCount;
        }
    }

    /**
     * Run one MIDlet
     */
    private void runMIDlet(int aMIDletId, int aMIDletUID, boolean aAlarm) {

        // Used to start each test in test mode; an unknown id throws, and updateState catches and
        // prints that exception.
        MIDletInstance midlet = iMIDletSuite.getMIDlet(aMIDletId);
        if (midlet == null) {
            throw new RuntimeException("No such MIDlet: " + aMIDletId);
        }

        runMIDlet(midlet, aMIDletUID, aAlarm);
    }

    private void runMIDlet(MIDletInstance aMIDlet, int aMIDletUID, boolean aAlarm) {

        // Unlike the first-launch path, an alarm launch here calls ensurePermission under the
        // PushRegistry name with no extra arguments.
        if (aAlarm) {
            Security.ensurePermission("javax.microedition.io.PushRegistry",
                                      "com.galrara.midp.runtime.autolaunch.alarm",
                                      new String[0]);
        }

        if (Runtime.RUNTIME.startMIDlet(iMIDletSuite,
                                        iMIDletSuiteId,
                                        aMIDlet.iId,
                                        iMIDletSuiteHomeDir,
                                        iJarPath)) {

            aMIDlet.start();
            ++iActiveMIDletCount;
        }
    }

    private void initialize(Args aArgs) throws IOException {

        // Determine mode
        if (aArgs.iTest) {

            // The test flag wins over everything else; otherwise a nonzero suite id together with
            // a nonzero incarnation means full mode, and any other combination runs standalone.
            iMode = TEST;
        } else if (aArgs.iMIDletSuiteId != 0 &&
                   aArgs.iMIDletSuiteIncarnation != 0) {

            iMode = FULL;
        } else {

            iMode = STANDALONE;
        }

        // Set some defaults
        iMIDletSuiteId = aArgs.iMIDletSuiteId;
        iSuiteAPN = aArgs.iSuiteAPN;
        iCertificateChainId = String.valueOf(aArgs.iCertificateChainId);
        iMIDletSuiteIncarnation = aArgs.iMIDletSuiteIncarnation;

        // -1 means no interval was given. Full mode then keeps the 2000 ms default from the
        // constructor, while standalone and test modes shut down without waiting; any other
        // argument value is used as given.
        if (aArgs.iShutdownWaitInterval != -1) {

            iShutdownWaitInterval = aArgs.iShutdownWaitInterval;
        } else if (iMode == STANDALONE ||
                   iMode == TEST) {

            // In test or stand alone mode, do not wait before shutting down:
            iShutdownWaitInterval = 0L;
        }

        // Set up
        Hashtable jadProperties = null;
        Hashtable manifestProperties = null;

        // Set up JAR file path
        String jarpath = aArgs.iJar;

        // Load manifest properties
        manifestProperties = loadManifest(jarpath);

        // Access the jar
        iJar = new Jar();
        // The manifest is read through a separate Jar that loadManifest closes; this second Jar
        // stays open in iJar for resource reads until shutdown closes it.
        iJar.open(jarpath);

        // Load JAD properties
        if (aArgs.iJad != null) {
            // The JAD is parsed with the encoding taken from the arguments; an IOException
            // propagates and aborts startup.
            jadProperties = new JADFile(aArgs.iJad, aArgs.iJadEncoding).getProperties();
        }

        // the jar file path with backslash separators.
        jarpath = jarpath.replace('/','\\');

        // the directory containing the jar file.
        String home = jarpath.substring(0, jarpath.lastIndexOf('\\'));
        // home is cut at the last separator, so C:\apps\game.jar and C:/apps/game.jar both give
        // C:\apps. A path with no separator makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        iJarPath = jarpath;

        // Add command line properties
        Runtime runtime = Runtime.RUNTIME;
        // Command-line system properties reach the runtime before the suite and its executor are
        // built.
        runtime.addCommandLineProperties(aArgs.iSystemProperties);
        iSystemProperties = aArgs.iSystemProperties;

        // Create MIDlet suite object
        iMIDletSuite = new MIDletSuite();

        // Create MIDlet executor:
        iMIDletExecutor =
                new MIDletExecutor(this,
                                   new com.galrara.lcdjava.lang.ThreadGroup(THREADGROUP_NAME),
                                   iMIDletSuite.getProperties());

        // Initialize system AMS
        if (iMode == STANDALONE) {

            // Standalone mode forces trust NONE and uses a standalone system AMS; the other modes
            // start the executor and connect to the system AMS, which leaves trust UNKNOWN for the
            // checks below.
            initializeStandAlone(aArgs);
        } else {

            initializeWithSystemAMS(aArgs);
        }

        // A suite without a JAD, or whose JAD omits the "MIDlet-Jar-RSA-SHA1"
        // property, is untrusted:
        if (iTrustLevel == UNKNOWN) {
            if (jadProperties != null) {
                // A JAD that carries the signature property leaves the level UNKNOWN, so the
                // protection domain decides trust in the switch below.
                String jarSignature = (String)jadProperties.get(JAR_SIGNATURE_PROPERTY);
                if (jarSignature == null) {
                   iTrustLevel = NONE;
                }
            } else {
                iTrustLevel = NONE;
            }
        }

        // Initialize MIDlet suite and security subsystems
        switch (iTrustLevel) {
            // UNKNOWN is resolved through the system AMS: a non-null protection domain makes the
            // suite trusted, while a null one falls into the NONE case.
            case UNKNOWN:

                // Get protection domain name
                iProtectionDomainId = iSystemAMS.getProtectionDomain();

                if (iProtectionDomainId != null) {

                    // Initialize MIDlet suite
                    iMIDletSuite.initialize(merge(manifestProperties, jadProperties),
                                            iMIDletExecutor,
                                            iSystemAMS.getDynamicConnections(),
                                            home);

                    // Get home directory path
                    iMIDletSuiteHomeDir = iSystemAMS.findSuiteHome(iMIDletSuite.getProperty(MIDLET_VENDOR_PROPERTY),
                                                                   iMIDletSuite.getProperty(MIDLET_NAME_PROPERTY));

                    // Initialize trusted MIDlet
                    Security.initialize(iMIDletSuite,
                                        runtime.getTrustedSecurityPolicy(iMIDletSuite,
                                                                         iMIDletSuiteId,
                                                                         iMIDletSuiteIncarnation,
                                                                         iSystemAMS.getSecurityPolicy(),
                                                                         iProtectionDomainId,
                                                                         iMIDletSuiteHomeDir,
                                                                         iJarPath));
                    // iTrusted is set only on this path; isTrustedMIDletSuite reports it.
                    iTrusted = true;
                    break;
                }

                // No protection domain: fall through to untrusted

            case NONE:

                // For untrusted suites, merge puts JAD values first, so a JAD attribute overrides
                // the same manifest attribute; the trusted path above does the opposite.
                iMIDletSuite.initialize(merge(jadProperties, manifestProperties),
                                        iMIDletExecutor,
                                        iSystemAMS.getDynamicConnections(),
                                        home);

                // Get home directory path
                iMIDletSuiteHomeDir = iSystemAMS.findSuiteHome(iMIDletSuite.getProperty(MIDLET_VENDOR_PROPERTY),
                                                               iMIDletSuite.getProperty(MIDLET_NAME_PROPERTY));

                // Initialize untrusted MIDlet
                Security.initializeUntrusted(iMIDletSuite,
                                             runtime.getUntrustedSecurityPolicy(iMIDletSuite,
                                                                                iMIDletSuiteId,
                                                                                iMIDletSuiteIncarnation,
                                                                                iSystemAMS.getSecurityPolicy(),
                                                                                iMIDletSuiteHomeDir,
                                                                                iJarPath));
                break;

            default:
                throw new RuntimeException("Invalid trust level: " + iTrustLevel);
        }

        // Initialize configuration
        initializeConfig(runtime);

        // Initialize the clearinghouse
        iClearinghouse = new Clearinghouse(this);

        // Initialize the connection registry
        iConnectionRegistry = new ConnectionRegistry(this, iMIDletSuite);
    }

    private void initializeStandAlone(Args aArgs) throws IOException {
        iTrustLevel = NONE;
        iSystemAMS = SystemAMS.initializeStandalone();
    }

    private void initializeWithSystemAMS(Args aArgs) {
        // The executor is started before SystemAMS.initialize because the system AMS is
        // initialized with the executor's handle.
        iExecutor = new MIDletSuiteAMSExecutor(this);
        iExecutor.start(iMIDletSuiteId, iMIDletSuiteIncarnation);
        iSystemAMS = SystemAMS.initialize(iExecutor.getHandle(), iMIDletSuiteId, iMIDletSuiteIncarnation);
    }

    private void initializeConfig(Runtime aRuntime) {
    }

    /**
     * Opens its own Jar, parses the manifest into a new Hashtable and closes both the stream and
     * the Jar in finally, so they are released even when reading or parsing throws; the exception
     * still propagates.
     */
    private Hashtable loadManifest(String aJar) throws IOException {
        Jar jar = new Jar();

        jar.open(aJar);
        InputStream is = null;
        try {
            is = jar.getManifest();
            return new ManifestParser().parse(is, new Hashtable());
        } finally {
            if (is != null) {
                is.close();
            }
            jar.close();
        }
    }

    /**
     * Loop and perform AMS functions
     */
    private void loop() {

        // The state is read again after every event; shutdown sets SHUTDOWN from the timer thread
        // and enqueues an event so that this check runs again.
        while (iState != SHUTDOWN) {

            MIDletSuiteEvent event = iEventQueue.dequeue();

            try {
                switch (event.iKind) {
                    case 1: // system AMS event

                        amsEvent(event.iAMSEvent);
                        break;
                    case 2: // system AMS request

                        amsRequest(event.iAMSRequest);
                        break;
                    case 3: // message

                        message(event.iMessage);
                        break;
                    case 4: // MIDlet event

                        midletEvent(event.iMIDletEvent);
                        break;
                }
            } catch (Throwable th) {
                // A failing handler is printed and the loop carries on; updateState still runs for
                // that event.
                th.printStackTrace();
            }

            updateState();
        }
    }

    private void amsEvent(AMSEvent aEvent) {

        switch (aEvent.iEvent) {
            case 1: // registered connection became active
                connectionActive(aEvent.iId, aEvent.iTimestamp);
                break;
        }
    }

    private void amsRequest(AMSRequest aRequest) {

        switch (aRequest.iRequest) {
            case 1: // launch MIDlet

                // A nonzero iArg1 becomes the auto flag, which triggers the alarm permission check
                // in runMIDlet.
                startMIDlet(aRequest.iId, aRequest.iArg1 != 0);
                break;
            case 2: // shutdown

                // Shutdown runtime:
                iSystemAMS.notifyShutdown();
                // This path calls exit directly instead of returning through run, so the system
                // AMS is notified here instead of at the end of run.
                exit(0);
                break;
            case 3: // destroy MIDlet

                MIDletInstance midlet = iMIDletSuite.getMIDlet(aRequest.iId);
                if (midlet != null) {
                    // Only active or paused MIDlets are destroyed; a request for any other state,
                    // or for an unknown id, is ignored.
                    switch (midlet.getState()) {
                        case MIDletInstance.ACTIVE:
                        case MIDletInstance.PAUSED:
                            midlet.destroy();
                            break;
                    }
                }
                break;
        }
    }

    private void startMIDlet(int aMIDletId, boolean aAuto) {
        MIDletInstance midlet = iMIDletSuite.getMIDlet(aMIDletId);
        // Requests for an id that is not in the suite are ignored.
        if (midlet != null) {

            // A MIDlet not running goes on to runMIDlet; an active one only notifies the toolkit
            // that it started, and a paused one that it resumed; a failed one triggers a restart
            // outside test mode; any other state drops the request.
            switch (midlet.getState()) {
                case MIDletInstance.NOT_RUNNING:

                    // Not running: start it below
                    break;
                case MIDletInstance.ACTIVE:

                    // Ignore the request but notify the toolkit:
                    ToolkitInvoker.getToolkitInvoker().notifyStarted(midlet);
                    return;
                case MIDletInstance.PAUSED:

                    ToolkitInvoker.getToolkitInvoker().notifyResumed(midlet);
                    return;
                case MIDletInstance.FAILED:

                    if (iMode != TEST) {

                        // A timer armed when the state became SHUTTING_DOWN is already pending, so
                        // no second one is created.
                        if (iState != SHUTTING_DOWN) {

                            startShutdownTimer();
                        }

                        // updateState has no case for this state, so neither a zero count nor a
                        // newly started MIDlet cancels the timer; the process ends when the timer
                        // calls shutdown, and the system AMS is told which MIDlet to launch again.
                        iState = SHUTTING_DOWN_FOR_RESTART;
                        iSystemAMS.notifyShuttingDownForRestart(aMIDletId, aAuto);

                        destroyAllMIDlets();

                        return;
                    }

                    // In test mode, a failed MIDlet is treated like one not running and is run
                    // directly.
                    break;
                default:
                    return;
            }

            runMIDlet(midlet, 0, aAuto);
        }
    }

    private void destroyAllMIDlets() {

        MIDletInstance[] midlets = iMIDletSuite.getMIDlets();
        int nMIDlets = midlets.length;
        for (int i=1; i<nMIDlets; ++i) {

            midlets[i].destroy();
        }
    }

    private void message(Message aMessage) {
    }

    private void midletEvent(MIDletEvent aEvent) {

        // Get the MIDlet instance
        MIDletInstance midlet = aEvent.iMidletInstance;

        // Handle the event
        switch (aEvent.iType) {
            case 1: // destroyed

                // Inform the MIDlet that it has been destroyed
                iMIDletExecutor.destroyed(aEvent);

                // Decrement active MIDlet count
                --iActiveMIDletCount;

                // Inform the runtime that the MIDlet has been destroyed
                Runtime.RUNTIME.midletDestroyed(iMIDletSuite,
                                                iMIDletSuiteId,
                                                midlet.iId,
                                                iMIDletSuiteHomeDir,
                                                iJarPath);

                break;
            case 2: // exception thrown

                // Inform the MIDlet that it has thrown an exception
                iMIDletExecutor.exceptionThrown(aEvent);
                break;
        }

        // Auto-launch the MIDlet again if an active connection has been registered
        // for the MIDlet.  This is synchronized on the MIDlet to make sure that
        // we do not race with the activation of the active connection.
        synchronized (midlet) {

            // The relaunch check runs after every event type handled above, but only while the
            // MIDlet is not running.
            if (midlet.iState == MIDletInstance.NOT_RUNNING) {

                // Get the connections
                Vector connections = midlet.iConnections;
                // A MIDlet without registered connections has a null vector and is never
                // relaunched here.
                if (connections != null) {

                    int nConnections = connections.size();
                    for (int i=0; i<nConnections; ++i) {

                        // Example: a connection activated at logical time 120 for a MIDlet stamped
                        // 100 triggers a relaunch; an activation at 100 or earlier does not.
                        RegisteredConnection connection =
                            (RegisteredConnection)connections.elementAt(i);

                        // If the connection has been activated after the
                        // last time the MIDlet has been active, restart the MIDlet.
                        if (connection.iLastActive > midlet.iTimestamp) {

                            // Set up MIDlet
                            if (Runtime.RUNTIME.startMIDlet(iMIDletSuite,
                                                            iMIDletSuiteId,
                                                            midlet.iId,
                                                            iMIDletSuiteHomeDir,
                                                            iJarPath)) {
                                // Start it
                                midlet.start();
                                ++iActiveMIDletCount;
                            }

                            // Only the first newer connection matters; the loop stops after one
                            // launch attempt, whether or not startMIDlet agreed.
                            break;
                        }
                    }
                }
            }
        }
    }

    private void connectionActive(int aConnectionId, long aTimestamp) {
        try {
            RegisteredConnection connection =
                        iConnectionRegistry.getConnection(aConnectionId);
            // A connection id unknown to the registry is ignored.
            if (connection == null) {
                return;
            }

            // The timestamp is stored before the state check, so an activation that arrives while
            // the MIDlet is running is still seen later by the comparison in midletEvent.
            connection.iLastActive = aTimestamp;

            MIDletInstance midlet = connection.iMIDlet;
            // Locks the MIDlet as midletEvent does, so the state check, the permission check and
            // the start form one step with respect to that method.
            synchronized (midlet) {

                if (midlet.iState == MIDletInstance.NOT_RUNNING) {

                    // If this check throws, the catch below prints the exception and the MIDlet is
                    // not started, but the recorded timestamp stays.
                    Security.ensurePermission(
                            "javax.microedition.io.PushRegistry",
                            "com.galrara.midp.runtime.autolaunch.connection",
                            new String[] { ":URI", connection.iURI });

                    // Set up MIDlet
                    if (Runtime.RUNTIME.startMIDlet(iMIDletSuite,
                                                    iMIDletSuiteId,
                                                    midlet.iId,
                                                    iMIDletSuiteHomeDir,
                                                    iJarPath)) {

                        // Start it
                        midlet.start();
                        ++iActiveMIDletCount;
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Runs on the shutdown timer's thread; it synchronizes on the instance as updateState does, so
     * the state change cannot interleave with a state update.
     */
    final synchronized void shutdown() {

        iJar.close();

        iState = SHUTDOWN;

        // Queue up an event so that the AMS loop sees the state change.
        iEventQueue.enqueue(new MIDletSuiteEvent(5));
    }

    private void startShutdownTimer() {

        // A fresh Timer is created each time the shutdown is armed; when the wait interval passes
        // without a cancel, ShutdownTask calls shutdown, and with an interval of 0 the task is due at
        // once.
        iShutdownTimer = new Timer();
        iShutdownTimer.schedule(new ShutdownTask(this), iShutdownWaitInterval);
    }

    private void stopShutdownTimer() {

        // Cancelling discards the Timer and its pending task; the field is cleared so the next
        // arming creates a new Timer.
        iShutdownTimer.cancel();
        iShutdownTimer = null;
    }

    private synchronized void updateState() {

        switch (iState) {
        case RUNNING:

            // Reaching zero active MIDlets either starts the next test or begins the idle
            // shutdown.
            if (iActiveMIDletCount == 0) {

                // See if it's time to run the next test:
                boolean noTestsLeft = true;

                String testJar = null;
                // nextTest is only consulted in test mode; a null result means no tests are left.
                if (iMode == TEST &&
                    (testJar = TestManager.nextTest()) != null) {

                    noTestsLeft = false;

                    // Start another test:
                    try {
                        iJarPath = testJar;

                        // The previous test's JAR is closed and replaced, so resources are read
                        // from the new test.
                        iJar.close();
                        iJar = new Jar();
                        iJar.open(testJar);

                        // Set up to play the next test:
                        int index = testJar.lastIndexOf('.');

                        // Test JAD files are read as UTF-8:
                        JADFile jad = new JADFile(testJar.substring(0, index).concat(".jad"), "UTF-8");
                        // The JAD was read from beside the JAR with the extension swapped, so
                        // C:\tests\t1.jar gives C:\tests\t1.jad.
                        Hashtable jadProperties = jad.getProperties();
                        // Trust for each test follows the protection domain found at startup. A
                        // non-null domain reinitializes the suite as trusted, with manifest values
                        // first and an empty home directory. A null one reinitializes the suite
                        // with JAD values first and sets up no new security.
                        Hashtable manifestProperties = loadManifest(testJar);
                        // The home is cut at the last separator once '/' are converted, as at the start.
                        String home = testJar.replace('/', '\\');
                        home = home.substring(0, home.lastIndexOf('\\'));

                        // Test is based on trusted MIDlet suite.
                        if (iProtectionDomainId != null) {

                            // Initialize MIDlet suite
                            iMIDletSuite.initialize(merge(manifestProperties, jadProperties),
                                                    iMIDletExecutor,
                                                    new String[0],
                                                    home);

                            // Initialize trusted MIDlet
                            Security.initialize(iMIDletSuite,
                                                Runtime.RUNTIME.getTrustedSecurityPolicy(iMIDletSuite,
                                                                                         iMIDletSuiteId,
                                                                                         iMIDletSuiteIncarnation,
                                                                                         iSystemAMS.getSecurityPolicy(),
                                                                                         iProtectionDomainId,
                                                                                         "",
                                                                                         iJarPath));
                        } else {

                            // Initialize untrusted MIDlet suite
                            iMIDletSuite.initialize(merge(jadProperties, manifestProperties),
                                                    iMIDletExecutor,
                                                    new String[0],
                                                    home);
                        }

                        // Each test is started as the MIDlet with id 1.
                        runMIDlet(1, 0, false);
                    } catch (Throwable th) {
                        // After a failure noTestsLeft stays false, so no shutdown starts now; the
                        // next test is tried on a later updateState that still sees a zero count.
                        th.printStackTrace();
                    }
                }

                if (noTestsLeft) {

                    // If a MIDlet starts before the timer fires, the SHUTTING_DOWN case below
                    // cancels the timer.
                    iState = SHUTTING_DOWN;
                    startShutdownTimer();
                    iSystemAMS.notifyShuttingDown();
                }
            }
            break;
        case SHUTTING_DOWN:

            // A MIDlet that started during the wait returns the AMS to RUNNING and cancels the
            // pending shutdown.
            if (iActiveMIDletCount > 0) {

                iState = RUNNING;
                stopShutdownTimer();
                iSystemAMS.notifyRunning();
            }
            break;
        case SHUTDOWN:
            break;
        }
    }

    private InputStream getResourceAsStream(String aName) throws IOException {
        return iJar.getMember(canonicalizePathName(aName));
    }

    private String canonicalizePathName(String aPath) {
        // A path with no slash followed by a dot is returned unchanged; this includes names that
        // begin with ./ or ../, since those have no slash before the dot.
        int index = aPath.indexOf("/.");
        if (index == -1) return aPath;

        // components works as a stack whose depth is componentCount; setSize drops any stale entry
        // above the top after a .. has popped one.
        Vector components = new Vector();
        int componentCount = 0;

        int current = 0;
        String component;
        while ((index=aPath.indexOf("/", current)) != -1) {
            component = aPath.substring(current, index);
            current = index+1;

            // A .. pops the previous segment; at the start of the path there is nothing to pop, so
            // it is kept as a literal segment. Example: a/b/../c.png becomes a/c.png, and
            // a/../../x becomes ../x.
            if (component.equals("..")) {
                if (componentCount > 0) {
                    --componentCount;
                    continue;
                }
            } else if (component.equals(".")) {
                continue;
            }

            components.setSize(componentCount+1);
            components.setElementAt(component, componentCount++);
        }

        // The text after the last slash is always kept literally, even when it is . or .., so
        // a/b/.. stays a/b/..
        component = aPath.substring(current);
        components.setSize(componentCount+1);
        components.setElementAt(component, componentCount++);

        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<componentCount-1; ++i) {
            buffer.append(components.elementAt(i));
            buffer.append("/");
        }

        // At least one component exists here, because the trailing segment is always added above.
        buffer.append(components.elementAt(componentCount-1));

        return buffer.toString();
    }

    private boolean isNotTrusted() {
        return false;
    }

    private Hashtable merge(Hashtable aPrimary, Hashtable aSecondary) {

        // If one table is null the other is returned as it is, and two nulls give null; otherwise
        // aPrimary is modified in place and returned.
        if (aSecondary == null) {
            return aPrimary;
        } else if (aPrimary == null) {
            return aSecondary;
        }

        Enumeration secondaryKeys = aSecondary.keys();
        while (secondaryKeys.hasMoreElements()) {

            String key = (String)secondaryKeys.nextElement();
            String primaryValue = (String)aPrimary.get(key);
            // Primary values always win, because only keys missing from aPrimary are copied.
            // Example: primary {A=1} and secondary {A=2, B=3} give {A=1, B=3}.
            if (primaryValue == null) {
                aPrimary.put(key, aSecondary.get(key));
            }
        }

        return aPrimary;
    }

    // ------------------------------------------------------------------
    // DATA
    // ------------------------------------------------------------------

    /** Suite APN id */
      private int           iSuiteAPN;
    /** AMS mode */
    private int                     iMode;
    /**
     * Starts at 0 (INITIAL) and is set to RUNNING by run; updateState, startMIDlet and shutdown
     * move it through the other states.
     */
    private int                     iState;
    /** Number of active MIDlets running */
    private int                     iActiveMIDletCount;
    /**
     * Set by initializeStandAlone or initializeWithSystemAMS; most calls to the host system go
     * through it.
     */
    private SystemAMS               iSystemAMS;
    /**
     * Only set outside standalone mode; exit checks it for null before shutting it down.
     */
    private MIDletSuiteAMSExecutor  iExecutor;
    private Clearinghouse           iClearinghouse;
    private ConnectionRegistry      iConnectionRegistry;

    /** File system path where MIDlet suite is installed. */
    private String                  iMIDletSuiteHomeDir;

    // MIDlets
    /** The MIDlet suite */
    private MIDletSuite             iMIDletSuite;
    /** The ID of the midlet suite */
    private int                     iMIDletSuiteId;
    /** The incarnation id of the midlet suite */
      private int         iMIDletSuiteIncarnation;
    /** The trust level for the MIDlet */
    private int                     iTrustLevel;
    /** The protection domain name */
    private String                  iProtectionDomainId;
    /** MIDlet executor that actually runs the MIDlets. */
    private MIDletExecutor          iMIDletExecutor;
    /** Event queue. */
    private MIDletSuiteEventQueue   iEventQueue = new MIDletSuiteEventQueue();
    /** Runtime shutdown timer */
    private Timer                   iShutdownTimer;
    /** Runtime shutdown wait interval in milliseconds */
    private long                    iShutdownWaitInterval;
    /** System properties */
    private Hashtable               iSystemProperties;

    // Jar properties
    /** Jar file */
    private Jar                     iJar;
    /** jar file path */
    private String                  iJarPath;
    /** True if trusted */
    private boolean                 iTrusted;

    /**
     * Created when the class is initialized; every static accessor reads this one instance.
     */
    private static final MIDletSuiteAMS sInstance = new MIDletSuiteAMS();

    /** The Certificate ID of the MIDlet Suite */
    private   String                  iCertificateChainId;
 
    // AMS modes
    private static final int INVALID = 0;

    /** Normal installed MIDlets */
    private static final int FULL = 1;

    /** MIDlet run without a system AMS. */
    private static final int STANDALONE = 2;

    /** MIDlet tests are being run. */
    private static final int TEST = 3;

    // Trust levels
    private static final int UNKNOWN    = 0;

    /** MIDlet is not signed */
    private static final int NONE       = 1;

    // States
    private static final int INITIAL    = 0;
    private static final int RUNNING    = 1;
    private static final int SHUTTING_DOWN = 2;
    private static final int SHUTTING_DOWN_FOR_RESTART = 3;
    private static final int SHUTDOWN   = 4;

    // Configuration parameters

    private static final String MICROEDITION_CONFIGURATION =
        "microedition.runtime";
    private static final String MICROEDITION_LOCALE =
        "microedition.locale";
    private static final String MICROEDITION_PROFILES =
        "microedition.profiles";
    private static final String DEFAULT_CONFIGURATION =
        "CLDC-1.0";
    private static final String DEFAULT_PROFILES =
        "MIDP-1.0, MIDP-2.0";
    public static final String MIDLET_VENDOR_PROPERTY =
        "MIDlet-Vendor";
    public static final String MIDLET_NAME_PROPERTY =
        "MIDlet-Name";
    private static final String JAR_SIGNATURE_PROPERTY =
        "MIDlet-Jar-RSA-SHA1";
    private static final String MICROEDITION_PROFILE = "MicroEdition-Profile";
    /**
     * In milliseconds; the arguments can override it, and test and standalone modes replace it
     * with 0.
     */
    private static final long DEFAULT_SHUTDOWN_WAIT_INTERVAL = 2000;
    private static final String THREADGROUP_NAME = "MIDletInfrastructureMain";

    public static final int APN_NOT_SPECIFIED = -1;        // APN not set

    /**
     * Task to shutdown the runtime after idle period.
     */
    private static class ShutdownTask extends TimerTask {

        private MIDletSuiteAMS iEnclosing;

        private ShutdownTask(MIDletSuiteAMS aEnclosing) {
            iEnclosing = aEnclosing;
        }

        /**
         * Runs on the Timer's thread once the wait interval passes without a cancel.
         */
        public void run() {
            iEnclosing.shutdown();
        }
    };

    private static native void _exit(int aStatus);
    private static native void _unloadClasses();

    /**
     * Appends are guarded by the vector's own lock in addShutdownHook; exit reads the hooks in
     * order.
     */
    private static Vector sShutdownHooks = new Vector();
}
