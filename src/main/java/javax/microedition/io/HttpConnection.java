/* An HTTP connection: its response code. */
package javax.microedition.io;

import java.io.IOException;

public interface HttpConnection extends ContentConnection
{
    int HTTP_OK = 200;

    int getResponseCode() throws IOException;
}
