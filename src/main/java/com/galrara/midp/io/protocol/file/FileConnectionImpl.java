/*
 * Exposes a file or directory, named by a file URI, through the FileConnection API, with most work
 * done by native methods bound to iNativePeerHandle. setUri turns an unescaped URI into the native
 * path and into the cached name, path, escaped URL and unescaped URL fields. It runs at
 * construction, after a rename, and when setFileConnection moves to another entry. Property
 * getters and setters first call checkGeneralAccess, which checks the open state, the access bits
 * granted by FileURLHandler and the connection mode; stream openers call checkOpenStreamAccess
 * instead. At most one raw input and one raw output stream is live at a time, guarded by the close
 * lock, which closeStreams also takes before delete and rename.
 */
package com.galrara.midp.io.protocol.file;

import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.StreamConnectionEndPoint;
import com.galrara.gcf.URI;
import com.galrara.midp.runtime.FileURLHandler;
import com.galrara.midp.runtime.Security;
import com.galrara.util.NativeError;
import com.galrara.util.ObjectArrayEnumerator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;

/**
 * Implements file connection management for the file scheme.
 */
final class FileConnectionImpl extends StreamConnectionEndPoint implements FileConnection {

    /** File system attribute. */
    private static final int TOTAL_SIZE = 1;

    /** File attribute. */
    private static final int AVAILABLE_SIZE = 2;

    /** File attribute. */
    private static final int USED_SIZE = 3;

    /** File attribute. */
    private static final int FILE_SIZE = 4;

    /** File attribute. */
    private static final int LAST_MODIFIED = 5;

    /** File attribute. */
    private static final int READABLE = 6;

    /** File attribute. */
    private static final int WRITABLE = 7;

    /** File attribute. */
    private static final int HIDDEN = 8;

    /** File attribute. */
    private static final int DIRECTORY = 9;

    /** File attribute. */
    private static final int EXISTS = 10;

    /** File action. */
    private static final int CREATE = 11;

    /** File action. */
    private static final int MKDIR = 12;

    /** File action. */
    private static final int DELETE = 13;

    /** FileConnection.setFileConnection and rename failure message. */
    private static final String PATH_INCLUDED_ERROR = "Path specification included";

    /** FileConnection.setFileConnection failure message. */
    private static final String INVALID_CHAR_ERROR = "Invalid character included";

    /** FileConnection.setFileConnection and list failure message. */
    private static final String NOT_A_DIRECTORY_ERROR = "Not a directory";

    /** FileConnection.list failure message. */
    private static final String INVALID_FILTER_ERROR = "Invalid filter string";

    /** The initial size of a mode message StringBuffer. */
    private static final int MODE_MSG_LENGTH = 32;

    /** The path separator in a URI. */
    private static final String SEPARATOR = "/";

    /** The UTF-8 encoding. */
    private static final String UTF_8 = "UTF-8";

    /**
     * Characters which may not appear as such in a URI but
     * must be escaped.
     */
    private static final String EXCLUDED_CHARS = "<>#%\"{}|\\^[]`";

    /** 0-9, A-F in upper and lower case, used by escape and unescape. */
    private static final String HEX_CHARS = "0123456789ABCDEF"  +
                                            "0123456789abcdef";

    /** HEX_CHARS is 16 wide. */
    private static final int HEX_SHIFT = 4;

    /** HEX_CHARS is 16 wide. */
    private static final int HEX_MASK = 0xF;

    /**
     * Characters not allowed in file names and list filters.
     */
    private static final String INVALID_FILTER_CHARS = "<>:\"/|\\";

    /**
     * Returned by list for a root whose Security directory list is null, so the listing is empty
     * instead of falling back to the native list.
     */
    private static final String[] EMPTY_ROOT_LIST = {};

    /**
     * The currently opened file specified in escaped form with a
     * trailing slash for dirs.
     */
    private String iEscapedUri;

    /**
     * The currently opened file specified in unicode form with a
     * trailing slash for dirs.
     */
    private String iUnescapedUri;

    /** The uri's file name with a trailing slash for dirs. */
    private String iName;

    /** The uri's directory or if this is a dir this file name. */
    private String iPath;

