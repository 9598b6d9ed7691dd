/*
 * Parses a file URL, file://[localhost]/<root>/<path>, where a root is a drive "C:" to "Z:". The
 * drive's native folder is the folder of the drive letter under the root folder that the system
 * property com.galrara.midp.fileroot names; the native path of an entry is its path under that
 * folder, with '\' separators. A URL ending in '/' asks for a directory; iURL keeps it without that
 * '/'. Every suite is granted read, write and listing access (bits 1, 2 and 4).
 */
package com.galrara.midp.runtime;

public final class FileURLHandler
{
    public static final String ROOT_PROPERTY = "com.galrara.midp.fileroot";
    private static final String SCHEME = "file://";

    public final String iURL;
    public final String iNativePath;
    public final boolean iDirectoryRequested;
    public final int iRootStart;
    public final int iRootSeparator;
    public final int iAccessMode = 7;
    public final int iDriveID;

    public FileURLHandler(String aUrl)
    {
        if (!aUrl.startsWith(SCHEME))
            throw new IllegalArgumentException("Not a file URL: " + aUrl);
        iRootStart = aUrl.indexOf('/', SCHEME.length());
        String host = aUrl.substring(SCHEME.length(), iRootStart < 0 ? aUrl.length() : iRootStart);
        if (iRootStart < 0 || (host.length() > 0 && !host.equals("localhost")))
            throw new IllegalArgumentException("File: URI not valid: " + aUrl);
        iDirectoryRequested = aUrl.endsWith("/") && aUrl.length() > iRootStart + 1;
        iURL = iDirectoryRequested ? aUrl.substring(0, aUrl.length() - 1) : aUrl;
        int rootEnd = iURL.indexOf('/', iRootStart + 1);
        String root = iURL.substring(iRootStart + 1, rootEnd < 0 ? iURL.length() : rootEnd);
        // The root separator is the ':' of the drive, counted from iRootStart.
        iRootSeparator = root.indexOf(':') + 1;
        if (root.length() != 2 || iRootSeparator != 2 || Character.toUpperCase(root.charAt(0)) < 'A'
                || Character.toUpperCase(root.charAt(0)) > 'Z')
            throw new IllegalArgumentException("File: URI not valid: " + aUrl);
        iDriveID = Character.toUpperCase(root.charAt(0)) - 'A';
        String path = rootEnd < 0 ? "" : iURL.substring(rootEnd + 1);
        iNativePath = mapToNativePath(iDriveID, path.replace('/', '\\'));
    }

    /** The native path of aPath ('\' separators) under drive aDriveID; null for no drive. */
    public static String mapToNativePath(int aDriveID, String aPath)
    {
        String rootFolder = System.getProperty(ROOT_PROPERTY);
        if (rootFolder == null || aDriveID < 0 || aDriveID > 25)
            return null;
        String folder = rootFolder + "/" + (char) ('A' + aDriveID);
        return aPath.length() == 0 ? folder : folder + "\\" + aPath;
    }
}
