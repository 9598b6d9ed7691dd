/*
 * Provides Bluetooth device inquiry, service search, interactive service selection, record
 * population and friendly-name lookup on top of native calls, and runs most of these operations
 * through one static worker thread. Public calls validate their arguments and check under
 * sDiscoveryThreadLock that the shared sCurrentJob is idle. They then store their inputs in static
 * fields, set the job and notify the worker. selectService and populateRecord then block on
 * sDiscoveryCompletedLock until the worker reports completion. The worker issues a native request
 * and waits on sOperationLock, and native callbacks store one result in the same static fields and
 * notify that lock. Platform status codes pass through sDiscoveryErrorCode and are translated into
 * DiscoveryListener codes when a job ends.
 */
package javax.bluetooth;

import com.galrara.util.NativeError;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class DiscoveryAgent
    {

    public static final int                      NOT_DISCOVERABLE       = 0x00;

    /**
     * GIAC and LIAC are the only access codes startInquiry actually runs; both lie inside the IAC
     * range below, with LIAC equal to its first value.
     */
    public static final int                      GIAC                   = 0x9E8B33;

    public static final int                      LIAC                   = 0x9E8B00;

    /**
     * CACHED and PREKNOWN are the only options retrieveDevices accepts; any other value is an
     * IllegalArgumentException.
     */
    public static final int                      CACHED                 = 0x00;

    public static final int                      PREKNOWN               = 0x01;

    /**
     * Inclusive bounds checked by startInquiry. A code outside them throws
     * IllegalArgumentException, while a code inside them that is neither GIAC nor LIAC only makes
     * startInquiry return false.
     */
    static final int                             IAC_RANGE_START        = 0x9E8B00;

    static final int                             IAC_RANGE_END          = 0x9E8B3F;

    /**
     * This attribute and the protocol descriptor list below are the two attributes doSelectService
     * requests from each device and then searches for the wanted UUID.
     */
    private static final int                     SERVICE_CLASS_ID_LIST_ATTRIBUTE_ID      = 0x0001;

    private static final int                     PROTOCOL_DESCRIPTOR_LIST_ATTRIBUTE_ID   = 0x0004;

    private static final int                     RECENT_DEVICES_GRANULARITY = 15;

    /**
     * Radix used to turn Bluetooth address strings into the long values the native calls take; for
     * example "00000000001F" parses to 31.
     */
    private static final int                     HEX                    = 16;

    /**
     * Handle returned by _initialize, passed as the first argument to every native request made by
     * this agent and its worker.
     */
    private final int                            iNativeDiscoveryAgentHandle;

    private Vector               iRecentDeviceList;

    /**
     * Listener of the inquiry in progress. startInquiry sets it, cancelInquiry compares it with
     * its argument, and doDeviceDiscovery clears it after delivering inquiryCompleted.
     */
    private DiscoveryListener                    iDeviceDiscoveryListener;

    /**
     * Listener of the current searchServices job; it receives each record and the final status,
     * and is cleared once serviceSearchCompleted is delivered.
     */
    private DiscoveryListener                    iServiceSearchListener;

    /**
     * Native status for an inquiry or search that has delivered all its results; the job loops
     * treat it as normal completion rather than as an error.
     */
    private static final int                     KErrHostResNoMoreResults = -25;

    /**
     * Native status that doServiceSearch translates into SERVICE_SEARCH_DEVICE_NOT_REACHABLE.
     */
    private static final int                     KHCIPageTimedOut       = -6004;

    /**
     * Success status. While sDiscoveryErrorCode holds it after a wake-up, the worker treats the
     * wake-up as one more result and keeps going.
     */
    private static final int                     KErrNone               = 0;

    private static final int                     KErrNotFound           = -1;

    /**
     * Stored by the cancel methods and by a dismissed selection dialog; translated into the
     * TERMINATED listener codes when a job ends.
     */
    private static final int                     KErrCancel             = -3;

    // Local constants.
    private static final int JOB_IDLE                       = 0;

    /**
     * Set by startInquiry and run by doDeviceDiscovery. Device and inquiry callbacks accept
     * results only in this job or in JOB_SELECTING_A_SERVICE.
     */
    private static final int JOB_DISCOVERING_DEVICES        = 1;

    private static final int JOB_CANCELLING_DEVICE_DISCOVERY    = 2;

    /**
     * Set by searchServices; this is the only job cancelServiceSearch acts on.
     */
    private static final int JOB_SEARCHING_FOR_SERVICES         = 3;

    private static final int JOB_CANCELLING_SERVICE_SEARCH  = 4;

    /**
     * Set by selectService. The device, service and selection callbacks all accept results while
     * it is active.
     */
    private static final int JOB_SELECTING_A_SERVICE        = 5;

    private static final int JOB_CANCELLING_SELECT_SERVICE  = 6;

    /**
     * Set by populateRecord; the worker returns the job to idle when it hands the result back, so
     * that it does not run the job again.
     */
    private static final int JOB_POPULATING_A_RECORD        = 7;

    /**
     * Set by getFriendlyName while it waits for the name callback; run has no branch for this job.
     */
    private static final int JOB_LOOKING_UP_A_NAME          = 8;

    /**
     * The service discoverer worker thread. 
     */
    private static DiscovererThread sDiscovererThread;

    /**
     * The current job type 
     */
    private static int sCurrentJob                  = JOB_IDLE;

    /**
     * A flag for indicating whether the current job's request has been forwarded to the platform.
     */
    private static boolean sCurrentJobStarted              = false;

    /**
     * A flag for indicating whether current job is being cancelled.
     */
    private static boolean sCurrentJobCancelled            = false;

    /**
     * A lock for handing new jobs to the service discoverer thread.
     */
    private static final Object sDiscoveryThreadLock             = new Object();

    /**
     * A lock for notifying about the completion of the selectService and
     * populateRecord operations to their caller.
     */
    private static final Object sDiscoveryCompletedLock          = new Object();

    /**
     * Held by a selectService or populateRecord caller from queueing its job until it has the
     * result, so a second caller waits for it rather than taking sDiscoveryCompletedLock while
     * the first one waits (the worker needs that lock to tell the first caller).
     */
    private static final Object sCompletionCallerLock            = new Object();

    /**
     * A lock that serializes the native callbacks with the service discoverer thread.
     */
    private static final Object sOperationLock                   = new Object();

    /**
     * A lock for notifying when a friendly name is received.
     */
    private static final Object sFriendlyNameLock                = new Object();

    /**
     * Access code handed to _startInquiry: startInquiry copies the caller's code, while
     * selectService always uses GIAC.
     */
    private static int sDiscoveryAccessCode;

    /**
     * Shared status word. A caller clears it when queueing a job, the cancel methods may set
     * KErrCancel, native start calls and callbacks write their codes into it, and the worker reads
     * it after each wait to decide whether to continue.
     */
    private static int sDiscoveryErrorCode;

    /**
     * Multi-purpose string. It holds the address chosen in the selection dialog during
     * selectService, the host device address for populateRecord, and the retrieved name for
     * getFriendlyName. During selectService, null means no choice has arrived yet.
     */
    private static String sSelectedAddress;

    /**
     * Address of the most recently discovered device, written by deviceDiscoveredCallback and
     * copied out and nulled by the worker after each wake-up.
     */
    private static String sDiscoveredAddress;

    /**
     * Name of the most recently discovered device, handled the same way as sDiscoveredAddress.
     */
    private static String sDiscoveredName;

    /**
     * Class-of-device value of the last discovered device, which doDeviceDiscovery wraps in a
     * DeviceClass for the listener.
     */
    private static int sDiscoveredClassOfDevice;

    /**
     * Device whose services doServiceSearch queries; each found record is attached to it.
     */
    private static RemoteDevice sSelectedDevice;

    /**
     * Attribute IDs for the current search or populate job. For searches it already includes the
     * five defaults added by addDefaultAttrSet.
     */
    private static int[] sAttributeSet;

    /**
     * Record handle. It is an input for populateRecord and the output of serviceDiscoveredCallback
     * during searches.
     */
    private static int sRecordHandle;

    /**
     * UUIDs of the current searchServices job; they are converted to bytes each time the worker
     * issues the native search.
     */
    private static UUID[] sUuidSet;

    /**
     * Devices found by the latest inquiry or selectService. It is cleared when either job starts
     * and copied out by retrieveDevices.
     */
    private static Vector sRecentDeviceList = new Vector();

    // Select service members
    private UUID iSelectServiceUUID;

    /**
     * Security requirement passed to getConnectionURL, both when a record is offered in the dialog
     * and when the final URL is built.
     */
    private int iSelectServiceSecurity;

    private boolean iSelectServiceMaster;

    /**
     * Records whose devices were added to the selection dialog. They are searched by host address
     * once the user picks a device.
     */
    private Vector iSelectServiceServiceRecords;

    /**
     * Result written by the worker, then read and cleared by selectService; it stays null unless a
     * selected device has a stored record.
     */
    private String iSelectServiceConnectionURL;

    /**
     * Read once when the class initialises, so the property must parse as a decimal int.
     * checkAttributeIDSet uses it as the inclusive limit on the attribute IDs a caller supplies;
     * the five defaults are not counted against it.
     */
    private static final int sMaxRetrievableAttrIds = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.attr.retrievable.max"));

    /**
     * Creates the native agent, then starts a new static worker and blocks until the worker runs.
     * sOperationLock is held while the thread is started, so the worker's readiness notify cannot
     * happen before this wait releases the lock, and the signal cannot be lost.
     */
    DiscoveryAgent(int aLocalDeviceHandle)
        {
        iNativeDiscoveryAgentHandle = _initialize(aLocalDeviceHandle);

        NativeError.checkOOM(iNativeDiscoveryAgentHandle);

        synchronized (sOperationLock)
            {

            sDiscovererThread = new DiscovererThread(this, this);
            sDiscovererThread.start();

            // Wait until the worker thread has started.
            try
                {
                sOperationLock.wait();
                }
            catch (InterruptedException ie)
                {
                // this should never happen
                }
            }
        }

    private native int _initialize(int aLocalDeviceHandle);

    /**
     * start the inquiry of surrounding Bluetooth device<br>
     * @param aAccessCode
     *            type of inquiry<br>
     *            <li> GIAC -General inquiry access code
     *            <li> LIAC -Limited inquiry access code
     * @param aListener
     *            listener to receive device and inquiry related events
     * @return true if inquiry could be started, otherwise false
     * @throws BluetoothStateException
     *             if another device discovery is going on.
     */
    public boolean startInquiry(int aAccessCode, DiscoveryListener aListener)
            throws BluetoothStateException
        {
        // Check parameters
        if (aListener == null)
            {
            throw new NullPointerException();
            }

        // Example: LIAC plus one is inside the range but is neither accepted code, so false is
        // returned instead of an exception; any value below IAC_RANGE_START throws.
        if (aAccessCode < IAC_RANGE_START || aAccessCode > IAC_RANGE_END)
            {
            throw new IllegalArgumentException("Acc Code");
            }

        if ((aAccessCode != GIAC) && (aAccessCode != LIAC))
            {
            return false;
            }

        // The worker holds sDiscoveryThreadLock for as long as it runs a job and releases it only
        // while it waits for the next one, so this block is entered only between jobs.
        synchronized (sDiscoveryThreadLock)
            {
            // Only one device discovery operation may be executed at any time per local Bluetooth device.
            if (sCurrentJob != JOB_IDLE)
                {
                throw new BluetoothStateException("Busy");
                }

            // Wake up the service discoverer thread and ask it to perform the actual inquiring
            // operation.
            sDiscoveryErrorCode = 0;
            // The listener is stored before the job is set, so the worker and cancelInquiry always
            // find it when they see JOB_DISCOVERING_DEVICES.
            iDeviceDiscoveryListener = aListener;
            sCurrentJob = JOB_DISCOVERING_DEVICES;
            // Clearing both flags lets cancelInquiry tell whether the native inquiry has already
            // been issued for this job.
            sCurrentJobStarted = false;
            sCurrentJobCancelled = false;
            sDiscoveryAccessCode = aAccessCode;
            // Wakes the worker from its wait for a non-idle job; it proceeds only after this block
            // releases the lock.
            sDiscoveryThreadLock.notify();
            }
        // All ok!
        return true;
        }

    /**
    Cancels ongoing inquiry.<br>
    Does nothing if no inquiry is started or if it was already cancelled.<br>
    @param aListener the already registered listener previously assigned to the inquiry and that will be deregistered after cancelling
    @return true if cancel operation was successfully performed, otherwise false <br>
    @throws NullPointerException if param is null
    */
    public boolean cancelInquiry(DiscoveryListener aListener)
        {
        if (null == aListener)
            {
            throw new NullPointerException();
            }

        int err = KErrNone;
        // sOperationLock is used rather than sDiscoveryThreadLock because the worker keeps the
        // latter for the whole job but releases sOperationLock while it waits for native results,
        // so a cancel can get in during an inquiry.
        synchronized (sOperationLock)
            {
            // If the current job is not a device discovery job, this will be no effect.
            if (sCurrentJob != JOB_DISCOVERING_DEVICES || aListener != iDeviceDiscoveryListener)
                {
                // Returns false when no inquiry is running or when a listener other than the
                // registered one is passed.
                return false;
                }

            // Ignore cancel if job is already being cancelled.
            if (sCurrentJobCancelled)
                {
                return false;
                }

            // If the discovery operation wasn't started on server side, just mark it cancelled.
            sDiscoveryErrorCode = KErrCancel;
            // KErrCancel is stored in both branches. When the worker next reads the status, it
            // ends the loop and reports INQUIRY_TERMINATED, even if that wake-up came from a
            // device result.
            if (!sCurrentJobStarted)
                {
                // If the inquiry has not been issued, marking the job is enough: doDeviceDiscovery
                // re-reads sDiscoveryErrorCode under sOperationLock before it calls _startInquiry,
                // so it never starts the native inquiry.
                sCurrentJobCancelled = true;
                return true;
                }
            // Called while holding sOperationLock, so the worker is either waiting for a callback
            // or outside the locked section and will re-read the status before it starts again.
            err = _cancelInquiry(iNativeDiscoveryAgentHandle);

            }

        // Any negative native code is reported as false; zero or a positive code is reported as
        // true.
        if (err < KErrNone)
            return false;
        else
            return true;
        }

    /**
     * Discovers devices, searches them for the given service UUID and lets the user
     * select one of the devices that offer the service.
     * @param aUuid
     *            the type of service
     * @param aSecurity
     *            the type of security for the service
     * @param aMaster
     *            true, the connector requests to be a master in piconet; false, otherwise<br>
     * @return the connection string for the service in a native format.<br>
     *         Returns null if inquiry or service search was cancelled or no device is found or no
     *         service is found.<br>
     * @throws IllegalArgumentException
     *             if security parameter is not valid
     * @throws NullPointerException
     *             if aUuid is null
     * @throws BluetoothStateException
     *             if another discovery operation is active
     */
    public String selectService(UUID aUuid, int aSecurity, boolean aMaster)
            throws BluetoothStateException
        {
        // Check parameters
        if (null == aUuid)
            {
            throw new NullPointerException();
            }
        else
            {
            // this function might throw IAExc
            ServiceRecordBase.checkSecurity(aSecurity);
            }

        // Holds the URL read after the wait; it is returned as null when nothing was selected.
        String connectionURL = null;

        // Only one service discovery or populate record operation may be executed at any time
        // per local Bluetooth device.
        synchronized (sCompletionCallerLock)
            {
            synchronized (sDiscoveryCompletedLock)
                {
                // The outer sDiscoveryCompletedLock is held while the job is queued. The worker can
                // notify on it only after obtaining it, which happens once this thread's wait releases
                // it, so the completion signal cannot be lost.
                synchronized (sDiscoveryThreadLock)
                    {
                    if (sCurrentJob != JOB_IDLE)
                        {
                        throw new BluetoothStateException("Busy");
                        }

                    // The worker resets this job to idle at the end of doSelectService.
                    sCurrentJob = JOB_SELECTING_A_SERVICE;

                    // Wake up the service discoverer thread and ask it to perform the actual
                    // selectService operation.
                    iSelectServiceUUID = aUuid;
                    iSelectServiceSecurity = aSecurity;
                    iSelectServiceMaster = aMaster;
                    // A fresh list for each call; the worker fills it with the records of devices it
                    // adds to the dialog.
                    iSelectServiceServiceRecords = new Vector(4);
                    iSelectServiceConnectionURL = null;

                    // Selection always inquires with the general access code.
                    sDiscoveryAccessCode = GIAC;
                    // Null means no choice yet. The worker's search loop and
                    // serviceSearchCompletedCallback both test it.
                    sSelectedAddress = null;
                    sDiscoveryErrorCode = 0;
                    sDiscoveryThreadLock.notify();
                    }

                // wait for service discover thread to complete the process
                // The service discoverer thread will notify us by sending sDiscoveryCompletedLock 
                // when selectService operation is complete. 
                try
                    {
                    // Ends when doSelectService notifies. That happens after discovery, search and
                    // selection are done, or straight after an inquiry that ended with anything other
                    // than KErrHostResNoMoreResults.
                    sDiscoveryCompletedLock.wait();
                    }
                catch (InterruptedException iex)
                    {
                    // this should never happen
                    }
                // finally save the connection string to return
                connectionURL = iSelectServiceConnectionURL;

                // Free Java RAM
                iSelectServiceConnectionURL = null;
                // Cleared so the records and the UUID are not held until the next call.
                iSelectServiceServiceRecords = null;
                iSelectServiceUUID = null;
                }
            }
        return connectionURL;
        }

    /**
     * search services in a remote Device.<br>
     * @param aAttrSet
     *            attributes to be search in a service record
     * @param aUuidSet
     *            type of the service that should be search
     * @param aRemoteDevice
     *            the remote device which services will be searched
     * @param aDiscListener
     *            the listener which will receive service related event
     * @return the transaction code
     * @throws IllegalArgumentException
     *             if <li>aUuidSet of zero length OR </li>
     *             <li>aUuidSet contains same UUIDs OR </li>
     *             <li>aAttrSet exceeds the maximum retrievable attributes OR </li>
     *             <li>aAttrSet contains same attribute ids </li>
     * @throws NullPointerException
     *             if <li> listener is null OR</li>
     *             <li> device is null </li>
     * @throws BluetoothStateException
     *             if another service discovery operation is active
     */
    public int searchServices(int[] aAttrSet, UUID[] aUuidSet, RemoteDevice aRemoteDevice,
            DiscoveryListener aDiscListener)
            throws BluetoothStateException
        {
        // Check parameters
        if (null == aDiscListener || null == aRemoteDevice)
            {
            throw new NullPointerException();
            }

        // 2.3 Check the validity of the Attributes list
        if (aAttrSet != null)
            {
            // A null aAttrSet is allowed and skips this check, so only the default attributes are
            // requested.
            checkAttributeIDSet(aAttrSet);
            }

        // Add the default attributes in front of the given ones
        aAttrSet = addDefaultAttrSet(aAttrSet);

        // Check the validity of UUID set as per section 2.3 of the spec
        checkUUIDSet(aUuidSet);

        // Only one service discovery may be executed at any time per local Bluetooth device.
        // If there already is such one started, throw a BluetoothStateException.
        synchronized (sDiscoveryThreadLock)
            {
            // Because the worker holds sDiscoveryThreadLock during a job, this check runs only
            // between jobs.
            if (sCurrentJob != JOB_IDLE)
                {
                throw new BluetoothStateException("Busy");
                }

            sDiscoveryErrorCode = 0;

            // Wake up the service discoverer thread and ask it to perform the actual
            // service search operation.
            sCurrentJob = JOB_SEARCHING_FOR_SERVICES;
            // The two flags let cancelServiceSearch choose between marking the job as cancelled
            // and calling the native cancel.
            sCurrentJobStarted = false;
            sCurrentJobCancelled = false;
            sSelectedAddress = null;
            sAttributeSet = aAttrSet;
            // The caller's array is stored by reference and read when the worker issues the native
            // call.
            sUuidSet = aUuidSet;
            sSelectedDevice = aRemoteDevice;
            // Set under the same lock as the job, so the worker always finds the listener for this
            // search.
            iServiceSearchListener = aDiscListener;
            sDiscoveryThreadLock.notify();
            }
        // Always returns transaction ID 0. cancelServiceSearch accepts only 0, and the listener
        // receives 0 as the ID.
        return 0;
        }

    /**
     * cancel service search operation.<br>
     * @param aTransId
     *            the transaction ID
     * @return true if succesfully cancelled, otherwise false
     */
    public boolean cancelServiceSearch(int aTransId)
        {
        // Uses sOperationLock for the same reason as cancelInquiry: the worker releases it while
        // it waits for native search results.
        synchronized (sOperationLock)
            {
            // Any ID other than 0 returns false, because 0 is the only ID searchServices hands
            // out.
            if (sCurrentJob != JOB_SEARCHING_FOR_SERVICES || aTransId != 0)
                {
                return false;
                }

            // Ignore cancel if job is already being cancelled.
            if (sCurrentJobCancelled)
                {
                return false;
                }

            // If service search operation wasn't started on server side at the time
            // when cancel was called, mark job as being cancelled and return immediately.
            if (!sCurrentJobStarted)
                {
                // The worker reads KErrCancel before it issues _searchServices, skips the native
                // search and reports SERVICE_SEARCH_TERMINATED.
                sDiscoveryErrorCode = KErrCancel;
                sCurrentJobCancelled = true;
                return true;
                }

            // Cancel the ongoing native service search.
            return _cancelServiceSearch(iNativeDiscoveryAgentHandle, aTransId, true);
            }
        }

    /**
     * Get an array of bluetooth devices based on the given option, cached or preknown.
     *
     * @param aOption
     *            Must be one of
     * <ul>
     * <li>CACHED : Devices that have been found by the latest discovery</li>
     * <li>PREKNOWN : not supported, always null</li>
     * </ul>
     * @return an array of cached devices, or null for PREKNOWN
     * @throws IllegalArgumentException
     *             if the <strong>option</strong> is not CACHED or PREKNOWN
     */
    public RemoteDevice[] retrieveDevices(int aOption)
        {
        switch (aOption)
            {
            case CACHED:
                RemoteDevice[] devArray = null;
                
                // The worker holds sDiscoveryThreadLock for the whole of a discovery job, so a
                // call made during an inquiry waits until the job has finished and then copies the
                // complete list.
                synchronized (sDiscoveryThreadLock)
                    {
                    if (null != sRecentDeviceList)
                        {
                        // With no devices found, an empty array is returned rather than null.
                        devArray = new RemoteDevice[sRecentDeviceList.size()];
                        sRecentDeviceList.copyInto(devArray);
                        }
                    }
                return devArray;
            case PREKNOWN:
                // PREKNOWN always yields null.
                return null;

            default:
                throw new IllegalArgumentException();
            }
        }

    /**
     * populates a service record with the requested attributes.<br>
     * @return true if the attributes could be retrieved, false otherwise<br>
     * @param aRecord
     *            service record
     * @param aAttrSet
     *            an array of the attribute IDs
     * @throws IOException
     *             if <strong>another </strong> service discovery operation is active<br>
     * @throws NullPointerException
     *             if <strong>aRecord</strong> or <strong>aAttrSet</strong> is null
     * @throws IllegalArgumentException
     *             if <strong>aAttrSet</strong> is empty, too long, contains duplicates
     *             or invalid attribute IDs
     */
    boolean populateRecord(RemoteServiceRecord aRecord, int[] aAttrSet) throws IOException
        {
        // 2.3 Check the validity of the Attributes list
        checkAttributeIDSet(aAttrSet);

        // Only one service discovery or populate record operation may be executed at any time
        // per local Bluetooth device.
        // this function might throw IOException in case another operation is already in 
        // progress and finish duties.
        synchronized (sCompletionCallerLock)
            {
            synchronized (sDiscoveryCompletedLock)
                {
                // Same lock nesting as selectService: the completion notify from doPopulateRecord
                // cannot arrive before this thread is waiting on sDiscoveryCompletedLock.
                synchronized (sDiscoveryThreadLock)
                    {
                    if (sCurrentJob != JOB_IDLE)
                        {
                        throw new IOException("Busy");
                        }

                    // Store the service record handle, remote device address,
                    // and attribute set to the static member variables.

                    sRecordHandle = aRecord.getHandle();
                    // doPopulateRecord parses this address string as hex to pass it to the native
                    // call.
                    sSelectedAddress = aRecord.getHostDevice().getBluetoothAddress();

                    // Unlike searchServices, no default attributes are added; the validated set is
                    // used as given.
                    sAttributeSet = aAttrSet;

                    // Wake up the service discoverer thread and ask it to perform the actual service
                    // record populating operation.
                    sDiscoveryErrorCode = 0;
                    sCurrentJob = JOB_POPULATING_A_RECORD;

                    sDiscoveryThreadLock.notify();
                    }

                // wait for service discover thread to complete the process
                // The service discoverer thread will notify us by sDiscoveryCompletedLock 
                // when the populating record operation is complete.
                try
                    {
                    // Woken by doPopulateRecord once sDiscoveryErrorCode holds the final result.
                    sDiscoveryCompletedLock.wait();
                    }
                catch (InterruptedException iex)
                    {
                    // this should never happen
                    }

                // The inputs are cleared here.
                sCurrentJob = JOB_IDLE;
                sSelectedAddress = null;
                sAttributeSet = null;

                // The service discoverer thread will deliver the back the result returned by the native
                // _populateRecord function as the static sDiscoveryErrorCode member.
                int status = sDiscoveryErrorCode;
                // Example: a callback status of 0 or any negative code gives false, and a positive
                // code such as 2 gives true. A non-zero code from the _populateRecord start call skips
                // the callback wait and is judged here in the same way.
                sDiscoveryErrorCode = 0;

                // If the status code is more than zero, the native populate record operation 
                // succeeded. We return true in such case.
                return status > 0;

                }
            }

        }

    /**
    Returns friendly name of given remote device<br>
    @param   aRemoteDeviceAddress THe address of remote device
    @return String the friendly name of device
    @throws  IOException if another operation is active or the name could not be retrieved
    @throws  NumberFormatException if parsing of address fails
    */
    String getFriendlyName(String aRemoteDeviceAddress) throws IOException
        {
        // Holds the name copied from sSelectedAddress before the locks are released.
        String friendlyName = null;
        // sFriendlyNameLock is taken before the native request is made, so the callback, which
        // needs it to notify, cannot notify before this thread waits.
        synchronized (sFriendlyNameLock)
            {
            // sDiscoveryThreadLock stays held through the wait, which releases only
            // sFriendlyNameLock. No other job can be queued, and retrieveDevices blocks until the
            // name arrives.
            synchronized (sDiscoveryThreadLock)
                {
                if (sCurrentJob != JOB_IDLE)
                    {
                    throw new IOException("Busy");
                    }

                sDiscoveryErrorCode = 0;
                sSelectedAddress = null;
                // The address is parsed as hex, so "00000000000A" becomes 10. A string that is not
                // hex throws NumberFormatException before the job is set.
                int err = _getFriendlyName(iNativeDiscoveryAgentHandle, Long.parseLong(aRemoteDeviceAddress, HEX));
                if (err < KErrNone)
                    {
                    throw new IOException("Couldn't start to retrieve name: ");
                    }

                // The job is set only after the native request has started, so a failed start
                // leaves the agent idle.
                sCurrentJob = JOB_LOOKING_UP_A_NAME;

                // Just wait for the native part to notify the retrieved name through a callback
                // and let us know by notifying the sFriendlyNameLock.
                try
                    {
                    // Woken by getFriendlyNameCompletedCallback after it has stored the status and
                    // the name.
                    sFriendlyNameLock.wait();
                    }
                catch (InterruptedException iex)
                    {
                    // this should never happen
                    }
                // The agent is returned to idle before the status check, so a failed lookup does
                // not leave it busy.
                sCurrentJob = JOB_IDLE;
                // The callback delivers the name through sSelectedAddress; a null name arrives as
                // an empty string.
                friendlyName = sSelectedAddress;

                if (sDiscoveryErrorCode < KErrNone)
                    {
                    throw new IOException("Couldn't retrieve name: ");
                    }
                }
            return friendlyName;
            }
        }

    /**
     * Searches for the given Service Attributes for given UUID set.
     * @param aLongAddr
     *            Bluetooth Device address as long
     * @param aNativeHandle
     * @param aAttrIds
     * @param aUuids
     * @param aSelectMode
     * @return status - as per bluetooth error code
     */
    private native int _searchServices(long aLongAddr, int aNativeHandle, int[] aAttrIds,
            byte[] aUuids, boolean aSelectMode);

    /**
     * Inquires Device based on access code.
     * @param aNativeHandle
     * @param aAccessCode
     * @return status -as per bluetooth error code
     */
    private native int _startInquiry(int aNativeHandle, int aAccessCode);

    /**
     * Get onto the discovered device friendly name
     * @param aLongAddr
     *            Bluetooth Device address as long
     * @return status as per bluetooth error code
     */
    private native int _getFriendlyName(int aNativeHandle, long aLongAddr);

    /**
     * populate the service record based on handle
     * @param aRecordHandle
     *            Service record handle
     * @param aAttrIds
     *            Array of attributes to filter
     * @return status as per bluetooth error code
     */
    private native int _populateRecord(int aNativeHandle, long aAddress, int aRecordHandle,
            int aAttrIds[]);

    /**
     * Adds a device to the Selection Dialog
     * @param aLongAddr
     *            Bluetooth Device address as long
     * @param aNameString
     *            Friendly name of the Bluetooth device
     * @return status as per bluetooth error code
     */
    private native int _addDeviceToDialog(int aNativeHandle, long aLongAddr, String aNameString);

    /**
     * cancel the inquiry operation if in progress
     * @return status as per bluetooth error code
     */
    private native int _cancelInquiry(int aNativeHandle);

    /**
     * cancel the service search operation if in progress
     * @return status as per bluetooth error code
     */
    private native boolean _cancelServiceSearch(int aNativeHandle, int aTransId, boolean aTellRemote);

    /* Calls from the native agent to the Java layer */
    /**
     * called from getFriendlyName JNI implementation. It notifies the
     * java framework about the name of the remote Bluetooth device.
     * A null name is stored as an empty string.
     * @param aFriendlyName
     *            Friendly name of the BT device
     * @param aStatus
     *            status code as per bluetooth error code
     */
    void getFriendlyNameCompletedCallback(int aStatus, String aFriendlyName)
        {
        // Takes sFriendlyNameLock, which getFriendlyName releases only inside its wait, so this
        // notify reaches the waiting caller.
        synchronized (sFriendlyNameLock)
            {

            sDiscoveryErrorCode = aStatus; // global heap
            sSelectedAddress = (aFriendlyName == null) ? "" : aFriendlyName; // global heap
            sFriendlyNameLock.notify();
            }
        }

    /**
     * called from populateRecord JNI implementation. It notifies the java
     * framework about the completion of the populateRecord operation. 
     * @param aNativeRecordHandle
     *            the native record handle, ignored by this implementation.
     * @param aStatus
     *            status code as per bluetooth error code
     */
    void populateRecordCompletedCallback(int aNativeRecordHandle, int aStatus)
        {
        // No job check is made here. The status is stored and the worker waiting in
        // doPopulateRecord is woken, after which it passes the status to the caller.
        synchronized (sOperationLock)
            {

            sDiscoveryErrorCode = aStatus;

            // Notifying sOperationLock lets doPopulateRecord continue.
            // The populateRecord caller resets sCurrentJob.
            sOperationLock.notify();
            }
        }

    /**
     * Notification of remote device discovered
     * called from startInquiry JNI implementation. It notifies the java layer about a device 
     * which has been discovered.
     * @param aAddrString
     *            bluetooth address of remote device
     * @param aNameString
     *            friendly name of remote device
     * @param aClassOfDevice
     *            major service class
     */
    private void deviceDiscoveredCallback(String aAddrString, String aNameString,
            int aClassOfDevice)
        {
        // Callbacks take sOperationLock, which the worker releases only while waiting, so each
        // result is delivered while the worker is waiting for it.
        synchronized (sOperationLock)
            {
            // Sanity check.
            if (sCurrentJob != JOB_DISCOVERING_DEVICES && sCurrentJob != JOB_SELECTING_A_SERVICE)
                {
                // Results that arrive when no inquiry or selection is running are dropped.
                return;
                }

            // Only one device is buffered at a time. sDiscoveryErrorCode is left unchanged, so the
            // worker still sees KErrNone and treats this wake-up as a found device, then copies
            // and nulls these fields.
            sDiscoveredAddress = aAddrString; // global heap
            sDiscoveredName = aNameString;    // global heap
            sDiscoveredClassOfDevice = aClassOfDevice;  // global heap

            // Notifying sOperationLock will let the service discoverer worker thread 
            // proceed with its asynchronous processing.
            sOperationLock.notify();
            }
        }

    /**
     * called from startInquiry JNI implementation. It notifies the java framework about the completion
     * of a deviceDiscovery operation.
     * @param aStatus
     *            the status of the inquiring operation as per bluetooth error codes.
     *            <ul>
     *            <li>KErrHostResNoMoreResults = -25 : completed</li>
     *            <li>KErrCancel = -3 : Operation cancelled</li>
     *            </ul>
     */
    private void inquiryCompletedCallback(int aStatus)
        {
        // A status stored here is what ends the worker's inquiry loop: KErrHostResNoMoreResults
        // becomes INQUIRY_COMPLETED, KErrCancel becomes INQUIRY_TERMINATED, and any other code
        // becomes INQUIRY_ERROR. In selectService, only KErrHostResNoMoreResults leads on to the
        // service searches.
        synchronized (sOperationLock)
            {
            // Sanity check.
            if (sCurrentJob != JOB_DISCOVERING_DEVICES && sCurrentJob != JOB_SELECTING_A_SERVICE)
                {
                return;
                }

            // Notifying sOperationLock will let the service discoverer worker thread 
            // proceed with its asynchronous processing.
            sDiscoveryErrorCode = aStatus;
            sOperationLock.notify();
            }
        }

    /**
     * Callback notifying about a service record found by a service discovery operation.
     * @param aTransId
     *            ignored in this implementation
     * @param aNativeRecordHandle
     *            the handle of the found service record
     */
    private void serviceDiscoveredCallback(int aTransId, int aNativeRecordHandle)
        {
        // Results that arrive outside a service search or selection are dropped.
        synchronized (sOperationLock)
            {
            // Handle only discovered services for selection of service or service search
            if (sCurrentJob != JOB_SELECTING_A_SERVICE && sCurrentJob != JOB_SEARCHING_FOR_SERVICES)
                {
                return;
                }

            // Only the handle is stored. sDiscoveryErrorCode stays KErrNone, which is how the
            // worker tells a found record apart from completion.
            sRecordHandle = aNativeRecordHandle;

            // Notifying sOperationLock will let the service discoverer worker 
            // thread to process the discovered service a record.
            sOperationLock.notify();
            }
        }

    /**
     * Callback notifying about the completion of a service discovery operation
     * @param aTransId
     *            the transaction ID. ignored here.
     * @param aRespCode
     *            the status of the service discovery operation
     */
    void serviceSearchCompletedCallback(int aTransId, int aRespCode)
        {
        synchronized (sOperationLock)
            {
            // A completion that arrives outside a search or selection is ignored and wakes no one.
            if (sCurrentJob != JOB_SELECTING_A_SERVICE && sCurrentJob != JOB_SEARCHING_FOR_SERVICES)
                {
                return;
                }

            // Store the service discovery error code as the static status variable.
            // A non-negative response means the search ended normally.
            if (aRespCode < 0)
                {
                sDiscoveryErrorCode = aRespCode;
                }
            else
                {
                // Example: aRespCode 0 becomes KErrHostResNoMoreResults. doServiceSearch then
                // reports SERVICE_SEARCH_COMPLETED if it delivered any record and
                // SERVICE_SEARCH_NO_RECORDS if not; a negative code is kept as it is and
                // translated there.
                sDiscoveryErrorCode = KErrHostResNoMoreResults;
                }

            // If selectService operation is in progress and the native code has
            // already called selectServiceDeviceSelectedCallback, there is no reason
            // to notify the service discovery worker thread of the completion of our
            // service discovery operation.

            if (sCurrentJob == JOB_SEARCHING_FOR_SERVICES || sSelectedAddress == null)
                {
                // Notifying sOperationLock will let the service discoverer worker thread 
                // proceed with its asynchronous processing.
                sOperationLock.notify();
                }
            }
        }

    /**
     * Callback notifying about the device selected in the select service dialog 
     * @param aDevAddr
     *            the selected device address, null or "000000000000" if cancelled
     */
    private void selectServiceDeviceSelectedCallback(String aDevAddr)
        {
        // This method is called from native code to tell us the selected address

        synchronized (sOperationLock)
            {
            // Ignored unless a selectService job is running.
            if (sCurrentJob != JOB_SELECTING_A_SERVICE)
                {
                return;
                }

            // Both null and the all-zero address count as a dismissed dialog.
            if (aDevAddr != null && !aDevAddr.equals("000000000000"))
                {
                // A device was selected.
                sDiscoveryErrorCode = KErrNone;
                }
            else
                {
                // Cancel detected. 
                // Set -3 error code. The doSelectService method will interpret this
                // so that null is returned from the selectService method as it should be.
                sDiscoveryErrorCode = KErrCancel; // global
                }
            // The raw value, including null or the all-zero address, is stored. doSelectService
            // builds a URL only for a non-null address other than all zeros.
            sSelectedAddress = aDevAddr; // global
            // Wakes the worker whether it is waiting on one device's service search or in the
            // final wait for the user's choice.
            sOperationLock.notify();
            }
        }

    /**
     * This method does all error checks mentioned in section 2.3
     * 1. If Length of UUID set is zero
     * 2. If there are UUID instances with same values
     * @param aUUIDSet
     */
    private static void checkUUIDSet(UUID[] aUUIDSet)
        {
        // A null set throws NullPointerException here.
        int length = aUUIDSet.length;

        // Check length of UUID set
        if (length == 0)
            {
            throw new IllegalArgumentException("Length must not be zero");
            }

        // For each UUID in the list
        for (int index = 0; index < length; index++)
            {
            UUID uuid = aUUIDSet[index];

            // Check other UUIDs in the list
            // to see if they have the same value
            for (int index2 = index + 1; index2 < length; index2++)
                {
                // Pairwise comparison of each element with those after it; for example {A, B, A}
                // fails when index 0 meets index 2.
                if (uuid.equals(aUUIDSet[index2]))
                    {
                    // Found an UUID with same value
                    throw new IllegalArgumentException("Duplication");
                    }
                }
            }
        }

    /**
     * This function takes the array of UUIDs
     * and returns the equivalent byte array.
     * @param aUuidSet Array of UUIDs
     * @return byte array representation of the UUIDs
     */
    private static byte[] uuidArrayToByteArray(UUID[] aUuidSet)
        {
        int len = aUuidSet.length;
        byte uuids[];
        // Check for overflow
        if (len > ((Integer.MAX_VALUE - 4) / 16))
            {
            throw new ArithmeticException("Too many UUIDs");
            }
        // Each UUID takes 16 bytes, so three UUIDs give 48 bytes with their values at offsets 0,
        // 16 and 32. System.arraycopy throws if a value holds fewer than 16 bytes.
        uuids = new byte[len * 16];
        int offset = 0;
        for (int i = 0; i < len; i++)
            {
            UUID uuid = aUuidSet[i];
            // Write the UUID value
            System.arraycopy(uuid.getValue(), 0, uuids, offset, 16);
            offset += 16;
            }
        return uuids;
        }

    /**
     * Verifies that the given attribute ID set is valid.
     * NOTE that this method restricts the maximum allowed number
     * of retrieved attribute IDs to the "bluetooth.sd.attr.retrievable.max" property. 
     *
     * @param aAttrSet - the attribute ID set given by a client
     * @exception IllegalArgumentException - if the Attributes list
     *            is invalid
     */
    private void checkAttributeIDSet(int[] aAttrSet)
        {
        // An empty attribute set is an illegal parameter.

        final int numAttrs = aAttrSet.length;

        // Example: with the property set to 10, a set of 11 IDs throws and a set of 10 passes; an
        // empty set always throws. A null set throws NullPointerException at the length access
        // above.
        if (numAttrs == 0 || numAttrs > sMaxRetrievableAttrIds)
            {
            throw new IllegalArgumentException("Num attributes");
            }

        for (int index = 0; index < numAttrs; index++)

            {
            int attrId = aAttrSet[index];
            // Each ID is checked for validity by ServiceRecordBase.checkAttrID before the
            // duplicate scan for that position.
            ServiceRecordBase.checkAttrID(attrId);
            // Check other attributes in the set
            // to see if they have the same ID
            for (int index2 = index + 1; index2 < numAttrs; index2++)
                {
                // For example, {5, 9, 5} fails when index 0 is compared with index 2.
                if (aAttrSet[index2] == attrId)
                    {
                    throw new IllegalArgumentException("Duplicates");
                    }
                }
            }
        }

    /**
     * Return an array of attribute ids containing the default attributes followed by
     * the attribute ids given in aAttrSet.
     *
     * Notice that the given attribute array is not modified; a new array is returned.
     *
     * @param aAttrSet the set of service attributes given during the call
     * @return the default attribute ids followed by aAttrSet, or only the defaults if aAttrSet is null
     */
    private static int[] addDefaultAttrSet(int[] aAttrSet)
        {
        // The defaults are IDs 0 to 4. The array is created on each call, so the returned list is
        // never shared between jobs.
        int[] defaultList =
            { 0, 1, 2, 3, 4 };
        // Null input returns the defaults alone.
        if (aAttrSet == null) return defaultList;
        
        final int numAttrs = aAttrSet.length;
        final int numDefaults = defaultList.length;
        // The length is the caller's count plus five; for example, three caller IDs give an
        // eight-element array with the caller's IDs at indexes 5 to 7.
        int[] newList = new int[numAttrs + numDefaults];

        // First copy the defaults listed above
        System.arraycopy(defaultList, 0, newList, 0, numDefaults);

        // and add the requested attributes to the end.
        System.arraycopy(aAttrSet, 0, newList, numDefaults, numAttrs);

        return newList;
        }

    /**
     * Worker that runs queued jobs one at a time. It reads and writes the outer class's static job
     * state and makes native calls through the agent it was given.
     */
    private static final class DiscovererThread extends Thread
        {
        private final                   DiscoveryAgent              iDiscoveryAgent;
        /**
         * The agent constructor passes itself for both fields. iOwner is used for native calls and
         * instance fields, and iDiscoveryAgent is attached to the service records that are
         * created.
         */
        private final                   DiscoveryAgent    iOwner;

        /**
         * Creates the worker thread for service discoverer operations.
         */
        private DiscovererThread(DiscoveryAgent aOwner, DiscoveryAgent aAgent)
                {
                iOwner = aOwner;
                iDiscoveryAgent = aAgent;
                }

        /**
         * The main loop for doing the service discoverer operations.
         * The thread stays alive until it is interrupted.
         */
        public void run()
            {
            // sDiscoveryThreadLock is held for the thread's whole life and released only inside
            // the job wait below. This is why the callers' busy checks and retrieveDevices block
            // while a job runs.
            synchronized (sDiscoveryThreadLock)
                {
                // Readiness signal for the constructor, which is waiting on sOperationLock.
                synchronized (sOperationLock)
                    {
                    // Tell the constructor that we are ready.
                    sOperationLock.notify();
                    }

                try
                    {
                    for (;;)
                        {
                        // Wait for something to do.
                        while (sCurrentJob == JOB_IDLE)
                            {
                            // The loop re-checks the job after each wake-up, so a wake-up with no
                            // job set just goes back to waiting.
                            sDiscoveryThreadLock.wait();
                            }
                        try
                            {
                            // JOB_LOOKING_UP_A_NAME has no branch. getFriendlyName keeps
                            // sDiscoveryThreadLock for as long as that job is set, so the worker
                            // never wakes into it.
                            if (sCurrentJob == JOB_DISCOVERING_DEVICES)
                                {
                                // A new device discovery operation has been activated.
                                doDeviceDiscovery();
                                }
                            else if (sCurrentJob == JOB_SELECTING_A_SERVICE)
                                {
                                // A new selectService operation has been activated.
                                doSelectService();
                                }
                            else if (sCurrentJob == JOB_SEARCHING_FOR_SERVICES)
                                {
                                // A new service discovery operation has been activated.
                                doServiceSearch();
                                }
                            else if (sCurrentJob == JOB_POPULATING_A_RECORD)
                                {
                                // A new populateRecord operation has been activated.
                                doPopulateRecord();
                                }
                            }
                        catch (RuntimeException rex)
                            {
                            // Avoid ending the thread because of unexpected errors. The job ends,
                            // and a selectService or populateRecord caller waiting for it is woken.
                            if (sCurrentJob == JOB_SELECTING_A_SERVICE || sCurrentJob == JOB_POPULATING_A_RECORD)
                                {
                                synchronized (sDiscoveryCompletedLock)
                                    {
                                    sCurrentJob = JOB_IDLE;
                                    sDiscoveryCompletedLock.notify();
                                    }
                                }
                            sCurrentJob = JOB_IDLE;
                            }
                        }
                    }
                catch (InterruptedException iex)
                    {
                    // The thread has been interrupted. End it's job.
                    }
                }
            }

        /**
         * This method is called from the run method when a deviceDiscovery operation is active.
         * It is responsible for doing the actual device discovery, if the discoverer has
         * not been cancelled after it was activated.
         */
        private void doDeviceDiscovery() throws InterruptedException
            {
            // The cache is cleared when the job starts, so retrieveDevices afterwards returns only
            // this inquiry's devices.
            sRecentDeviceList.removeAllElements();
            // Starts from the status left by startInquiry: KErrNone, or KErrCancel if
            // cancelInquiry ran first, in which case no native inquiry is issued and the listener
            // gets INQUIRY_TERMINATED.
            int status = sDiscoveryErrorCode;
            for (;;)
                {
                if (status == KErrNone)
                    {
                    // Setting the started flag and re-reading the status under sOperationLock
                    // means a cancel is either seen here or arrives after the start and goes
                    // through _cancelInquiry.
                    synchronized (sOperationLock)
                        {
                        // asynchronous processing goes here
                        sCurrentJobStarted = true;

                        // Double check that the operation was not cancelled before this
                        // operation waits until the job has finished.
                        status = sDiscoveryErrorCode;

                        if (status == KErrNone)
                            {
                            // _startInquiry is called on every pass, once for each result the loop
                            // receives.
                            status = iOwner._startInquiry(iOwner.iNativeDiscoveryAgentHandle, sDiscoveryAccessCode);
                            }

                        if (status == KErrNone)
                            {
                            sOperationLock.wait();
                            }
                        // After the wait the shared code decides the outcome: KErrNone means a
                        // device was delivered, and anything else means the inquiry has ended.
                        status = sDiscoveryErrorCode;
                        }

                    if (status == KErrNone)
                        {
                        // The buffered address and name are copied into a RemoteDevice and nulled
                        // before the listener runs.
                        RemoteDevice remoteDevice = new RemoteDevice(sDiscoveredAddress, sDiscoveredName);
                        sDiscoveredAddress = null; // global
                        sDiscoveredName = null;    // global
                        sRecentDeviceList.addElement(remoteDevice);
                        // Built from the class-of-device value delivered with the same callback as
                        // the address and name.
                        DeviceClass deviceClass = new DeviceClass(sDiscoveredClassOfDevice);

                        // Notify the DiscoveryListener about the found device.
                        iOwner.iDeviceDiscoveryListener.deviceDiscovered(remoteDevice, deviceClass);
                        }
                    else
                        {
                        break;
                        }
                    }
                else
                    {
                    break;
                    }
                }

            // Translate the platform error code into a status code defined in the DiscoveryListener.
            switch (status)
                {
                case KErrHostResNoMoreResults :
                    status = DiscoveryListener.INQUIRY_COMPLETED;
                    break;
                case KErrCancel:
                    status = DiscoveryListener.INQUIRY_TERMINATED;
                    break;
                default:
                    status = DiscoveryListener.INQUIRY_ERROR;
                    break;
                }

            // The device discovery job is no longer active.
            // Shift the service discoverer state back to idle.
            sCurrentJob = JOB_IDLE;
            sCurrentJobStarted = false;
            sCurrentJobCancelled = false;


            // There won't be any more device discoveries, so the discover listener 
            // is no longer needed.
            // It is let go before it is called, so the listener may start the next inquiry.
            DiscoveryListener listener = iOwner.iDeviceDiscoveryListener;
            iOwner.iDeviceDiscoveryListener = null;
            listener.inquiryCompleted(status);
            }

        /**
         * This method is called from the run method when a selectService
         * operation is active. It is responsible for doing the actual device 
         * discovery, and after that for making service searches.
         */
        private void doSelectService() throws InterruptedException
            {
            // The device cache is also reset for selection, so retrieveDevices afterwards reflects
            // this inquiry.
            sRecentDeviceList.removeAllElements();

            // Start by doing device discovery
            while (sDiscoveryErrorCode == KErrNone)
                {
                // Device phase: same one-result-per-wait pattern as doDeviceDiscovery, but devices
                // are only cached and no listener is called.
                synchronized (sOperationLock)
                    {
                    // A start failure stays in sDiscoveryErrorCode and ends the loop without
                    // waiting.
                    sDiscoveryErrorCode = iOwner._startInquiry(iOwner.iNativeDiscoveryAgentHandle, sDiscoveryAccessCode);

                    if (sDiscoveryErrorCode == KErrNone)
                        {
                        sOperationLock.wait();
                        }
                    }
                // Still KErrNone after the wait means deviceDiscoveredCallback delivered a device.
                if (sDiscoveryErrorCode == KErrNone)
                    {
                    RemoteDevice remoteDevice = new RemoteDevice(sDiscoveredAddress, sDiscoveredName);
                    sDiscoveredAddress = null;  // global heap
                    sDiscoveredName = null;     // global heap
                    sRecentDeviceList.addElement(remoteDevice);
                    }
                }
            // Check the reason for discovery operation to end.
            // The KErrCancel case is ignored because we do not care about
            // correct discovery results.
            if (sDiscoveryErrorCode == KErrHostResNoMoreResults)
                {
                // Reset so the per-device searches start from success.
                sDiscoveryErrorCode = KErrNone;

                // Device discovery is complete. Next start the service search operation
                // for each device one by one.
                int[] attrIds = new int[2];
                // Only the two attribute lists that are later searched for the UUID are requested.
                attrIds[0] = SERVICE_CLASS_ID_LIST_ATTRIBUTE_ID;
                attrIds[1] = PROTOCOL_DESCRIPTOR_LIST_ATTRIBUTE_ID;

                UUID[] uuids = new UUID[1];
                uuids[0] = iOwner.iSelectServiceUUID;

                // The single UUID is converted once and reused for every device's search.
                byte[] uuidBytes = uuidArrayToByteArray(uuids);

                long address = 0;
                RemoteDevice remoteDevice = null;

                // The whole search and selection phase runs under sOperationLock, which is
                // released only inside the waits so callbacks can deliver records, completion and
                // the user's choice.
                synchronized (sOperationLock)
                    {
                    Enumeration enumerator = sRecentDeviceList.elements();

                    // Stops moving on to further devices as soon as a selection has arrived.
                    while (enumerator.hasMoreElements() && sSelectedAddress == null)
                        {
                        remoteDevice = (RemoteDevice)enumerator.nextElement();
                        address = Long.parseLong(remoteDevice.getBluetoothAddress(), HEX);

                        // The last argument is true for these searches; doServiceSearch passes
                        // false.
                        sDiscoveryErrorCode = iOwner._searchServices(address, iOwner.iNativeDiscoveryAgentHandle, attrIds,
                                uuidBytes, true);

                        if (sDiscoveryErrorCode == KErrNone)
                            {
                            // One wait per device. The wake-up is either a record (the code stays
                            // KErrNone), completion of that device's search (another code), or the
                            // user's selection (the address becomes non-null).
                            sOperationLock.wait();

                            if (sSelectedAddress != null)
                                {
                                // A device has already been selected; cancel the ongoing
                                // service search.
                                iOwner._cancelServiceSearch(iOwner.iNativeDiscoveryAgentHandle, 0, false);
                                }
                            }
                        // The record is examined only when the wake-up delivered one and no
                        // selection is pending.
                        if (sDiscoveryErrorCode == KErrNone && sSelectedAddress == null)
                            {
                            RemoteServiceRecord serviceRecord = new RemoteServiceRecord(sRecordHandle, remoteDevice, iDiscoveryAgent);

                            boolean match = false; 

                            // A record matches if either attribute is a DATSEQ that contains the
                            // requested UUID. Missing attributes, or attributes of another type,
                            // do not match.
                            DataElement sid = serviceRecord.getAttributeValue(SERVICE_CLASS_ID_LIST_ATTRIBUTE_ID);
                            DataElement pdl = serviceRecord.getAttributeValue(PROTOCOL_DESCRIPTOR_LIST_ATTRIBUTE_ID);

                            // Check whether either attribute list contains the requested UUID.
                            match = (sid!=null && sid.getDataType() == DataElement.DATSEQ && 
                                sid.findUUID(iOwner.iSelectServiceUUID)) ||
                                (pdl!=null && pdl.getDataType() == DataElement.DATSEQ && 
                                pdl.findUUID(iOwner.iSelectServiceUUID));

                            if (match)
                                {
                                // Check whether we can open the connection using security reg and master slave details
                                String connURL = serviceRecord.getConnectionURL(iOwner.iSelectServiceSecurity, iOwner.iSelectServiceMaster);

                                // Only records that yield a URL for the requested security and
                                // master settings are offered in the dialog.
                                if (connURL != null)
                                    {
                                    // The service record is OK. Now add the device to the native
                                    // selection dialog.
                                    String remoteAddr = remoteDevice.getBluetoothAddress();
                                    long remoteAddressNum = Long.parseLong(remoteAddr, HEX);
                                    String name = null;

                                    try
                                        {
                                        // If the name lookup fails, name stays null and the device
                                        // is still added.
                                        name = remoteDevice.getFriendlyName(false);
                                        }
                                    catch (IOException ioex)
                                        {
                                        // the name remains null
                                        }

                                    // The result of adding to the dialog overwrites
                                    // sDiscoveryErrorCode. The record is kept for later lookup by
                                    // address only when it is KErrNone.
                                    sDiscoveryErrorCode = iOwner._addDeviceToDialog(iOwner.iNativeDiscoveryAgentHandle, remoteAddressNum, name);

                                    if (sDiscoveryErrorCode == KErrNone)
                                        {
                                        // Everything went fine.
                                        // Add the service record to the service record array.
                                        iOwner.iSelectServiceServiceRecords.addElement(serviceRecord);
                                        }
                                    }
                                }
                            }
                        // Get the next remote device and start
                        // service search again.
                        }
                    // Final wait for the user's choice. It is entered only if at least one device
                    // was offered and no choice has arrived; with no offers there is no wait and
                    // the URL stays null.
                    if (sSelectedAddress == null && !iOwner.iSelectServiceServiceRecords.isEmpty())
                        {
                        // There are service records and one of them is probably selected. 
                        // Wait for the notification.
                        sOperationLock.wait();
                        }

                    // Null or the all-zero address means the dialog was dismissed, and no URL is
                    // built.
                    if (sSelectedAddress != null && !sSelectedAddress.equals("000000000000"))
                        {
                        // Something is actually selected.
                        // Find the stored service record of the selected device
                        // and build its connection string.
                        boolean urlFound = false;
                        Enumeration serRecs = iOwner.iSelectServiceServiceRecords.elements(); 

                        while (serRecs.hasMoreElements() && !urlFound)
                            {
                            ServiceRecord rec = (ServiceRecord)serRecs.nextElement();
                            RemoteDevice rdev = rec.getHostDevice();

                            String devAddr = rdev.getBluetoothAddress();

                            // The first stored record whose host address equals the selected
                            // address supplies the URL; if none matches, the URL stays null.
                            if (devAddr.equals(sSelectedAddress))
                                {
                                iOwner.iSelectServiceConnectionURL = rec.getConnectionURL(iOwner.iSelectServiceSecurity, iOwner.iSelectServiceMaster);
                                urlFound = true;
                                }
                            }
                        }
                    // Device discovery and the service search for each found device was
                    // completed. Reset sCurrentJob
                    // before exiting the sOperationLock.
                    sCurrentJob = JOB_IDLE;
                    }
                } // end if KErrHostResNoMoreResults

            // Reached whether or not the inquiry ended with KErrHostResNoMoreResults, so the
            // selectService caller blocked on this lock is woken in both cases.
            synchronized (sDiscoveryCompletedLock)
                {
                // The selectService job has completed. Tell this to the selectService
                // caller thread.
                sCurrentJob = JOB_IDLE;
                sDiscoveryCompletedLock.notify();
                }
            }

        /**
         * This method is called from the run method when a service search operation is active.
         * It is responsible for doing the actual service search.
         */
        private void doServiceSearch() throws InterruptedException
            {
            // Records whether any record was delivered, which separates SERVICE_SEARCH_COMPLETED
            // from SERVICE_SEARCH_NO_RECORDS at the end.
            boolean isServiceDiscovered = false;

            // KErrCancel here means cancelServiceSearch ran before the native search was issued.
            int status = sDiscoveryErrorCode;


            for (;;)
                {
                if (status == KErrNone)
                {

                    // Same pattern as doDeviceDiscovery: the started flag and the status re-read
                    // are done under sOperationLock, so a cancel is either seen here or goes
                    // through _cancelServiceSearch.
                    synchronized (sOperationLock)
                        {

                        // Double check that the operation was not cancelled before this point.
                        sCurrentJobStarted = true;
                        status = sDiscoveryErrorCode;

                        if (status == KErrNone)
                            {

                            // The UUID bytes are rebuilt and _searchServices is called again on
                            // every pass, and each pass waits for one callback.
                            byte[] uuidBytes = uuidArrayToByteArray(sUuidSet);

                            long address = Long.parseLong(sSelectedDevice.getBluetoothAddress(), HEX);

                            status = iOwner._searchServices(address, iOwner.iNativeDiscoveryAgentHandle, sAttributeSet, uuidBytes, false);
                            }

                        if (status == KErrNone)
                            {
                            sOperationLock.wait();
                            }
                        // After the wait, KErrNone means serviceDiscoveredCallback delivered a
                        // record handle; any other value is the completion or cancellation code.
                        status = sDiscoveryErrorCode;
                        }

                    if (status == KErrNone)
                        {
                        // The service record that is provided by the sRecordHandle static variable
                        // will be made available via the serviceSearchListener.
                        RemoteServiceRecord serviceRecord = new RemoteServiceRecord(sRecordHandle,
                                                                                    sSelectedDevice, 
                                                                                    iDiscoveryAgent);
                        // Each record is delivered to the listener in its own one-element array.
                        ServiceRecord[] serviceRec = new ServiceRecord[1];
                        serviceRec[0] = serviceRecord;
                        // status is KErrNone at this point, so servicesDiscovered receives 0, the
                        // same transaction ID searchServices returned.
                        isServiceDiscovered = true;
                        // Notify the service discovery listener
                        iOwner.iServiceSearchListener.servicesDiscovered(status, serviceRec);
                        }
                    else
                        {
                        // The service discovery has been ended.
                        break;
                        }
                }
                else
                    {
                    // The service discovery has been ended.
                    break;
                    }

                }

            // Translate the platform error code into a status code defined in the DiscoveryListener.
            switch (status)
                {
                case KHCIPageTimedOut:
                    status = DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE;
                    break;
                case KErrHostResNoMoreResults:
                    // Example: completion after two delivered records gives
                    // SERVICE_SEARCH_COMPLETED, and completion with none gives
                    // SERVICE_SEARCH_NO_RECORDS, the same as KErrNotFound.
                    if (isServiceDiscovered)
                        {
                        status = DiscoveryListener.SERVICE_SEARCH_COMPLETED;
                        }
                    else
                        {
                        status = DiscoveryListener.SERVICE_SEARCH_NO_RECORDS;
                        }
                    break;
                case KErrCancel:
                    status = DiscoveryListener.SERVICE_SEARCH_TERMINATED;
                    break;
                case KErrNotFound:
                    status = DiscoveryListener.SERVICE_SEARCH_NO_RECORDS;
                    break;
                default:
                    status = DiscoveryListener.SERVICE_SEARCH_ERROR;
                    break;
                }

            // The service search operation is completed.
            sCurrentJob = JOB_IDLE;
            // The flags are reset together with the job before the listener is called.
            sCurrentJobStarted = false;
            sCurrentJobCancelled = false;
            // The reported transaction ID is always 0, matching the value searchServices returned.
            // It is let go before it is called, so the listener may start the next search.
            DiscoveryListener listener = iOwner.iServiceSearchListener;
            iOwner.iServiceSearchListener = null;
            listener.serviceSearchCompleted(0, status);
            }


        /**
         * This method is called from the run method when a record population operation is active.
         * It is responsible for doing the actual get attributes.
         */
        private void doPopulateRecord() throws InterruptedException
            {
            // sSelectedAddress holds the host device address stored by populateRecord, parsed here
            // as hex for the native call.
            synchronized (sOperationLock)
                {
                sDiscoveryErrorCode = iOwner._populateRecord(iOwner.iNativeDiscoveryAgentHandle,
                        Long.parseLong(sSelectedAddress, HEX), sRecordHandle, sAttributeSet);

                // Only a KErrNone start waits for populateRecordCompletedCallback; any other start
                // code is passed back to the caller unchanged.
                if (sDiscoveryErrorCode == KErrNone)
                    {
                    // Wait for the populateRecordCompletedCallback.
                    sOperationLock.wait();
                    }

                // At this point sDiscoveryErrorCode holds the result, which is
                // returned to the calling thread.

                synchronized (sDiscoveryCompletedLock)
                    {
                    // Indicate that the value of sDiscoveryErrorCode variable 
                    // variable is valid.
                    sCurrentJob = JOB_IDLE;
                    sDiscoveryCompletedLock.notify();
                    }
                }
            }
        }

    }