    /** Security access to the active file from the root path. */
    private int iSecurityAccess;

    /** Whether the URI refers to a root directory. */
    private boolean iIsRootUri;

    /**
     * Drive index copied from FileURLHandler in setUri; rename maps its new path through it, and
     * list consults the Security root listing only when it is zero or more.
     */
    private int iDriveID;

    /**
     * This class can only be instantiated by the session.
     *
     * @param aSession this connection's parent session
     * @param aEscapedUri the URI which identifies the file to be opened or created
     * @param aMode the file access mode
     * @throws IOException re-thrown from the parent
     */
    FileConnectionImpl(ConnectionSession aSession, URI aEscapedUri, int aMode)
            throws IOException {
        // setUri passes iNativePeerHandle to native calls, so it runs only after the superclass
        // constructor; the URI is unescaped first because setUri works on the unicode form.
        super(aSession, aEscapedUri, aMode);
        setUri(unescape(aEscapedUri.toString()));
    }

    /**
     * Sets the URI data to point to a new file.
     *
     * @param aUnescapedUri the new unescaped URI
     */
    private void setUri(String aUnescapedUri) {
        // FileURLHandler parses the unescaped URL into the native path, the root position, the
        // access bits and the drive index used below.
        FileURLHandler urlHandler = new FileURLHandler(aUnescapedUri);
        String nativePath = urlHandler.iNativePath;
        String url = urlHandler.iURL;
        // The peer is pointed at the path before any property query, because the EXISTS and
        // DIRECTORY checks below ask the peer about this path.
        NativeError.check(_setNativePath(iNativePeerHandle, nativePath));

        int nameStart = url.lastIndexOf('/') + 1;
        // The URL's own directory request decides by default, and is replaced by the on-disk state
        // when listing access is held and the entry exists.
        boolean needsMarker = urlHandler.iDirectoryRequested;
        // 4 is the file listing access
        if ((urlHandler.iAccessMode & 4) != 0 &&
                _hasProperty(iNativePeerHandle, EXISTS)) {
            needsMarker = _hasProperty(iNativePeerHandle, DIRECTORY);
        }

        if (needsMarker) {
            // Ensure a trailing '/' for directories which don't have one.
            url = url.concat(SEPARATOR);
            // 'nativePath.length() != 0' means that it is not one of the
            // root directories
            if (nativePath.length() != 0)   {
              // The native path of a non-root directory gets a trailing backslash to match the '/'
              // added to the URL.
              NativeError.check(_setNativePath(iNativePeerHandle, nativePath + "\\"));
            }
        }

        // A full URL refers to a root if there is no '/' after the root separator.
           iIsRootUri = false;
           // When the last '/' lies no later than the end of the root part, the URL names a root:
           // the name becomes empty and the path runs from the root start to the end.
           if (nameStart <= (urlHandler.iRootStart + urlHandler.iRootSeparator + 1))
           {
               nameStart = url.length();
               iIsRootUri = true;
           }

        iName = url.substring(nameStart);
        iPath = url.substring(urlHandler.iRootStart, nameStart);
        iUnescapedUri = url;
        // The escaped form is rebuilt from the unescaped URL, so getURL can differ in escaping
        // from the string the connection was opened with, such as lower-case hex becoming
        // upper-case.
        iEscapedUri = escape(url);
        iSecurityAccess = urlHandler.iAccessMode;
        iDriveID = urlHandler.iDriveID;
    }

    private native int _setNativePath(int aHandle, String aPath);

    /**
     * Native code KErrBadName becomes an unchecked IllegalArgumentException; every other code goes
     * through the superclass mapping.
     */
    public int checkError(int aError) throws IOException {
        // bad uri format
        if (aError == NativeError.KErrBadName) {
            throw new IllegalArgumentException("File: URI not valid");
        } else return super.checkError(aError);
    }

    // ----------------------------------------------------------------------
    // File related methods
    // ----------------------------------------------------------------------

    public boolean isOpen() {
        // Read under the close lock so the answer agrees with a close running on another thread.
        synchronized (iCloseOperation.getLock()) {
            // 2 is the closed state
            return iState != 2;
        }
    }

