/*
 * Holds one shared session that records a root name, with a trailing '/', for each of 26 drive
 * slots as reported by Security.rootForDrive. listRoots builds a compacted array of the non-null
 * roots on demand and caches it. fileSystemChangedCallback re-reads every slot, updates changed
 * entries, clears that cache and reports each removed and added root to FileSystemRegistryHelper.
 */
package com.galrara.midp.io.protocol.file;

import com.galrara.gcf.ConnectionSessionBase;
import com.galrara.midp.runtime.Security;

import javax.microedition.io.file.FileSystemListener;

final class FileConnectionSession extends ConnectionSessionBase
{
  private static final int MAX_DRIVES = 26;
  private static final String SLASH = "/";
  private static FileConnectionSession sSession;

  // The root of each drive, or null if the drive has none.
  private String[] iAllRoots = new String[MAX_DRIVES];

    // A direct copy of iAllRoots removing the null entries.
  private String[] iRoots;

  FileConnectionSession()
  // The session object is created lazily when the singleton
  // is required.
  {
    // Record the root of each drive
    for (int ii=0; ii<MAX_DRIVES; ii++)
      iAllRoots[ii] = addTrailingSlash(Security.rootForDrive(ii));
  }

  private static String addTrailingSlash(String aString)
  {
    if (aString != null && !aString.endsWith(SLASH))
      aString = aString.concat(SLASH);
    return aString;
  }

  protected native int _createPeer(int aSessionHandle, int aUriHandle, int aMode);

  synchronized String[] listRoots()
  {
    if (iRoots == null)
    {
      int rootCount = 0;
      for (int ii=0; ii<MAX_DRIVES; ii++)
        if (iAllRoots[ii] != null) rootCount++;

      iRoots = new String[rootCount];
      int jj = 0;
      for (int ii=0; ii<MAX_DRIVES; ii++)
        if (iAllRoots[ii] != null) iRoots[jj++] = iAllRoots[ii];
    }
    // The cached array is shared by every caller until a root change clears it.
    return iRoots;
  }

// Re-reads the drive roots and reports the roots which were removed or added.
  private void fileSystemChangedCallback()
  {
    synchronized(this)  {
      for (int ii=0; ii<MAX_DRIVES; ii++) {
        String oldName = iAllRoots[ii];
        String newName = addTrailingSlash(Security.rootForDrive(ii));

        // Removal is checked with the old name first, then addition with the new one, so a slot
        // changing from E:/ to F:/ reports E:/ removed and then F:/ added.
        driveChangeCheck(FileSystemListener.ROOT_REMOVED, ii, oldName, newName);
        driveChangeCheck(FileSystemListener.ROOT_ADDED, ii, newName, oldName);
      }
    }
  }

  private void driveChangeCheck(int aAction, int aDriveID, String aName1, String aName2)
  {
    if (aName1 != null && !aName1.equals(aName2)) {
      iRoots = null;
      if (aAction == FileSystemListener.ROOT_ADDED) {
        iAllRoots[aDriveID] = aName1;
      } else {
        iAllRoots[aDriveID] = aName2;
      }
      FileSystemRegistryHelper.rootChangedCallback(aAction, aName1);
    }
  }

  static synchronized FileConnectionSession getSession()
  {
    if (sSession == null)
      sSession = new FileConnectionSession();
    return sSession;
  }

}
