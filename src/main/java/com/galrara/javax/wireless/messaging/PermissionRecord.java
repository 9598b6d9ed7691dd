/* The names of the permissions that sending and receiving on one kind of message connection need. */
package com.galrara.javax.wireless.messaging;

public final class PermissionRecord
{
    private final String iSendPerm;
    private final String iReceivePerm;

    public PermissionRecord(String aSendPerm, String aReceivePerm)
    {
        iSendPerm = aSendPerm;
        iReceivePerm = aReceivePerm;
    }

    public String getSendPerm()
    {
        return iSendPerm;
    }

    public String getReceivePerm()
    {
        return iReceivePerm;
    }
}
