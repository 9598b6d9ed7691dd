/*
 * An OBEX PUT. On the client the body written to its output stream is sent, with the headers,
 * when the response code is asked for or the operation is closed; on the server it holds the
 * headers and the body received.
 */
package com.galrara.javax.obex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.HeaderSet;
import javax.obex.Operation;

final class PutOperation implements Operation
{
    private final ClientConnection iClient;
    private HeaderSetImpl iHeaders;
    private final ByteArrayOutputStream iBody;
    private int iResponseCode = -1;

    PutOperation(ClientConnection aClient, HeaderSetImpl aHeaders, ByteArrayOutputStream aBody)
    {
        iClient = aClient;
        iHeaders = aHeaders;
        iBody = aBody;
    }

    public HeaderSet getReceivedHeaders() throws IOException
    {
        if (iClient != null)
            getResponseCode();
        return iHeaders;
    }

    public int getResponseCode() throws IOException
    {
        if (iResponseCode < 0)
        {
            iHeaders = iClient.put(iHeaders, iBody.toByteArray());
            iResponseCode = iHeaders.iResponseCode;
        }
        return iResponseCode;
    }

    public InputStream openInputStream()
    {
        return new ByteArrayInputStream(iBody.toByteArray());
    }

    public OutputStream openOutputStream()
    {
        return iBody;
    }

    public void close() throws IOException
    {
        if (iClient != null)
            getResponseCode();
    }
}
