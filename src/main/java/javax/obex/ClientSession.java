/* The client side of an OBEX session. */
package javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Calls go connect, then put for each object, then disconnect; createHeaderSet gives the header
 * set that each call takes.
 */
public interface ClientSession extends Connection
{
    HeaderSet createHeaderSet();

    HeaderSet connect(HeaderSet aHeaders) throws IOException;

    Operation put(HeaderSet aHeaders) throws IOException;

    HeaderSet disconnect(HeaderSet aHeaders) throws IOException;
}
