/* The headers of an OBEX request or reply; a reply also carries its response code. */
package javax.obex;

import java.io.IOException;

public interface HeaderSet
{
    int NAME = 0x01;
    int TYPE = 0x42;
    int LENGTH = 0xC3;

    void setHeader(int aHeaderID, Object aHeaderValue);

    Object getHeader(int aHeaderID) throws IOException;

    int getResponseCode() throws IOException;
}
