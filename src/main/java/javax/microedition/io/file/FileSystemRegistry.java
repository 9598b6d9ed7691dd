/*
 * The roots of the file system and the listeners of their changes, handed on to
 * FileSystemRegistryHelper.
 */
package javax.microedition.io.file;

import com.galrara.midp.io.protocol.file.FileSystemRegistryHelper;

import java.util.Enumeration;

public class FileSystemRegistry
{
    private FileSystemRegistry()
    {
    }

    public static boolean addFileSystemListener(FileSystemListener aListener)
    {
        return FileSystemRegistryHelper.addFileSystemListener(aListener);
    }

    public static boolean removeFileSystemListener(FileSystemListener aListener)
    {
        return FileSystemRegistryHelper.removeFileSystemListener(aListener);
    }

    public static Enumeration listRoots()
    {
        return FileSystemRegistryHelper.listRoots();
    }
}
