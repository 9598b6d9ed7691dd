/* Answers the requests of an OBEX session; what a subclass does not take is not implemented. */
package javax.obex;

public abstract class ServerRequestHandler
{
    public int onConnect(HeaderSet aRequest, HeaderSet aReply)
    {
        return ResponseCodes.OBEX_HTTP_OK;
    }

    public void onDisconnect(HeaderSet aRequest, HeaderSet aReply)
    {
    }

    public int onPut(Operation aOperation)
    {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }
}
