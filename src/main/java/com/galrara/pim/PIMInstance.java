package com.galrara.pim;

import com.galrara.midp.runtime.Security;
import com.galrara.util.Array;
import com.galrara.util.NativeError;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

public final class PIMInstance extends PIM {
    /**
     * Command values that listPIMLists and supportedSerialFormats pass to _getStringArray.
     */
    private static final int EListPimLists = 1;
    private static final int ESupportedSerialFormats = 2;
    private static final String READ_PERMISSION = "read";
    /**
     * Input is compared after uppercasing, so both markers must stay uppercase.
     */
    private static final String VCAL_END = "END:VCALENDAR";
    /**
     * The leading CRLF means a vCard end only matches when END:VCARD starts a line; the vCalendar
     * marker has no such requirement.
     */
    private static final String VCARD_END = "\r\nEND:VCARD";
    private static final String WRITE_PERMISSION = "write";

    /**
     * The contact, event and to-do kinds, as mapped in ensureValidSecurityPermission and
     * openPIMList.
     */
    private void ensureValidPIMListType(int aPimListType) {
        if (aPimListType != CONTACT_LIST && aPimListType != TODO_LIST && aPimListType != EVENT_LIST) {
            throw new IllegalArgumentException("This type of list is not valid1: " + aPimListType);
        }
    }

    /**
     * openPIMList treats READ_ONLY and READ_WRITE as needing read permission and WRITE_ONLY and
     * READ_WRITE as needing write permission.
     */
    private void ensureValidMode(int aMode) {
        if (aMode != READ_WRITE && aMode != READ_ONLY && aMode != WRITE_ONLY) {
            throw new IllegalArgumentException("This mode is not valid: " + aMode);
        }
    }

    private void ensureValidSecurityPermission(int aPimListType, String aMode) {
        String list;
        switch (aPimListType) {
            case CONTACT_LIST:
                list = "ContactList.";
                break;
            case EVENT_LIST:
                list = "EventList.";
                break;
            case TODO_LIST:
                list = "ToDoList.";
                break;
            default:
                throw new IllegalArgumentException("This type of list is not valid2: " + aPimListType);
        }
        // For example, EVENT_LIST with "write" yields "javax.microedition.pim.EventList.write".
        String requestedPermission = "javax.microedition.pim." + list + aMode;
        Security.ensurePermission(requestedPermission, requestedPermission, null);
    }

    private void ensureSupportedEncoding(String aEnc) throws UnsupportedEncodingException {
        // Null is accepted, as is exactly "UTF-8"; the comparison is case sensitive, so "utf-8"
        // throws.
        if (aEnc != null && !aEnc.equals("UTF-8")) {
            throw new UnsupportedEncodingException(aEnc + " is not a valid encoding");
        }
    }

    String getLabel(int aPimListType, int aRetrieveType, int aRetrieveId, int aRetrieveSubId) {
        // Native methods report their error code through this one-element out-parameter, which is
        // checked before the result is used.
        int[] errorReturn = {0};
        String label = _getLabel(PIMPluginManager.getPluginHandle(), aPimListType, aRetrieveType, aRetrieveId, aRetrieveSubId, errorReturn);
        NativeError.check(errorReturn[0]);
        return label;
    }

    /**
     * Pairs the buffered versit bytes with the list type inferred from their end marker:
     * CONTACT_LIST for a vCard, EVENT_LIST for a vCalendar.
     */
    final class VersitData {
        private final ByteArrayOutputStream iVersitData;
        private final int iPimListType;

        public VersitData(ByteArrayOutputStream aVersitData, int aPimListType) {
            this.iVersitData = aVersitData;
            this.iPimListType = aPimListType;
        }

        int type() {
            return this.iPimListType;
        }

        ByteArrayOutputStream data() {
            return this.iVersitData;
        }
    }

    private boolean isValidFormat(String aDataFormat, int aPimListType) {
        // Validity depends on the formats the native plugin reports for that list type, not on a
        // fixed list.
        return Array.containsString(supportedSerialFormats(aPimListType), aDataFormat);
    }

    public String[] listPIMLists(int aPimListType) {
        return listPIMLists(aPimListType, true);
    }