    /**
     * Opens the native file for reading or writing; a failing native result becomes an IOException
     * through NativeError.checkIO.
     */
    protected void openFile(boolean aForOutput) throws IOException {
        NativeError.checkIO(_openFile(iNativePeerHandle, aForOutput));
    }

    private native int _openFile(int aHandle, boolean aForOutput);

    /**
     * Closes the native file side for reading or writing; failures surface as IOException.
     */
    protected void closeFile(boolean aForOutput) throws IOException {
        NativeError.checkIO(_closeFile(iNativePeerHandle, aForOutput));
    }

    private native int _closeFile(int aHandle, boolean aForOutput);

    /**
     * Closes whichever raw streams exist, under the close lock. The Data wrappers are not closed
     * here, but they are dropped on their next open because the wrapped stream then reports
     * closed.
     */
    private void closeStreams() throws IOException {
        synchronized (iCloseOperation.getLock()) {
            if (iInputStream != null) {
                iInputStream.close();
            }
            if (iOutputStream != null) {
                iOutputStream.close();
            }
        }
    }

    public InputStream openInputStream() throws IOException {
        checkOpenStreamAccess(Connector.READ);
        /*
         * Synchronized to prevent multiple InputStreams from being opened.
         * Once one is open the operation will throw an IOException.
         */
        synchronized (iReadOperation) {
            // Locks are taken in the order iReadOperation, then the close lock.
            synchronized (iCloseOperation.getLock()) {
                // A stream already closed by its user is forgotten so a fresh one can be opened; a
                // still open one makes this call fail.
                if (iInputStream != null && iInputStream.isClosed()) {
                    iInputStream = null;
                }
                if (iInputStream != null) {
                    throw new IOException();
                }
                // The stream receives the same close lock that guards these fields.
                iInputStream = new NativeFileInputStream(this, iCloseOperation.getLock());
            }
        }
        return iInputStream;
    }

    public DataInputStream openDataInputStream() throws IOException {
        checkOpenStreamAccess(Connector.READ);
        // The same lock order as openInputStream: iReadOperation, then the close lock.
        synchronized (iReadOperation) {
        synchronized (iCloseOperation.getLock()) {
            // A data stream whose underlying input stream is gone or closed is discarded;
            // otherwise a second data stream is refused.
            if (iDataInputStream != null &&
                    (iInputStream == null || iInputStream.isClosed())) {
                iDataInputStream = null;
            }
            if (iDataInputStream != null) {
                throw new IOException();
            }
            // openInputStream repeats the mode check and still throws if a raw stream from an
            // earlier openInputStream call is open, so a data stream cannot sit beside a live raw
            // one.
            iDataInputStream = new DataInputStream(openInputStream());
        }
        }
        return iDataInputStream;
    }

    public OutputStream openOutputStream() throws IOException {
        checkOpenStreamAccess(Connector.WRITE);
        /*
         * Synchronized to prevent multiple OutputStreams from being opened.
         * Once one is open the operation will throw an IOException.
         */
        synchronized (iCloseOperation.getLock()) {
            // Same rule as the input side, but only the close lock is taken here.
            if (iOutputStream != null && iOutputStream.isClosed()) {
                iOutputStream = null;
            }
            if (iOutputStream != null) {
                throw new IOException();
            }
            iOutputStream = new NativeFileOutputStream(this, iCloseOperation.getLock());
        }
        return iOutputStream;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        checkOpenStreamAccess(Connector.WRITE);
        synchronized (iCloseOperation.getLock()) {
            if (iDataOutputStream != null &&
                    (iOutputStream == null || iOutputStream.isClosed())) {
                iDataOutputStream = null;
            }
            if (iDataOutputStream != null) {
                throw new IOException();
            }
            // Fails through openOutputStream if a raw output stream is already open.
            iDataOutputStream = new DataOutputStream(openOutputStream());
        }
        return iDataOutputStream;
    }

    int availableFileBytes() {
        return _availableFileBytes(iNativePeerHandle);
    }

    private native int _availableFileBytes(int aHandle);

    /**
     * The native result is handed back unchecked, so the caller must interpret it.
     */
    int readFileBytes(byte[] aBytes, int aOffset, int aLength) {
        return _readFileBytes(iNativePeerHandle, aBytes, aOffset, aLength);
    }

