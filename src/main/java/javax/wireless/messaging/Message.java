/* A message of a MessageConnection: its address and, once received, its time stamp. */
package javax.wireless.messaging;

import java.util.Date;

public interface Message
{
    String getAddress();

    void setAddress(String aAddress);

    Date getTimestamp();
}
