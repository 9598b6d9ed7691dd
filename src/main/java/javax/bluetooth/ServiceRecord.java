/* A service record of a remote device. */
package javax.bluetooth;

import java.io.IOException;

public interface ServiceRecord
{
    /**
     * The three levels are the ordered values 0 to 2; ServiceRecordBase.checkSecurity rejects
     * anything outside that range.
     */
    int NOAUTHENTICATE_NOENCRYPT = 0;

    int AUTHENTICATE_NOENCRYPT = 1;

    int AUTHENTICATE_ENCRYPT = 2;

    DataElement getAttributeValue(int aAttrId);

    RemoteDevice getHostDevice();

    String getConnectionURL(int aRequiredSecurity, boolean aMustBeMaster);

    boolean populateRecord(int[] aAttrIds) throws IOException;
}
