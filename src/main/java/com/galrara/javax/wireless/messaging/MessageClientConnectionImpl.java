/*
 * A message connection: it makes and sends messages to the address of its URI or of the message.
 * Receiving belongs to the server connection (MessageServerConnectionImpl); a client connection
 * refuses it. Each kind of connection names its permissions in getPermissionRecord.
 */
package com.galrara.javax.wireless.messaging;

import com.galrara.gcf.ConnectionEndPoint;
import com.galrara.gcf.ConnectionSession;
import com.galrara.gcf.URI;
import com.galrara.midp.runtime.Security;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public abstract class MessageClientConnectionImpl extends ConnectionEndPoint implements MessageConnection
{
    /** The sender of the message that receive took last. */
    protected String iRemoteAddressReceived;
    /**
     * Holds the whole URI string when the URI names a host, and null for a host-less URI.
     * newMessage(aType) uses it as the default destination.
     */
    private final String iAddress;

    public MessageClientConnectionImpl(ConnectionSession aSession, URI aUri, int aMode) throws IOException
    {
        super(aSession, aUri, aMode);
        iAddress = aUri.getHost().length() == 0 ? null : aUri.toString();
    }

    /**
     * Each subclass gives the permission names of its protocol; send checks the send permission
     * from this record.
     */
    protected abstract PermissionRecord getPermissionRecord();

    protected void checkSecurity(String aPermission, String aAddress)
    {
        // The permission name is passed twice. The address goes as a one-element array, or null
        // when there is no address.
        Security.ensurePermission(aPermission, aPermission, aAddress == null ? null : new String[] { aAddress });
    }

    public Message newMessage(String aType)
    {
        return newMessage(aType, iAddress);
    }

    public Message newMessage(String aType, String aAddress)
    {
        // A timestamp of 0 makes getTimestamp return null, which marks the message as not
        // received.
        if (TEXT_MESSAGE.equals(aType))
            return new TextMessageImpl(aAddress, 0);
        if (BINARY_MESSAGE.equals(aType))
            return new BinaryMessageImpl(aAddress, 0);
        // Any other type, null included, ends here, because TEXT_MESSAGE.equals(null) is false.
        throw new IllegalArgumentException("Unknown message type: " + aType);
    }

    public void send(Message aMessage) throws IOException
    {
        if (aMessage == null)
            throw new NullPointerException();
        String address = aMessage.getAddress();
        // The address is checked before security, so an address-less message fails with
        // IllegalArgumentException before any permission check.
        if (address == null)
            throw new IllegalArgumentException("No address");
        checkSecurity(getPermissionRecord().getSendPerm(), address);
        // The open check and the native send run under the lock of the close operation, so they
        // happen as one step with respect to it.
        synchronized (iCloseOperation.getLock())
        {
            ensureOpen();
            // Type code 1 marks binary and 0 marks text. The cast means a Message that does not
            // extend MessageImpl throws ClassCastException.
            checkError(_send(iNativePeerHandle, address, aMessage instanceof BinaryMessage ? 1 : 0,
                    ((MessageImpl) aMessage).payload()));
        }
    }

    public Message receive() throws IOException
    {
        throw new IOException("Not a server connection");
    }

    public void setMessageListener(MessageListener aListener) throws IOException
    {
        throw new IOException("Not a server connection");
    }

    /** Segments of 160 7-bit characters (70 for other text, 140 bytes for binary), fewer per segment once concatenated. */
    public int numberOfSegments(Message aMessage)
    {
        // Starts from binary rules: the byte count against 140 for one segment and 134 per segment
        // when split. A 300-byte binary gives (300+133)/134 = 3.
        int bytes = ((MessageImpl) aMessage).payload().length;
        int length = bytes;
        int single = 140;
        int part = 134;
        if (aMessage instanceof TextMessageImpl)
        {
            String text = ((TextMessageImpl) aMessage).getPayloadText();
            length = text == null ? 0 : text.length();
            // Text counts as 7-bit when its UTF-8 length equals its char count. A null text has 0
            // chars and 0 bytes, so it counts as 7-bit and takes one segment.
            boolean ascii = length == bytes;
            single = ascii ? 160 : 70;
            // Example: 200 ASCII chars exceed 160, so (200+152)/153 = 2. Example: 100 chars with
            // one 'é' encode to 101 bytes, so the 70/67 rule gives (100+66)/67 = 2.
            part = ascii ? 153 : 67;
        }
        // The expression rounds the division up, so a partly filled last segment still counts.
        return length <= single ? 1 : (length + part - 1) / part;
    }

    private native int _send(int aHandle, String aAddress, int aType, byte[] aData);
}
