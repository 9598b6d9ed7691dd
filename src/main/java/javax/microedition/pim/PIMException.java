/* Checked exception for a PIM operation that fails, such as on a closed list. */
package javax.microedition.pim;

public class PIMException extends Exception
{
    public PIMException()
    {
    }

    public PIMException(String aMessage)
    {
        super(aMessage);
    }
}
