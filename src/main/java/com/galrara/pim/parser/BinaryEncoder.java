/*
 * Writes a PIMItem to an output stream as little-endian records that BinaryDecoder reads back.
 * encodePIMItem uses bit flags to choose item fields, categories or both, adds an event's repeat
 * rule when it has one, then writes an EOF int and closes the stream. Every record is an int field
 * id, a data-type byte and a short value count. Each value follows as an attributes int and then
 * its payload.
 */
package com.galrara.pim.parser;

import com.galrara.io.LittleEndianDataOutputStream;
import com.galrara.pim.PIMItemImpl;
import com.galrara.pim.data.PIMData;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.RepeatRule;

/**
 * A static class that writes a PIMItem out to an OutputStream.
 */
public final class BinaryEncoder
  {
    /**
     * Constant for write PIMItem fields
     */
    public final static int FIELDS = 0x01;
    
    /**
     * Constant to write categories
     */
    public final static int CATEGORIES = 0x02;
    
    /**
     * Constant to write both fields and categories
     */
    public final static int ALL = FIELDS | CATEGORIES;

    /**
     * End of file marker
     */
    private static final int EOF = -1;

    private BinaryEncoder()
      {
      /**
       * Do nothing constructor
       */
      }

    public static void encodePIMItem(final PIMItem aItem, final OutputStream aOs, final int aTransferParams)
				  throws PIMException, IOException
      {
      final LittleEndianDataOutputStream stream = new LittleEndianDataOutputStream(aOs);
      
      // The EOF int follows all records, so -1 stands where the next field id would be.
      writePIMItemToStream(aItem, stream, aTransferParams);
      // write eof marker
      stream.writeInt(EOF);
      stream.close();
	  }
    
    /**
     * The flags are tested separately: FIELDS alone omits categories, CATEGORIES alone omits
     * fields, and ALL writes both. With neither bit set, an event's repeat rule is still written.
     */
    private static void writePIMItemToStream(final PIMItem aItem, final LittleEndianDataOutputStream aOs, final int aTransferParams) throws IOException
      {
      // write the fields to the stream
      if ((aTransferParams & FIELDS) == FIELDS)
        {
        writePIMFieldsToStream(aItem, aOs);
        }

      // then write the categories to the stream
      if ((aTransferParams & CATEGORIES) == CATEGORIES)
        {
        writePIMCategoriesToStream(aItem, aOs);
        }
      
      if (aItem instanceof Event)
        { 
        serializeRepeatRule(aOs, (Event)aItem);
        }
      }

	private static void writePIMFieldsToStream(final PIMItem aItem, final LittleEndianDataOutputStream aOs) throws IOException
	  {
	  // The cast requires the PIMItemImpl implementation, since getAllFields comes from it; any
	  // other PIMItem fails with ClassCastException.
	  final int[] fields = ((PIMItemImpl)aItem).getAllFields();
	  int field;
	  int dataType;
	  int values;
    final int fieldLength = fields.length;
    
	  for (int j = 0; j < fieldLength; j++)
	    {
	    field = fields[j];
	    dataType = aItem.getPIMList().getFieldDataType(field);
	    values = aItem.countValues(field);
	    // write field id and datatype
	    aOs.writeInt(field);
	    // write keeps only the low eight bits of the type, and writeShort the low sixteen bits of
	    // the count, matching the decoder's byte and short reads.
	    aOs.write(dataType);
	    aOs.writeShort(values);
	    // write the number, and contents of the values
	    for (int i = 0; i < values; i++)
	      {
	      // each field may have different attributes
	      aOs.writeInt(aItem.getAttributes(field, i));
	      // The attributes int was written just above for every value of every type, so the
	      // payload always follows it.
	      switch (dataType)
	        {
	        case PIMItem.STRING:
	          {
	          writeString(aOs, aItem.getString(field, i));
	          }
	        break;
	
	        case PIMItem.INT:
	          {
	          aOs.writeInt(aItem.getInt(field, i));
	          }
	        break;
	
	        case PIMItem.BINARY:
	          {
	          writeBinary(aOs, aItem.getBinary(field, i));
	          }
	        break;
	
	        case PIMItem.DATE:
	          {
	          aOs.writeLong(aItem.getDate(field, i));
	          }
	        break;
	
	        case PIMItem.BOOLEAN:
	          {
	          aOs.writeBoolean(aItem.getBoolean(field, i));
	          }
	        break;
	
	        case PIMItem.STRING_ARRAY:
	          {
	          writeStringArray(aOs, aItem.getStringArray(field, i));
	          }
	        break;
	
	        default:
	          // Only the six item types are handled here; date arrays come only from
	          // serializeRepeatRule.
	          throw new RuntimeException("Problem creating PIMItem stream");
	        }
	      }
	    }
	  }
  /**
   * Method to write the categories of a pim item out to a stream
   */
  private static void writePIMCategoriesToStream(final PIMItem aItem, final LittleEndianDataOutputStream aOs) throws IOException
    {
    // All categories go out as one STRING_ARRAY record under id KCATEGORIES, with count 1, which
    // readStringArrayField splits back into individual categories.
    String[] categories = aItem.getCategories();
    // If no categories exist nothing is output to the stream
    if (categories.length > 0)
      {
      // field id used for the categories
      aOs.writeInt(PIMData.KCATEGORIES);
      // String array datatype = 5
      aOs.write(PIMItem.STRING_ARRAY);
      // we only support one string array (of categories)
      aOs.writeShort(1);
      // attributes are currently unused
      aOs.writeInt(PIMItem.ATTR_NONE);
      // write out the category string array
      writeStringArray(aOs, categories);
      }
    }

    private static void writeString(final LittleEndianDataOutputStream aOs, final String aString) throws IOException
      {
      // A string is written as its char length as an int, then writeChars of its chars; null is
      // written as length 0 with no chars.
      if (aString != null)
        {
        aOs.writeInt(aString.length());
        aOs.writeChars(aString);
        }
      else
        {
        aOs.writeInt(0);
        }
      }

    private static void writeStringArray(final LittleEndianDataOutputStream aOs, final String[] aArray) throws IOException
      {
      final int cnt = aArray.length;
      // A short count precedes the strings, the layout readStringArrayField reads.
      aOs.writeShort(cnt);
      for (int loop = 0; loop < cnt; loop++)
        {
        writeString(aOs, aArray[loop]);
        }
      }

    private static void writeBinary(final LittleEndianDataOutputStream aOs, final byte[] aBinary) throws IOException
      {
      // The length is a full int, so blocks beyond a short count fit; readBinaryField reads it the
      // same way.
      final int cnt = aBinary.length;
      // write the length
      aOs.writeInt(cnt);
      // write the binary block
      aOs.write(aBinary, 0, cnt);
      }
    
	public static void serializeRepeatRule(final LittleEndianDataOutputStream aOs, final RepeatRule aRule)
	  throws IOException
	  {
      final int[] repeatFields = aRule.getFields();
      final int cnt = repeatFields.length;
      int field;
      
      // Each rule field becomes its own record with count 1 and ATTR_NONE: END as a DATE, every
      // other field as an INT, the two types readRepeatRuleData accepts.
      for (int counter = 0; counter < cnt; counter++)
        {
        field=repeatFields[counter];
        aOs.writeInt(field);
        
        if (field==RepeatRule.END)
          {
          final long value = aRule.getDate(field);
          // date
          aOs.write(PIMItem.DATE);
          aOs.writeShort(1);
          aOs.writeInt(PIMItem.ATTR_NONE);
          aOs.writeLong(value);
          }
        else
          {
          final int value = aRule.getInt(field);
          // int
          aOs.write(PIMItem.INT);
          aOs.writeShort(1);
          aOs.writeInt(PIMItem.ATTR_NONE);
          aOs.writeInt(value);
          }
        }

      final Enumeration exceptDates = aRule.getExceptDates();
      
      // The dates are copied first because their count must be written before them, and an
      // Enumeration gives no size.
      final Vector dates=new Vector();
      while (exceptDates.hasMoreElements())
        {
        dates.addElement(exceptDates.nextElement());
        }
      
      final int len=dates.size();
      
      // write the date array: field id KEXCEPT_DATES, datatype KDATE_ARRAY
      if (len > 0)
        {
        // The record is written only when dates exist; for example, two dates give id
        // KEXCEPT_DATES, type KDATE_ARRAY, count 1, ATTR_NONE, length 2 and two longs.
        aOs.writeInt(PIMData.KEXCEPT_DATES);
        aOs.write(PIMData.KDATE_ARRAY);
        aOs.writeShort(1);
        aOs.writeInt(PIMItem.ATTR_NONE);
        aOs.writeShort(len);
          
        for (int counter = 0; counter < len; counter++)
          {
          // Each element must be a Date; its millisecond value is stored.
          aOs.writeLong(((Date)dates.elementAt(counter)).getTime());
          }
        }
      }

    private static void serializeRepeatRule(final LittleEndianDataOutputStream aOs, final Event aEvent)
      throws IOException
      {
      final RepeatRule repeatRule = aEvent.getRepeat();
      
      // An event without a repeat rule adds no records.
      if (repeatRule==null)
        {
        return;
        }
      
      serializeRepeatRule(aOs, repeatRule);
      }

  }
