/*
 * Unchecked exception for adding a value to a field that cannot hold more, optionally carrying the
 * field ID, which stays -1 unless the two-argument constructor sets it.
 */
package javax.microedition.pim;

/**
 * <p>This exception is thrown in an attempt to set 
 *   a value for a field
 *   when no more values can be stored in the field.</p>
 * 
 */
public class FieldFullException extends RuntimeException
{
    /** Field index. */
	private int iField = -1;

	/**
	 * <p>Class constructor.</p>
	 */
	public FieldFullException()
	{
	}

	/**
	 * <p>Class constructor.</p>
	 * 
	 * @param aMessage the detail message.
	 */
	public FieldFullException(String aMessage)
	{
		// The field ID keeps its default of -1.
		super(aMessage);
	}

	/**
	 * <p>Class constructor.</p>
	 * 
	 * @param aMessage the detail message.
	 * @param aField the ID of the field that is full.
	 */
	public FieldFullException(String aMessage, int aField)
	{
		super(aMessage);
        // Stores the given ID without any range check.
        iField = aField;
	}

	/**
	 * <p>Gets the field ID.</p>
	 * 
	 * @return The ID of the field or -1 if the ID of the field
     * is not known.
	 */
	public int getField()
	{
        // Returns -1 for exceptions built without a field ID.
        return iField;
	}

}
