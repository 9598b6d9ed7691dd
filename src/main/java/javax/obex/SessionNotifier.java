/* The server side of OBEX: each accepted session is served by the handler given. */
package javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SessionNotifier extends Connection
{
    Connection acceptAndOpen(ServerRequestHandler aHandler) throws IOException;
}
