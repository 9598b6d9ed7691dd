/* One OBEX PUT: the body goes through its streams, the headers with it. */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public interface Operation extends Connection
{
    HeaderSet getReceivedHeaders() throws IOException;

    int getResponseCode() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;
}