    private native int _readFileBytes(int aHandle, byte[] aBytes, int aOffset, int aLength);

    public OutputStream openOutputStream(long aByteOffset) throws IOException {
        // Offsets beyond int range are clamped because the native call takes an int; 3,000,000,000
        // becomes 2147483647.
        if (aByteOffset > Integer.MAX_VALUE) {
            aByteOffset = Integer.MAX_VALUE;
        }
        // The stream is opened first, so the single-stream rule and the WRITE mode check apply
        // before the write position moves.
        OutputStream os = openOutputStream();
        NativeError.checkIO(_repositionWriteOffset(iNativePeerHandle, (int)aByteOffset));
        return os;
    }

    private native int _repositionWriteOffset(int aHandle, int aOffset);

    // ----------------------------------------------------------------------
    // FileConnection getter methods
    // The next three checkGeneralAccess calls must include Connector.READ
    // otherwise for example a write only connection would be able to call all
    // these methods.
    // ----------------------------------------------------------------------

    public long totalSize() {
        // Drive-wide figures need listing access (bit 4) in addition to READ mode.
        checkGeneralAccess(true, Connector.READ);
        return _getProperty(iNativePeerHandle, TOTAL_SIZE);
    }

    public long availableSize() {
        checkGeneralAccess(true, Connector.READ);
        return _getProperty(iNativePeerHandle, AVAILABLE_SIZE);
    }

    public long usedSize() {
        checkGeneralAccess(true, Connector.READ);
        return _getProperty(iNativePeerHandle, USED_SIZE);
    }

    public long fileSize() throws IOException {
        // isDirectory performs the read access and mode checks for fileSize; a directory is
        // rejected with an IOException.
        if (isDirectory()) {
            throw new IOException("Is dir");
        }
        return _getProperty(iNativePeerHandle, FILE_SIZE);
     }

    public long lastModified() {
        checkGeneralAccess(false, Connector.READ);
        return _getProperty(iNativePeerHandle, LAST_MODIFIED);
    }

    private native long _getProperty(int aHandle, int aProperty);

    public long directorySize(boolean aIncludeSubDirs) throws IOException {
        // An existing entry which is not a directory is a file.
        if (exists() && !_hasProperty(iNativePeerHandle, DIRECTORY)) {
            throw new IOException("Is file");
        }
        long result = _getDirSize(iNativePeerHandle, aIncludeSubDirs);
        // Non-negative results are sizes; any negative code other than the out-of-memory one is
        // reported as -1.
        if (result >= 0) {
            return result;
        }
        if (result == NativeError.KErrNoMemory) {
            throw new OutOfMemoryError("Getting directorySize");
        }
        return -1;
    }

    private native long _getDirSize(int aHandle, boolean aIncludeSubDirs);

    public boolean canRead() {
        checkGeneralAccess(false, Connector.READ);
        return _hasProperty(iNativePeerHandle, READABLE);
    }

    public boolean canWrite() {
        checkGeneralAccess(false, Connector.READ);
        return _hasProperty(iNativePeerHandle, WRITABLE);
    }

    public boolean isHidden() {
        checkGeneralAccess(false, Connector.READ);
        return _hasProperty(iNativePeerHandle, HIDDEN);
    }

    public boolean isDirectory() {
        checkGeneralAccess(false, Connector.READ);
        return _hasProperty(iNativePeerHandle, DIRECTORY);
    }

    public boolean exists() {
        checkGeneralAccess(false, Connector.READ);
        return _hasProperty(iNativePeerHandle, EXISTS);
    }

    private native boolean _hasProperty(int aHandle, int aProperty);

    // ----------------------------------------------------------------------
    // FileConnection file creation methods
    // ----------------------------------------------------------------------

    public void create() throws IOException {
        // Create, mkdir and delete need write access (bit 2) and WRITE mode; native failures
        // become IOException.
        checkGeneralAccess(false, Connector.WRITE);
        NativeError.checkIO(_doAction(iNativePeerHandle, CREATE));
    }

