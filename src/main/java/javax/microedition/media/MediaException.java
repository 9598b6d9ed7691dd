/* Checked exception for a media operation that cannot be done, such as a locator no player takes. */
package javax.microedition.media;

public class MediaException extends Exception
{
    public MediaException()
    {
    }

    public MediaException(String aReason)
    {
        super(aReason);
    }
}
