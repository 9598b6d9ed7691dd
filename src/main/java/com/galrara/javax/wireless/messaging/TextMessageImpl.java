/* A text message; it is sent as UTF-8. */
package com.galrara.javax.wireless.messaging;

import java.io.UnsupportedEncodingException;

import javax.wireless.messaging.TextMessage;

public class TextMessageImpl extends MessageImpl implements TextMessage
{
    /**
     * Null until setPayloadText is called.
     */
    private String iText;

    public TextMessageImpl(String aAddress, long aTimestamp)
    {
        super(aAddress, aTimestamp);
    }

    public String getPayloadText()
    {
        return iText;
    }

    public void setPayloadText(String aText)
    {
        iText = aText;
    }

    byte[] payload()
    {
        try
        {
            // The text is re-encoded on each call, so it reflects the latest setPayloadText. A
            // null text is sent as an empty array.
            return iText == null ? new byte[0] : iText.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // Every Java platform must support UTF-8. Rethrowing unchecked keeps payload() free of
            // a throws clause.
            throw new RuntimeException(ex.toString());
        }
    }
}
