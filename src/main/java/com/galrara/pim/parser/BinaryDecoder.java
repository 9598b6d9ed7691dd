/*
 * Rebuilds a PIMItem from the little-endian record stream that BinaryEncoder produces.
 * decodePIMItem reads record headers of field id, one-byte data type and value count, then passes
 * each value to a type-specific reader that consumes its attributes and payload and adds it to the
 * item. For events, records whose id is in the shared sRepeatRuleFields table, and the date-array
 * record, feed a single RepeatRule instead. That rule is set on the event only after the stream
 * ends.
 */
package com.galrara.pim.parser;

import com.galrara.io.LittleEndianDataInputStream;
import com.galrara.pim.SymbianPIMCustomizerFactory;
import com.galrara.pim.data.PIMData;
import com.galrara.pim.data.PIMFieldValidator;
import com.galrara.util.Array;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.RepeatRule;
import javax.microedition.pim.UnsupportedFieldException;

public final class BinaryDecoder
  {

    /**
     * Field ids that belong to an event's repeat rule rather than to the item. The table is filled
     * on the first event decode and reused by every later call.
     */
    private static int[] sRepeatRuleFields;

    /**
     * Caps the initial buffer and chunk sizes in readBinaryField, so a large declared length is
     * not allocated before its bytes arrive.
     */
    private static final int BINARY_READ_CHUNK_SIZE = 4096;
    
    private BinaryDecoder()
      {
      /**
       * Do nothing constructor
       */
      }

    public static void decodePIMItem(final PIMItem aItem, final InputStream aIn) 
    throws PIMException, java.io.IOException
      {
      // Fields in the stream that are not supported are silently dropped.
      final LittleEndianDataInputStream stream = new LittleEndianDataInputStream(aIn);
      int field;
      int fieldDataType;
      int counter;
      int cnt;
      RepeatRule repeatRule = null;
      final boolean isEvent = (aItem instanceof Event);
      
      if ((isEvent) && (sRepeatRuleFields == null))
          {
          // set up the static array with the fields that 
          // can make up a repeat rule for an event
          repeatRuleSetup();
          }
            
      // read fields from the stream until the end of the stream is reached
      try
      	{
    	  // No count or marker ends this loop: it stops only when a read throws EOFException,
    	  // which the catch below treats as normal completion. Any other exception leaves the item
    	  // partly filled and the repeat rule unset.
    	  while(true)
           {
           // Header layout is an int field id, one data-type byte and a signed short value count;
           // for example, a string field with two values starts with its id, STRING and 2.
           field = stream.readInt();
           fieldDataType = stream.read();
           cnt = stream.readShort();
           
           // Repeat-rule records always carry one value, so the count is ignored and continue
           // skips the loop over values.
           if ((isEvent) && 
               (Array.containsInt(sRepeatRuleFields, field)))
             {
             // One RepeatRule collects every repeat-rule record in the stream and is created on
             // the first one.
             if (repeatRule==null)
               {
               repeatRule=new RepeatRule();	  
               }
        
             readRepeatRuleData(repeatRule, stream, field, fieldDataType);
             continue;            
             }
           
           for (counter = 0; counter < cnt; counter++)
             {
             
             // Each value's bytes are read before the add call, so when the item rejects the field
             // the stream is already at the next value and decoding stays in step.
             try
               { 
               switch (fieldDataType)
                 {
                 case PIMItem.BINARY:
                   // binary
                   readBinaryField(aItem, stream, field);
                   break;
   
                 case PIMItem.BOOLEAN:
                   // boolean
                   final int attrib1 = stream.readInt();
                   final boolean value1 = stream.readBoolean();
                   aItem.addBoolean(field, attrib1, value1);
                   break;
   
                 case PIMItem.DATE:
                   // date
                   final int attrib2 = stream.readInt();
                   final long value2 = stream.readLong();
                   aItem.addDate(field, attrib2, value2);
                   break;
   
                 case PIMItem.INT:
                   // integer
                   final int attrib3 = stream.readInt();
                   final int value3 = stream.readInt();
                   aItem.addInt(field, attrib3, value3);
                   break;
   
                 case PIMItem.STRING:
                   // string
                   readStringField(aItem, stream, field);
                   break;
   
                 case PIMItem.STRING_ARRAY:
                   // string array
                   readStringArrayField(aItem, stream, field);
                   break;
                   
                 // KDATE_ARRAY is the except-date array that BinaryEncoder writes under field id
                 // KEXCEPT_DATES; its dates go into repeatRule, not the item.
                 case PIMData.KDATE_ARRAY:
                   // date array (the except dates of the repeat rule), which may come before
                   // the rule's other records
                   if (repeatRule==null)
                     {
                     repeatRule=new RepeatRule();
                     }
                   readDateArrayField(repeatRule, stream);
                   break;
   
                 // A value of unknown type has no known length and cannot be skipped, so decoding
                 // stops.
                 default:
                   throw new RuntimeException("Problem creating PIMItem datatype=" + fieldDataType);
                 }
               }
             catch (UnsupportedFieldException uexc) 
               {
               // silently drop unsupported fields
               }
             }
           }
      	}
      catch (EOFException uexc) 
      	{
      	// Attaching the rule only at the end lets its fields and except dates appear anywhere in
      	// the stream.
      	if ((isEvent) && (repeatRule!=null))
        	{
        	((Event)aItem).setRepeat(repeatRule);	
        	}
      	}
     }

    /**
     * Read a String field from a stream and add it to the PIMItem
     */
    private static void readStringField(final PIMItem aItem, final LittleEndianDataInputStream aIn, final int aField)
    throws java.io.IOException
      {
      final int attributes = aIn.readInt();
      final String value = aIn.readDescriptorString();
      aItem.addString(aField, attributes, value);
      }

    /**
     * Read a String array field from a stream and add it to the PIMItem 
     * To maintain the expectation that a category string array must be unique, 
     * the addToCategory method is used
     */
    private static void readStringArrayField(final PIMItem aItem, final LittleEndianDataInputStream aIn, final int aField) 
    throws java.io.IOException
      {
      final int attributes = aIn.readInt();
      // The signed short limits the count to 0 to 32767; a negative count is refused before the
      // array is allocated.
      final int cnt = aIn.readShort();
      if (cnt < 0)
        {
        throw new IOException("Invalid string array length: " + cnt);
        }
      final String[] value = new String[cnt];
      for (int loop = 0; loop < cnt; loop++)
        {
        value[loop] = aIn.readDescriptorString();
        }
      /**
       * Categories are added one by one with addToCategory
       * rather than as a string array.
       */
      if (aField == PIMData.KCATEGORIES)
        {
        aItem.getPIMList();
        // KCATEGORIES is the id writePIMCategoriesToStream uses for categories. Each name is added
        // on its own, and a name the list refuses is skipped while the rest are still added.
        for (int loop = 0; loop < cnt; loop++)
          {
          try
            {
            aItem.addToCategory(value[loop]);
            }
          catch (PIMException exception)
            {
            // ignore categories that cannot be added
            }
          }
        }
      else
        {
        // Any other string array is added whole, with its attributes.
        aItem.addStringArray(aField, attributes, value);
        }
      }

    /**
     * Read a binary field from a stream and add it to the PIMItem
     */
    private static void readBinaryField(final PIMItem aItem, final LittleEndianDataInputStream aIn, final int aField) 
    throws java.io.IOException
      {
      final int attributes = aIn.readInt();
      // The length here is a full int, unlike the short counts used elsewhere.
      final int cnt = aIn.readInt();
      if (cnt < 0)
        {
        throw new IOException("Invalid binary field length: " + cnt);
        }
      final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(cnt, BINARY_READ_CHUNK_SIZE));
      final byte[] chunk = new byte[Math.min(cnt, BINARY_READ_CHUNK_SIZE)];
      int remaining = cnt;
      // read may return fewer bytes than asked, so the loop repeats until cnt bytes are in; for
      // example, cnt 10000 takes reads of at most 4096, 4096 and 1808.
      while(remaining > 0)
        {
        final int numberOfBytesRead = aIn.read(chunk, 0, Math.min(remaining, chunk.length));
        // The EOFException reaches decodePIMItem's catch, which treats it the same as the normal
        // end of the stream.
        if (numberOfBytesRead < 0)
            {
            throw new EOFException("Error whilst reading binary field");
            }
        buffer.write(chunk, 0, numberOfBytesRead);
        remaining -= numberOfBytesRead;
        }
      final byte[] value = buffer.toByteArray();
      // value holds exactly cnt bytes, so all of it is added.
      aItem.addBinary(aField, attributes, value, 0, cnt);
      }
    
    private static void repeatRuleSetup()
    	{
        Vector fields = new Vector();
        
    	// Each validator returned by the customizer factory contributes its getField value as a
    	// repeat-rule field id.
    	PIMFieldValidator[] fieldValidators = SymbianPIMCustomizerFactory.getInstance().getFieldValidatorArray(PIMData.REPEAT_RULE);
    	PIMFieldValidator fieldValidator;
    	
	    int counter=0;
	    for (int cnt = fieldValidators.length; counter < cnt; counter++)
	        {
	        fieldValidator = fieldValidators[counter];
	        fields.addElement(new Integer(fieldValidator.getField()));
	        }
	    
	    sRepeatRuleFields = (Array.vectorToIntArray(fields));
    	}
    
    private static void readRepeatRuleData(final RepeatRule aRepeatRule, final LittleEndianDataInputStream aIn, final int aField, final int aFieldDataType)
    throws java.io.IOException
      {
      // the attributes are not used
      aIn.readInt();
    	
      // DATE and INT are the only types serializeRepeatRule writes: END as a date and every other
      // rule field as an int. Any other type stops decoding.
      switch (aFieldDataType)
      	{
        case PIMItem.DATE:
          aRepeatRule.setDate(aField, aIn.readLong());
          break;
  
        case PIMItem.INT:
          // integer
          aRepeatRule.setInt(aField, aIn.readInt());
          break;
  
        default:
          throw new RuntimeException("Illegal type for readRepeatRuleData: " + aFieldDataType);
      	}
      }
    
    private static void readDateArrayField(final RepeatRule aRepeatRule, final LittleEndianDataInputStream aIn) throws java.io.IOException
      {
	  // the attributes are not used
	  aIn.readInt();
	  // After the short count come that many longs, each an except date in milliseconds as the
	  // encoder stores Date.getTime.
	  final int cnt = aIn.readShort();
	  for (int counter=0; counter<cnt; counter++)
	      {
	      aRepeatRule.addExceptDate(aIn.readLong());
	      }
      }
  }
