/* A binary message. */
package com.galrara.javax.wireless.messaging;

import javax.wireless.messaging.BinaryMessage;

public class BinaryMessageImpl extends MessageImpl implements BinaryMessage
{
    /**
     * Null until setPayloadData is called; the array passed in is stored as given.
     */
    private byte[] iData;

    public BinaryMessageImpl(String aAddress, long aTimestamp)
    {
        super(aAddress, aTimestamp);
    }

    public byte[] getPayloadData()
    {
        return iData;
    }

    public void setPayloadData(byte[] aData)
    {
        iData = aData;
    }

    byte[] payload()
    {
        // Returns an empty array when no data was set, so send and numberOfSegments never see
        // null. Otherwise it returns the stored array itself.
        return iData == null ? new byte[0] : iData;
    }
}
