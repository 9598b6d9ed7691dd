/*
 * Opens tcpobex: URLs as OBEX connections over TCP. The same address is reopened with the socket
 * scheme through Connector, and the result is wrapped in an Acceptor (server) or a
 * ClientConnection (client), with 8192-byte packets on both.
 */
package com.galrara.midp.io.protocol.tcpobex;

import com.galrara.gcf.GCFConnector;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.javax.obex.Acceptor;
import com.galrara.javax.obex.ClientConnection;
import com.galrara.javax.obex.DEBUG;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class Protocol extends ProtocolBase
{

	public Protocol()
	    {
        // declares the server client session manager class names
        super("tcpobex.client", "tcpobex.server");
	    }

	int iServerHandle  = GCFConnector.getServerHandle();
  int iSessionHandle = 0;

	public Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
	        throws IOException
	    {
  	  DEBUG.println("openConnection Tcpobex, aURI: " + aUri);

        Connection tcpObexConn = null;
			  String connectionUri;
        int maxPacketLength  = 0;

				// replace the "tcpobex" scheme with "socket" for the transport connection
				int index = aUri.toString().indexOf(":");
				connectionUri = "socket"+aUri.toString().substring(index, aUri.toString().length());
				DEBUG.println("parsed Connection URI : " + connectionUri);
        maxPacketLength  = 8192;

        if (isServerConnection(aUri))
        {
          // For a socket URL with no host, Connector.open is expected to return a notifier; the
          // cast relies on this.
          StreamConnectionNotifier streamConnNotifier = (StreamConnectionNotifier)Connector.open(connectionUri);

          tcpObexConn = new Acceptor(streamConnNotifier, maxPacketLength);
        } else {
          StreamConnection streamConn = (StreamConnection)Connector.open(connectionUri);
      		tcpObexConn = new ClientConnection(streamConn, maxPacketLength);
        }

		        return tcpObexConn;
	    }

	    public boolean isStreamConnection(URI aUri)
	    {
		    return true;
	    }

      public boolean isServerConnection(URI aUri)
          {
         return aUri.getHost().length() == 0;
          }
}
