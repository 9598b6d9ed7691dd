/*
 * Abstract factory for personal information lists: it defines the access-mode and list-type
 * constants, provides a lazily created shared instance, and declares the operations a concrete
 * implementation must supply. getInstance creates a PIMInstance on its first call and returns that
 * same object afterwards, with sLock serializing the creation. The abstract methods list available
 * lists, report serial formats, open a list in a given mode and optionally a category, and convert
 * items to and from a serial format. The mode constants and the list-type constants both use the
 * values 1 to 3, so an int means something only by the parameter it is passed in.
 */
package javax.microedition.pim;

import com.galrara.pim.PIMInstance;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * <p>Abstract Class PIM defines static fields used in other PIM classes 
 * and is the factory class for obtaining a concrete instances of 
 * PIMLists.</p>
 * 
 */
public abstract class PIM
{
    /**
	 * Access mode used when opening PIM data 
	 * indicating read-only access.
	 */
	public static final int READ_ONLY = 1;
    
    /**
	 * Access mode used when opening PIM data 
	 * indicating write-only access.
	 */
	public static final int WRITE_ONLY = 2; 

    /**
	 * Access mode used when opening PIM data
     * indicating read-write access.
	 */
	public static final int READ_WRITE = 3;  

    /**
	 *  Type value used to identify a Contact list.
     * @see PIMList
	 */
	public static final int CONTACT_LIST = 1;
    
    /**
	 *  Type value used to identify an Event list.
     * @see PIMList
	 */
	public static final int EVENT_LIST = 2;
    
    /**
	 *  Type value used to identify a ToDo list.
     * @see PIMList
	 */
	public static final int TODO_LIST = 3;

	/** Synchronization object. */
	private static final Object sLock = new Object();
    
    /** PIM instance. */
	private static PIM sPIMInstance;
    
    /**
	 * <p>Default constructor for objects of class PIM.</p>
	 */
    protected PIM()
    {
    }
    
	 /**
	 * <p>Returns the singleton instance of the PIM class.</p>
 	 * 
	 * @return An instance of a PIM
	 */
	public static PIM getInstance()
	{
		// Synchronized for thread safety.
		synchronized (sLock)
			{
			// The null test and the creation sit in the same synchronized block, so two threads
			// calling for the first time cannot each create an instance; without the lock both
			// could see null and the second assignment would replace the first object.
			if (sPIMInstance == null ) 
				{
				// The shared object is a PIMInstance; the protected constructor is what allows
				// that subclass to be instantiated here.
				sPIMInstance = new PIMInstance ();
				}
			}			
		// Read after the lock is released; the field is assigned only inside the block above and
		// never reset to null, so once created every call returns the same object.
		return sPIMInstance;
	}
    
    /**
	 * <p>Obtains an array of strings
	 * denoting the names of the lists available of the given type.</p>
 	 * 
	 * @param aPimListType type of PIM list to list.
     * May be <code>PIM.CONTACT_LIST</code>, <code>PIM.EVENT_LIST</code>, 
     * or <code>PIM.TODO_LIST</code>.
     * @return String array of names of lists of specified type.
	 * @throws UnsupportedOperationException If the underlying platform API does not
 	 *	                    support the specified PIM list type.
	 * @throws IllegalArgumentException if the value of <code>pimListType</code>
	 *                                  is not one of the allowed values.
	 */
     public abstract String [] listPIMLists (int aPimListType);
    
    /**
	 * <p>Enumerates the serial formats supported by the 
	 * implementation for the given <code>pimListType</code>.</p>
	 * 
	 * <p>This method returns an array of Strings, each of which is a
	 * MIME media type, e.g., "text/x-vCard".</p>
	 * 
	 * @param aPimListType The type of PIM list being requested:
     * <code>PIM.CONTACT_LIST</code>, <code>PIM.EVENT_LIST</code>,
     * or <code>PIM.TODO_LIST</code>.
     * @return An array of Strings representing the 
     * types of serial formats supported by the
	 * implementation.
	 * @throws IllegalArgumentException if the value of 
     * <code>pimListType</code> is not one of the allowed values.
     * @throws UnsupportedOperationException if no formats are supported.
     */
     public abstract String [] supportedSerialFormats (int aPimListType);
    