    public void mkdir() throws IOException {
        checkGeneralAccess(false, Connector.WRITE);
        NativeError.checkIO(_doAction(iNativePeerHandle, MKDIR));
    }

    public void delete() throws IOException {
        checkGeneralAccess(false, Connector.WRITE);
        // There must be no open IO streams for this connection at this point,
        // so close them explicitly before deleting.
        closeStreams();
        NativeError.checkIO(_doAction(iNativePeerHandle, DELETE));
    }

    private native int _doAction(int aHandle, int aAction);

    // ----------------------------------------------------------------------
    // FileConnection file modifier methods
    // ----------------------------------------------------------------------

    public void rename(String aNewName) throws IOException {
        checkGeneralAccess(false, Connector.WRITE);
        // The new name may arrive escaped; after unescaping it must not contain '/'.
        String unescapedName = unescape(aNewName);
        if (unescapedName.indexOf(SEPARATOR.charAt(0)) != -1) {
            throw new IllegalArgumentException(PATH_INCLUDED_ERROR);
        }
        String oldUri = iUnescapedUri;
        int parentSep = oldUri.lastIndexOf(SEPARATOR, oldUri.length() - 2);
        String newUri = oldUri.substring(0, parentSep + 1);
        newUri = newUri.concat(unescapedName);
        int rootStart = newUri.indexOf(SEPARATOR, "file://".length());
        int pathSep = newUri.indexOf(SEPARATOR, rootStart + 1);
        String pathUnderRoot = (newUri.substring(pathSep + 1)).replace('/', '\\');
        // FileURLHandler applies the drive's native prefix; null means the path cannot be mapped.
        String newNativePath = FileURLHandler.mapToNativePath(iDriveID, pathUnderRoot);

        // An unmapped path is an invalid URI
        if (newNativePath == null) NativeError.checkIO(NativeError.KErrBadName);
        // There must be no open IO streams for this connection at this point,
        // so close them explicitly before renaming.
        closeStreams();

        NativeError.checkIO(_rename(iNativePeerHandle, newNativePath));
        // The cached URL fields follow the renamed entry only after the native rename succeeds;
        // setUri decides again whether a trailing '/' is needed.
        setUri(newUri);
    }

    private native int _rename(int aHandle, String aNewName);

    public void setFileConnection(String aFileName) throws IOException {
        // strip final '/' if present
        String name = aFileName;
        // An empty argument makes charAt(-1) throw StringIndexOutOfBoundsException. One trailing
        // '/' is stripped only for the checks; the concatenation below uses aFileName as given.
        int lastCharPos = name.length() -1;
        if (name.charAt(lastCharPos) == SEPARATOR.charAt(0)) {
            name = name.substring(0, lastCharPos);
        }
        if (name.indexOf(SEPARATOR.charAt(0)) != -1) {
            throw new IllegalArgumentException(PATH_INCLUDED_ERROR);
        }
        // Check for invalid chars
        int ii;
        // Unlike list, a forbidden character here raises IOException rather than
        // IllegalArgumentException.
        for (ii = (INVALID_FILTER_CHARS.length() - 1); ii >= 0; ii--) {
            if (name.indexOf(INVALID_FILTER_CHARS.charAt(ii)) != -1) {
                throw new IOException(INVALID_CHAR_ERROR);
            }
        }
        // The closed-state and directory checks come after the name checks, so a bad name is
        // reported even on a closed connection.
        if (!isOpen()) {
            throw new ConnectionClosedException("Is closed - 1");
        }
        if (!_hasProperty(iNativePeerHandle, DIRECTORY)) {
            throw new IOException(NOT_A_DIRECTORY_ERROR);
        }

        // The currently open URL changes. If the new URL does not exist
        // then the previous one is restored.
        String oldUri = iUnescapedUri;
        String newUri;
        if ("..".equals(aFileName)) {
            int newLen = oldUri.length() - getName().length();
            newUri = oldUri.substring(0, newLen);
        } else {
            newUri = oldUri.concat(aFileName);
        }
        // Permission for the new URL under the current mode is checked before the connection
        // moves.
        Protocol.ensurePermission(newUri, iMode);
        setUri(newUri);
        // If the target does not exist, the old URL and native path are restored before throwing,
        // so the connection stays on its previous directory.
        if (!_hasProperty(iNativePeerHandle, EXISTS)) {
            setUri(oldUri);
            throw new IllegalArgumentException();
        }
    }

