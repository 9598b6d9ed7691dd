/*
 * Opens irdaobex: URLs as OBEX connections over IrDA TinyTP. A server URL wraps a TinyTP server
 * notifier in an Acceptor. A client URL opens a TinyTP connection and wraps it in a
 * ClientConnection whose packet size is the smaller of the transport's maximum and 512 bytes. Most
 * of the steps are traced through DEBUG output.
 */
package com.galrara.midp.io.protocol.irdaobex;

import com.galrara.gcf.GCFConnector;
import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.javax.obex.Acceptor;
import com.galrara.javax.obex.ClientConnection;
import com.galrara.javax.obex.DEBUG;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Protocol extends ProtocolBase
{

	public Protocol()
	    {
        // declares the server client session manager class names
        super("irdaobex.client", "irdaobex.server");
	    }

	int iServerHandle  = GCFConnector.getServerHandle();
  int iSessionHandle = 0;
  static final String OBEXLOCALHOST = "localhost";
  /**
   * Upper bound on the OBEX packet size on both the server and the client path.
   */
  static final int MAXGCFSTREAMPACKETSIZE = 512;

	public Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
	        throws IOException
	    {
  	  DEBUG.println("com.galrara.midp.io.protocol.irdaobex openConnection irdaobex, aURI: " + aUri);

        Connection irTTPConn = null;

        int maxPacketLength  = MAXGCFSTREAMPACKETSIZE;


        if (isServerConnection(aUri))
        {
          DEBUG.println("com.galrara.midp.io.protocol.irdaobex openConnection irdaobex is a Server Connection");
          DEBUG.println("streamConnNotifier = new IrTinyTpServerConnectionImp +");
          IrTinyTpServerConnectionImpl streamConnNotifier = new IrTinyTpServerConnectionImpl(aUri, aMode);
          DEBUG.println("streamConnNotifier = new IrTinyTpServerConnectionImp -");
          DEBUG.println("ConnectionFactory.openServerConnection(streamConnNotifier... +");
          // The server path uses the full 512 bytes without asking the transport for its maximum.
          irTTPConn =
                  new Acceptor(streamConnNotifier, MAXGCFSTREAMPACKETSIZE);
          DEBUG.println("ConnectionFactory.openServerConnection(streamConnNotifier... +");
        } else {
          DEBUG.println("com.galrara.midp.io.protocol.irdaobex openConnection irdaobex is a Client Connection");

          IrTinyTpConnectionSession session = IrTinyTpConnectionSession.getSession();
          IrTinyTpConnectionImpl imp = new IrTinyTpConnectionImpl(aUri, session, aMode);


      		// Open the connection
          DEBUG.println("com.galrara.midp.io.protocol.irdaobex \timp.open()+");
      		// The connection is opened before getMaxPacketSize is called.
      		imp.open();
          DEBUG.println("com.galrara.midp.io.protocol.irdaobex \tiimp.getMaxPacketSize(+");
          maxPacketLength = imp.getMaxPacketSize();
          // Takes the smaller value. For example, a transport maximum of 2048 gives 512, and 300
          // gives 300.
          int packetLength = (maxPacketLength < MAXGCFSTREAMPACKETSIZE)? maxPacketLength: MAXGCFSTREAMPACKETSIZE;
          DEBUG.println("com.galrara.midp.io.protocol.irdaobex \timp.getMaxPacketSize-: "+maxPacketLength+"Size we use: "+packetLength);
      		irTTPConn =
                  new ClientConnection(imp, packetLength);
        }

		        return irTTPConn;
	    }

	    public boolean isStreamConnection(URI aUri)
	    {
		    return true;
	    }

      public boolean isServerConnection(URI aUri)
          {
         DEBUG.println("isServerConnection + ");
         String host = aUri.getHost();
         DEBUG.println("isServerConnection host: "+host);
         // A URL is a server URL when its host is empty or starts with "localhost". Because
         // startsWith is used, any host beginning with "localhost" counts.
         if (host.length() != 0 && !host.startsWith(OBEXLOCALHOST)) {
           DEBUG.println("isServerConnection - false ");
           return false;
         }
         DEBUG.println("isServerConnection - true ");
         return true;
          }
}