    /**
     * With aCheckSecurity false, callers skip both the permission request and the supported-mode
     * check; only the internal open and serialization paths pass false.
     */
    private String[] listPIMLists(int aPimListType, boolean aCheckSecurity) {
        ensureValidPIMListType(aPimListType);
        if (aCheckSecurity) {
            ensureValidSecurityPermission(aPimListType, READ_PERMISSION);
            int[] errorReturn1 = {0};
            int[] supportedModes = _getSupportedModes(PIMPluginManager.getPluginHandle(), errorReturn1);
            NativeError.check(errorReturn1[0]);
            // Read access needs the plugin to support READ_WRITE or READ_ONLY; otherwise a
            // SecurityException is thrown even after the permission itself was granted.
            if (!Array.containsInt(supportedModes, READ_WRITE) && !Array.containsInt(supportedModes, READ_ONLY)) {
                throw new SecurityException("Must have read permission");
            }
            NativeError.check(errorReturn1[0]);
        }
        int[] errorReturn2 = {0};
        // EListPimLists asks the plugin for the names of the lists of this type.
        String[] pimLists = _getStringArray(PIMPluginManager.getPluginHandle(), EListPimLists, aPimListType, errorReturn2);
        NativeError.check(errorReturn2[0]);
        return pimLists;
    }

    public PIMList openPIMList(int aPimListType, int aMode) throws PIMException {
        return openPIMList(aPimListType, aMode, true);
    }

    private PIMList openPIMList(int aPimListType, int aMode, boolean aCheckSecurity) throws PIMException {
        String[] pimLists = listPIMLists(aPimListType, false);
        // The default list is the first name the plugin reports; an empty array makes this index
        // throw ArrayIndexOutOfBoundsException.
        return openPIMList(aPimListType, aMode, pimLists[0], aCheckSecurity);
    }

    public PIMList openPIMList(int aPimListType, int aMode, String aName) throws PIMException {
        return openPIMList(aPimListType, aMode, aName, true);
    }

    private PIMList openPIMList(int aPimListType, int aMode, String aName, boolean aCheckSecurity) throws PIMException {
        if (aName == null) {
            throw new NullPointerException("Can't open a PIMList with a null name");
        }
        PIMListImpl pimList = null;
        // The checks run in a fixed order: null name, then name existence (PIMException), then
        // mode value (IllegalArgumentException), then the security checks. An unknown name is
        // therefore reported before an invalid mode.
        String[] pimLists = listPIMLists(aPimListType, false);
        if (!Array.containsString(pimLists, aName)) {
            throw new PIMException("This is not a valid PIMList: " + aName);
        }
        ensureValidMode(aMode);
        if (aCheckSecurity) {
            int[] errorReturn = {0};
            int[] supportedModes = _getSupportedModes(PIMPluginManager.getPluginHandle(), errorReturn);
            NativeError.check(errorReturn[0]);
            // A supported READ_WRITE covers any request; otherwise the exact mode must be listed.
            // For example, if the plugin reports {READ_ONLY} and WRITE_ONLY is requested, a
            // SecurityException is thrown.
            if (!Array.containsInt(supportedModes, READ_WRITE) && !Array.containsInt(supportedModes, aMode)) {
                throw new SecurityException("Mode is not allowed: " + aMode);
            }
            // READ_WRITE requests both permissions, read first, so a read refusal is raised before
            // write is asked for.
            if (aMode == READ_ONLY || aMode == READ_WRITE) {
                ensureValidSecurityPermission(aPimListType, READ_PERMISSION);
            }
            if (aMode == WRITE_ONLY || aMode == READ_WRITE) {
                ensureValidSecurityPermission(aPimListType, WRITE_PERMISSION);
            }
        }
        switch (aPimListType) {
            case CONTACT_LIST:
                pimList = new ContactListImpl(aMode, aName);
                break;
            case EVENT_LIST:
                pimList = new EventListImpl(aMode, aName);
                break;
            case TODO_LIST:
                pimList = new ToDoListImpl(aMode, aName);
                break;
            default:
                throw new IllegalArgumentException("This type of list is not valid3: " + aPimListType);
        }
        return pimList;
    }

    public String[] supportedSerialFormats(int aPimListType) {
        ensureValidPIMListType(aPimListType);
        int[] errorReturn = {0};
        // ESupportedSerialFormats asks the plugin for the serial format names of this list type.
        String[] serialFormats = _getStringArray(PIMPluginManager.getPluginHandle(), ESupportedSerialFormats, aPimListType, errorReturn);
        NativeError.check(errorReturn[0]);
        return serialFormats;
    }