    // ----------------------------------------------------------------------
    // FileConnection file setter methods
    // ----------------------------------------------------------------------

    public void setReadable(boolean aIsReadable) throws IOException {
        // Attribute setters need write access and WRITE mode.
        checkGeneralAccess(false, Connector.WRITE);
        NativeError.checkIO(_setProperty(iNativePeerHandle, READABLE, aIsReadable));
    }

    public void setWritable(boolean aIsWritable) throws IOException {
        checkGeneralAccess(false, Connector.WRITE);
        NativeError.checkIO(_setProperty(iNativePeerHandle, WRITABLE, aIsWritable));
    }

    public void setHidden(boolean aIsHidden) throws IOException {
        checkGeneralAccess(false, Connector.WRITE);
        NativeError.checkIO(_setProperty(iNativePeerHandle, HIDDEN, aIsHidden));
    }

    private native int _setProperty(int aHandle, int aProperty, boolean aValue);

    // ----------------------------------------------------------------------
    // FileConnection file system methods
    // ----------------------------------------------------------------------

    public Enumeration list() throws IOException {
        // '*' lists every entry, hidden ones excluded.
        return list("*", false);
    }

    public Enumeration list(String aEscapedFilter, boolean aIncludeHidden) throws IOException {
        // isDirectory also performs the read access and mode checks.
        if (!isDirectory()) {
            throw new IOException(NOT_A_DIRECTORY_ERROR);
        }
        String filter = unescape(aEscapedFilter);

        // Check for invalid chars
        int ii;
        for (ii = (INVALID_FILTER_CHARS.length() - 1); ii >= 0; ii--) {
            if (filter.indexOf(INVALID_FILTER_CHARS.charAt(ii)) != -1) {
                throw new IllegalArgumentException(INVALID_FILTER_ERROR);
            }
        }

        String[] names = null;
        // At a drive root, the Security list of root directories replaces the native listing,
        // unless that list is a single empty string.
        if (iIsRootUri && (iDriveID >= 0)) {
            names = Security.rootDirectoryList(iDriveID);
            if (names == null) {
                names = EMPTY_ROOT_LIST;
            } else if (names.length == 1 && names[0].length() == 0) {
                // A single empty entry means the native list is used.
                names = null;
            } else {
                names = filterRootDirectories(names, filter, aIncludeHidden);
            }
        }

        // The native listing serves non-root directories, negative drive ids and the
        // single-empty-entry case.
        if(names == null)   {
            names = _list(iNativePeerHandle, filter, aIncludeHidden);
        }

        if (names == null) {
            throw new OutOfMemoryError("Error getting list");
        }

        return new ObjectArrayEnumerator(names, false);
    }

    /**
     * Keeps the entries that match the filter and, unless hidden ones are wanted, that the peer
     * accepts for listing. Rejects are nulled in aNames itself, and survivors are copied with a
     * '/' appended. With {Images, Sounds}, filter * and hidden included, the result is {Images/,
     * Sounds/}.
     */
    private String[] filterRootDirectories(String[] aNames, String aFilter,
            boolean aIncludeHidden) {
        int count = aNames.length;
        int validCount = 0;
        // An empty filter counts as '*' and skips the native pattern match.
        boolean matchAll = aFilter.equals("*") || aFilter.length() == 0;
        boolean isValid;
        String path;
        for (int ii = 0; ii < count; ii++) {
            String name = aNames[ii];
            isValid = false;
            if (matchAll || _patternMatch(name, aFilter)) {
                if (aIncludeHidden) {
                    isValid = true;
                } else {
                    path = FileURLHandler.mapToNativePath(iDriveID, name);
                    isValid = _includeMappedDirInList(iNativePeerHandle, path);
                }
            }
            if (isValid) {
                validCount++;
            } else {
                aNames[ii] = null;
            }
        }

        // copy the remaining entries into a new array
        String[] newNames = new String[validCount];
        // The jj bound stops the copy once all validCount slots are filled.
        for (int ii = 0, jj = 0; ii < count && jj < validCount; ii++) {
            if (aNames[ii] != null) {
                newNames[jj++] = aNames[ii].concat(SEPARATOR);
            }
        }
        return newNames;
     }

