/* The address and time stamp that text and binary messages share. */
package com.galrara.javax.wireless.messaging;

import java.util.Date;

import javax.wireless.messaging.Message;

abstract class MessageImpl implements Message
{
    private String iAddress;
    private final long iTimestamp;

    MessageImpl(String aAddress, long aTimestamp)
    {
        iAddress = aAddress;
        iTimestamp = aTimestamp;
    }

    public String getAddress()
    {
        return iAddress;
    }

    public void setAddress(String aAddress)
    {
        iAddress = aAddress;
    }

    /** Null for a message that was not received. */
    public Date getTimestamp()
    {
        return iTimestamp == 0 ? null : new Date(iTimestamp);
    }

    /** The payload as it is sent. */
    abstract byte[] payload();
}