    public PIMItem[] fromSerialFormat(InputStream aIs, String aEnc) throws PIMException, UnsupportedEncodingException {
        if (aIs == null) {
            throw new NullPointerException("InputStream is null");
        }
        ensureSupportedEncoding(aEnc);
        VersitData versitData = null;
        PIMItem[] pimItemArray = null;
        PIMListImpl pimListImpl = null;
        ToDoList todoList = null;
        try {
            // Only the first versit object is consumed, and anything after its end marker stays
            // unread in the stream.
            versitData = getVersitData(aIs);
            ByteArrayOutputStream dataStream = versitData.data();
            // The default list of the detected type is opened READ_WRITE without security checks
            // and serves only as a staging area for conversion.
            pimListImpl = (PIMListImpl) openPIMList(versitData.type(), READ_WRITE, false);
            PIMItemTransfer transfer = pimListImpl.getPIMItemTransfer();
            transfer.writeVersitData(dataStream.toByteArray());
            // IMPORT_VERSIT_DATA makes the native side parse the bytes just written, and a nonzero
            // result aborts the import.
            int error = pimListImpl.pimListCommandIntReturnError(PIMListImpl.IMPORT_VERSIT_DATA);
            if (error != 0) {
                throw new PIMException("Can't import data. error=" + error);
            }
            Vector pimItems = new Vector();
            while (true) {
                // GET_NEXT_IMPORTED_ITEM returns the type of the next parsed item, or -1 when no
                // items remain.
                int pimItemType = pimListImpl.pimListCommandInt(PIMListImpl.GET_NEXT_IMPORTED_ITEM);
                if (pimItemType == -1) {
                    break;
                }
                PIMItem item = null;
                // To-do items are created through a separate to-do list, opened on the first one
                // and reused, then filled in place. Other types are built by the transfer
                // directly.
                if (pimItemType == TODO_LIST) {
                    if (todoList == null) {
                        todoList = (ToDoList) openPIMList(TODO_LIST, READ_WRITE, false);
                    }
                    item = todoList.createToDo();
                    transfer.readPIMItem(item);
                } else {
                    item = transfer.readPIMItem(pimItemType);
                }
                pimItems.addElement(item);
            }
            int numPimItems = pimItems.size();
            pimItemArray = new PIMItem[numPimItems];
            for (int i = 0; i < numPimItems; i++) {
                PIMItemImpl itemImpl = (PIMItemImpl) pimItems.elementAt(i);
                // Detaching each item means the returned items belong to no list once the staging
                // lists are closed in the finally block.
                itemImpl.removeFromList(null);
                pimItemArray[i] = itemImpl;
            }
        } catch (EOFException e) {
            cleanVersitData(versitData);
            throw new PIMException("EOFException " + e);
        } catch (IOException e) {
            cleanVersitData(versitData);
            throw new PIMException("IOException " + e);
        } finally {
            // Both lists are closed on every exit path, including a PIMException from
            // IMPORT_VERSIT_DATA and runtime exceptions.
            if (pimListImpl != null) {
                pimListImpl.close();
            }
            if (todoList != null) {
                todoList.close();
            }
        }
        cleanVersitData(versitData);
        return pimItemArray;
    }

    private void cleanVersitData(VersitData aVersitData) throws PIMException {
        if (aVersitData != null) {
            try {
                // Closing a ByteArrayOutputStream does nothing in standard Java, and any
                // IOException is wrapped as PIMException.
                aVersitData.data().close();
            } catch (IOException e) {
                throw new PIMException("IOException " + e);
            }
        }
    }

    // Reads the stream up to the end of the first vCard or vCalendar object.
    private VersitData getVersitData(InputStream aIs) throws IOException, EOFException {
        ByteArrayOutputStream versitData = new ByteArrayOutputStream();
        // Two independent matchers scan the same bytes. Each index advances when the uppercased
        // byte equals the next marker character and otherwise starts again at that byte. For example, input
        // ending in "\r\nend:vcard" completes VCARD_END at the final 'd', and CONTACT_LIST is
        // returned at once.
        int positionInVCardSearch = 0;
        int positionInVCalSearch = 0;
        while (true) {
            int ch = aIs.read();
            if (ch == -1) {
                break;
            }
            // Each byte is buffered before matching, so the returned data includes the end marker
            // itself.
            versitData.write(ch);
            if (Character.toUpperCase((char) ch) == VCARD_END.charAt(positionInVCardSearch)) {
                if (positionInVCardSearch == VCARD_END.length() - 1) {
                    return new VersitData(versitData, CONTACT_LIST);
                }
                positionInVCardSearch++;
            } else {
                // The byte that breaks a partial match may start a new one.
                positionInVCardSearch = Character.toUpperCase((char) ch) == VCARD_END.charAt(0) ? 1 : 0;
            }
            if (Character.toUpperCase((char) ch) == VCAL_END.charAt(positionInVCalSearch)) {
                if (positionInVCalSearch == VCAL_END.length() - 1) {
                    return new VersitData(versitData, EVENT_LIST);
                }
                positionInVCalSearch++;
            } else {
                // The byte that breaks a partial match may start a new one.
                positionInVCalSearch = Character.toUpperCase((char) ch) == VCAL_END.charAt(0) ? 1 : 0;
            }
        }
        // If the stream ends before either marker, the buffer is discarded and EOFException is
        // raised; fromSerialFormat turns it into a PIMException.
        versitData.close();
        throw new EOFException("End of stream reached");
    }