    private native boolean _patternMatch(String aName, String aFilter);
    private native boolean _includeMappedDirInList(int aHandle, String aPath);

    private native String[] _list(int aHandle, String aFilter, boolean aIncludeHidden);

    public void truncate(long aByteOffset) throws IOException {
        checkGeneralAccess(false, Connector.WRITE);
        if (aByteOffset < 0) {
            throw new IllegalArgumentException("Negative offset");
        }
        // To take account of buffered writes
        OutputStream os = iOutputStream;
        if(os != null)  {
            try {
                os.flush();
            } catch(IOException ioe)    {}
        }
        // Clamped to int range for the same reason as openOutputStream(long).
        int offset = aByteOffset > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)aByteOffset;
        NativeError.checkIO(_truncate(iNativePeerHandle, offset));
    }

    private native int _truncate(int aHandle, int aOffset);

    // ----------------------------------------------------------------------
    // FileConnection extra methods
    // ----------------------------------------------------------------------

    public String getURL() {
        // The escaped form is rebuilt by setUri, while getName and getPath return unescaped text.
        return iEscapedUri;
    }

    public String getName() {
        return iName;
    }

    public String getPath() {
        return iPath;
    }

    // ----------------------------------------------------------------------
    // HELPER METHODS
    // ----------------------------------------------------------------------

    private static String escape(String aUnescapedUri) {
        int unescapedLen = aUnescapedUri.length();
        char c;
        int ii;
        // Every character before the first one needing escape is ASCII, so its char index equals
        // its UTF-8 byte index and the byte loop below can resume at ii.
        for (ii = 0; ii < unescapedLen; ii++) {
            c = aUnescapedUri.charAt(ii);
            if (c > ' ' && c <= 127 && EXCLUDED_CHARS.indexOf(c) == -1) {
                continue;
            }
            break;
        }
        if (ii == unescapedLen) {
            return aUnescapedUri;
        }
        // there is at least 1 character which must be escaped

        byte[] unescapedEncodedUri;
        try {
            unescapedEncodedUri = aUnescapedUri.getBytes(UTF_8);
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException(uee.toString());
        }

        int len = unescapedEncodedUri.length;

        StringBuffer sb = new StringBuffer(len + 2);
        sb.append(aUnescapedUri);
        sb.setLength(ii);   // keep the unescaped part of the file's URI

        int b;
        for (; ii < len; ii++) {
            b = unescapedEncodedUri[ii];
            // Bytes are signed, so every byte of a multi-byte UTF-8 sequence is negative and gets
            // escaped: é, bytes C3 A9, becomes %C3%A9, and a space becomes %20.
            if (b <= ' ' || EXCLUDED_CHARS.indexOf((char)b) != -1) {
                sb.append('%');
                // The unsigned shift and the mask pick the high and low nibble from the upper-case
                // half of HEX_CHARS.
                sb.append(HEX_CHARS.charAt((b >>> HEX_SHIFT) & HEX_MASK));
                sb.append(HEX_CHARS.charAt(b & HEX_MASK));
                continue;
            }
            sb.append((char)b);
        }
        return sb.toString();
    }

    /**
     * Turns each %XY into one byte, copies other characters as bytes, and decodes the result as
     * UTF-8.
     */
    private static String unescape(String aEscapedUri) {

        int percent = aEscapedUri.indexOf('%');
        if (percent == -1) {
            return aEscapedUri;
        }

        // Only the last '%' is checked for two following characters; for a%2 the distance is 2 and
        // the call fails.
        if ((aEscapedUri.length() - aEscapedUri.lastIndexOf('%')) <= 2) {
            throw new IllegalArgumentException("Escape sequence too short");
        }

        // count the escape sequences
        int escapeCount = 0;
        do {
            escapeCount++;
            percent = aEscapedUri.indexOf('%', percent + 1);
        } while (percent != -1);
        // Each escape shrinks three characters to one byte: a%20b has length 5 and one '%', which
        // gives 3 bytes.
        int unescapedLength = aEscapedUri.length() - (escapeCount << 1);
        byte[] encodedUnescapedUri = new byte[unescapedLength];
        char c;
        int value, escapedIndex = 0;
        int unescapedIndex = 0;
        while (unescapedIndex < unescapedLength) {
            c = aEscapedUri.charAt(escapedIndex++);
            if (c != '%') {
                encodedUnescapedUri[unescapedIndex++] = (byte)c;
                continue;
            }
            value = 0;
            for (int ii = 0; ii < 2; ii++) {
                c = aEscapedUri.charAt(escapedIndex++);
                // Lower-case digits sit 16 places later in HEX_CHARS and the mask folds them back:
                // 'a' at index 26 gives 10. A '%' not followed by two hex digits, including a
                // second '%', throws.
                int nybble = HEX_CHARS.indexOf(c);
                if (nybble == -1) {
                    throw new IllegalArgumentException("Hex character expected");
                }
                value = (value << HEX_SHIFT) | (nybble & HEX_MASK);
            }
            encodedUnescapedUri[unescapedIndex++] = (byte)value;
        }

        try {
            return new String(encodedUnescapedUri, UTF_8);
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalArgumentException(uee.toString());
        }
    }

    /**
     * Check the access permissions the security has granted to this connection.
     * Note that this method is only intended to be used by methods which do
     * not open streams, ie those which do not specify whether the connection
     * is for reading or writing.
     *
     * @param aRootOnly set true if the method requires file listing access
     * rather than read or write access.
     * @param aAccessRequired the method's required access.
     */
    private void checkGeneralAccess(boolean aRootOnly, int aAccessRequired) {
        if (!isOpen()) {
            throw new ConnectionClosedException("Is closed - 2");
        }
        // Bits are 1 for read, 2 for write and 4 for listing. If a READ getter runs on a
        // connection granted only listing access, access is 1 and iSecurityAccess & 1 is 0, so a
        // SecurityException follows before the mode check.
        int access = 0;
        if (aRootOnly) {
            // ie available/used/total size: file listing access.
            access = 4;
        } else {
            if ((aAccessRequired & Connector.READ) != 0) {
                access |= 1;    // file read access
            }
            if ((aAccessRequired & Connector.WRITE) != 0) {
                access |= 2;    // file write access
            }
        }
        if ((iSecurityAccess & access) != access) {
            throw new SecurityException();
        }
        checkModeIsLegal(aAccessRequired);
    }

    /**
     * Check that this connection is open and the mode in which the
     * connection was opened.
     *
     * @param aAccessRequired the method's required access.
     * @throws IOException if the connection is closed.
     * @throws IllegalModeException as defined by the JSR.
     */
    private void checkOpenStreamAccess(int aAccessRequired) throws IOException {
        // A closed connection gives a plain IOException here, where checkGeneralAccess throws
        // ConnectionClosedException; no security bits are checked for streams.
        if (!isOpen()) {
            throw new IOException("Is closed - 3");
        }
        checkModeIsLegal(aAccessRequired);
    }

    private void checkModeIsLegal(int aAccessRequired) {
        // Every required bit must be in iMode; with iMode READ and WRITE required, the message
        // reads Require WRITE access, have READ.
        if ((iMode & aAccessRequired) != aAccessRequired) {
            StringBuffer msg = new StringBuffer(MODE_MSG_LENGTH);
            msg.append("Require ");
            msg.append(accessToString(aAccessRequired));
            msg.append(" access, have ");
            msg.append(accessToString(iMode));
            throw new IllegalModeException(msg.toString());
        }
    }

    /**
     * Converts a read and write access mode into a string.
     * It is only used in constructing strings for exception messages.
     *
     * @param aAccess the access mode
     * @return the corresponding string description
     */
    private String accessToString(int aAccess) {
        switch (aAccess) {
            case Connector.READ:
                return "READ";
            case Connector.WRITE:
                return "WRITE";
            case Connector.READ_WRITE:
                return "READ and WRITE";
            default:
                return "unknown (" + aAccess + ")";
        }
    }
}
