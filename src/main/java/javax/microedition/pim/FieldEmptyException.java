/*
 * Unchecked exception for reading an empty field, optionally carrying the field ID, which stays -1
 * unless the two-argument constructor sets it.
 */
package javax.microedition.pim;

/**
 * <p>This exception is thrown in an attempt to retrieve an
 *   empty field.</p>
 * 
 */
public class FieldEmptyException extends RuntimeException
{

    /** Field index. */
	private int iField = -1;

	/**
	 * <p>Class constructor.</p>
	 */
	public FieldEmptyException()
	{
	}

	/**
	 * <p>Class constructor.</p>
	 * 
	 * @param aMessage the detail message.
	 */
	public FieldEmptyException(String aMessage)
	{
		// The field ID keeps its default of -1.
		super(aMessage);
	}

	/**
	 * <p>Class constructor.</p>
	 * 
	 * @param aMessage the detail message.
	 * @param aField the id of the empty field.
	 */
	public FieldEmptyException(String aMessage, int aField)
	{
		super(aMessage);
        // Stores the given ID without any range check.
        iField = aField;
	}

	/**
	 * <p>Gets the field id.</p>
	 * 
	 * @return the ID of the field or <code>-1</code> if the ID
     * of the field is not known.
	 */
	public int getField()
	{
        // Returns -1 for exceptions built without a field ID.
        return iField;
	}
}