    public void toSerialFormat(PIMItem aItem, OutputStream aOs, String aEnc, String aDataFormat) throws PIMException, UnsupportedEncodingException {
        // A null item, stream or format gives NullPointerException. A format not reported for the
        // item's list type gives IllegalArgumentException. The encoding is checked only after both
        // of these. The cast means items from other PIM implementations fail with
        // ClassCastException.
        if (aItem != null && aOs != null && aDataFormat != null) {
            if (isValidFormat(aDataFormat, ((PIMItemImpl) aItem).type())) {
                ensureSupportedEncoding(aEnc);
                PIMListImpl pimList = null;
                PIMItem pimItem = null;
                try {
                    // Each branch imports a copy into the default list of that type, serializes
                    // it, then removes it and closes the list, leaving the store as before on
                    // success. An item that implements none of the three interfaces produces no
                    // output and no error.
                    if (aItem instanceof Contact) {
                        ContactList contactList = (ContactList) openPIMList(CONTACT_LIST, READ_WRITE, false);
                        pimList = (PIMListImpl) contactList;
                        Contact contact = contactList.importContact((Contact) aItem);
                        pimItem = contact;
                        toSerialFormatCommon(contactList, contact, aOs);
                        contactList.removeContact(contact);
                        contactList.close();
                    } else if (aItem instanceof Event) {
                        EventList eventList = (EventList) openPIMList(EVENT_LIST, READ_WRITE, false);
                        pimList = (PIMListImpl) eventList;
                        Event event = eventList.importEvent((Event) aItem);
                        pimItem = event;
                        toSerialFormatCommon(eventList, event, aOs);
                        eventList.removeEvent(event);
                        eventList.close();
                    } else if (aItem instanceof ToDo) {
                        ToDoList todoList = (ToDoList) openPIMList(TODO_LIST, READ_WRITE, false);
                        pimList = (PIMListImpl) todoList;
                        ToDo todo = todoList.importToDo((ToDo) aItem);
                        pimItem = todo;
                        toSerialFormatCommon(todoList, todo, aOs);
                        todoList.removeToDo(todo);
                        todoList.close();
                    }
                } catch (PIMException | RuntimeException e) {
                    // A PIMException or an unchecked failure triggers this cleanup: the imported
                    // copy is removed if the import got that far, and the list is closed before
                    // the exception is rethrown.
                    if (pimList != null) {
                        if (pimItem != null) {
                            pimList.removePIMItem(pimItem);
                        }
                        pimList.close();
                    }
                    throw e;
                }
            } else {
                throw new IllegalArgumentException("Invalid data format");
            }
        } else {
            throw new NullPointerException("Can't pass null values into toSerialFormat");
        }
    }

    private void toSerialFormatCommon(PIMList aList, PIMItem aItem, OutputStream aOs) throws PIMException {
        // The item is committed before EXPORT_VERSIT_DATA is sent with its native uid. The
        // transfer then copies the produced bytes to the stream.
        aItem.commit();
        PIMListImpl pimListImpl = (PIMListImpl) aList;
        NativeError.check(pimListImpl.pimListCommandInt2(PIMListImpl.EXPORT_VERSIT_DATA, ((PIMItemImpl) aItem).getNativeUid()));
        pimListImpl.getPIMItemTransfer().toOutputStream(aOs);
    }

    /**
     * Each native method takes the plugin handle and writes its error code into aErrorReturn[0].
     */
    private native String _getLabel(int aPluginHandle, int aPimListType, int aRetrieveType, int aRetrieveId, int aRetrieveSubId, int[] aErrorReturn);

    private native int[] _getSupportedModes(int aPluginHandle, int[] aErrorReturn);

    private native String[] _getStringArray(int aPluginHandle, int aCommand, int aPimListType, int[] aErrorReturn);
}
