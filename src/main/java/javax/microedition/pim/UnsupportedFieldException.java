/*
 * Unchecked exception for a string field that is not supported, optionally carrying the field ID,
 * which stays -1 unless the two-argument constructor sets it.
 */
package javax.microedition.pim;

/**
 * <p>This RuntimeException can be thrown by either the 
 *   addString or getString methods 
 * when either method is called with an unsupported String field.</p>
 * 
 */
public class UnsupportedFieldException extends RuntimeException {

	/** Field index. */
	private int iField = -1;
	
	/**
	 * <p>Class constructor.</p>
	 */
	public UnsupportedFieldException() {
	}

	/**
	 * <p>Class constructor.</p>
	 * 
	 * @param aMessage the detail message.
	 */
	public UnsupportedFieldException(String aMessage) {
		// The field ID keeps its default of -1.
		super(aMessage);
	}

	/**
	 * <p>Class constructor.</p>
	 * 
	 * @param aMessage the detail message.
	 * @param aField the id of the unsupported field.
	 */
	public UnsupportedFieldException(String aMessage, int aField) {
		super(aMessage);
		// Stores the given ID without any range check.
		iField = aField;
	}

	/**
	 * <p>Gets the field ID.</p>
	 * 
	 * @return the id of the unsupported field.
	 */
	public int getField() {
		// Returns -1 when built by a constructor that takes no field, although the doc comment
		// above does not mention that value.
		return iField;
	}
}
