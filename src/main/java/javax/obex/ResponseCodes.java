/* OBEX response codes, final bit set. */
package javax.obex;

public class ResponseCodes
{
    public static final int OBEX_HTTP_OK = 0xA0;
    public static final int OBEX_HTTP_NOT_IMPLEMENTED = 0xD1;
}