    /**
	 * <p>Opens a PIMList (Contact, Event, or ToDo).</p>
	 * 
	 * <p>Only complete lists will be opened.  Opening a PIMList with a
	 * specific category can be done with 
     * <code>PIM.openPIMList(int pimListType, int mode, String category)</code>.</p>
	 * 
	 * @param aPimListType The type of PIM list being requested:
     * <code>PIM.CONTACT_LIST</code>, <code>PIM.EVENT_LIST</code>, 
     * or <code>PIM.TODO_LIST</code>.
	 * @param aMode access mode for the list, either read-only, 
     * write-only, or read-write.
	 * @return a PIMList
	 * @throws javax.microedition.pim.PIMException if some other error occurs.
	 * @throws SecurityException if the application does not have permission
	 *        to access the PIM lists in the specified mode.
	 * @throws UnsupportedOperationException if the virtual machine
	 *        does not support PIM lists.
	 * @throws IllegalArgumentException if the <code>pimListType</code>
	 * or <code>mode</code> is not one of the allowed values.
	 */
	public abstract PIMList openPIMList (int aPimListType, int aMode)
			throws PIMException;
	 
    /**
	 * <p>Opens a PIMList (Contact, Event, or ToDo) with a given category.
	 * Opening a PIMList with a specific category can only be done if 
     * that PIMList supports
	 * categories i.e., if the PIMList supports the 
     * <code>String[] PIMList.getCategories ()</code> method.</p>
	 * 
	 * @param aPimListType The type of PIM list being requested:
     * <code>PIM.CONTACT_LIST</code>, <code>PIM.EVENT_LIST</code>, 
     * or <code>PIM.TODO_LIST</code>.
     * @param aMode access mode for the category, either read-only, 
     * write-only, or read-write.
	 * @param aCategory is a String that indicates the category being accessed.
	 * @return a PIMList
	 * @throws javax.microedition.pim.PIMException if some other error occurs.
	 * @throws SecurityException if the application does not have permission
	 * to access the PIM lists in the specified mode.
	 * @throws UnsupportedOperationException if the virtual machine
	 * does not support PIMLists or PIMLists with categories.
	 * @throws IllegalArgumentException if <code>pimListType</code>
     * or <code>mode</code> is not one of the allowed values.
	 */
	public abstract PIMList openPIMList (int aPimListType, int aMode, String aCategory)
			throws PIMException;
    
    /**
	 * <p>Writes a PIMItem to an output stream in the given serial format,
     * e.g. "text/x-vCard".</p>
	 * 
	 * @param aItem The PIMItem to be serialized to the given
     * <code>OutputStream</code>.
	 * @param aStream The OutputStream to receive the serialized item.
     * @param aEncoding The desired encoding to use for the formatted data. 
     * If <code>null</code>, 
     * the default encoding is used.
	 * @param aType The desired serial format.
	 * @throws IllegalArgumentException if any of the parameters are 
     * <code>null</code>.
	 * @throws PIMException if some other error occurs.
	 * @throws UnsupportedEncodingException if the requested encoding is not 
     * supported by the implementation.
     * @throws UnsupportedOperationException if the implementation does not 
     * support the requested serial format or encoding.
	 */
    public abstract void toSerialFormat (PIMItem aItem,
                    OutputStream aStream,
			        String aEncoding,
                    String aType)
		throws PIMException,UnsupportedEncodingException ;

    /**
     * <p>Reads in an array of PIMItems from an input stream.
     * The implementation is responsible for reading in its incoming data.</p>
     *
	 * @param aIs The InputStream to read.
	 * @param aType The second argument describing the serialized data.
	 * @return the PIMItems read from the stream.
	 * @throws IllegalArgumentException if any of the parameters are
     * <code>null</code> or for an empty stream.
	 * @throws PIMException if some other error occurs.
	 * @throws UnsupportedEncodingException if the requested encoding is not 
     * supported by the implementation.
     * @throws UnsupportedOperationException if the implementation 
     * does not support the requested serial format or encoding.
	 */
	public abstract PIMItem[] fromSerialFormat (InputStream aIs, String aType)
			throws PIMException,UnsupportedEncodingException;
    
} // END CLASS
