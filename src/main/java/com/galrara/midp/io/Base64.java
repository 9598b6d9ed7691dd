/*
 * Encodes a slice of a byte array as standard Base64 text, padded with '='. Full 3-byte groups are
 * packed into a 24-bit buffer and split into four 6-bit alphabet indices. A tail of one or two
 * bytes is shifted so that its bits fill two or three characters, and '=' completes the group of
 * four.
 */
package com.galrara.midp.io;

/**
 * Base64 Encoder.
 *
 */
public final class Base64
    {

    /**
     * The 64-character alphabet; a 6-bit value from 0 to 63 picks its character by position.
     */
    private static final String CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static final char PAD_CHAR = '=';
 

    /**
     * The private constructor blocks instantiation, since encode is static.
     */
    private Base64(){}

    /**
     * Encodes a array of bytes using Base64 encoding scheme.
     * 
     * @param aData       The data needs to be encoded   
     * @param aOffset     - The starting point of encoding
     * @param aLength     - The data length
     *
     * @return String - The encoded string
     */
    public static String encode(byte[] aData, int aOffset, 
    		           int aLength)
        {
        // The return string holds the result
        StringBuffer result = new StringBuffer(); 
        /* bytesLeft is the total of the number of bytes left to be encoded
           in the input bytes array. As bytes are encoded, this value will be
           decremented by the number of bytes that were encoded. */ 
        int bytesLeft = aLength;
        int buffer = 0; 
        int offset = aOffset;
        
        // We start by encoding all complete blocks of 3 bytes as 4 Base64 characters
        while (bytesLeft >= 3)
            {
            // The input bytes "Man" (0x4D 0x61 0x6E) form 0x4D616E, which splits into 19, 22, 5
            // and 46, giving "TWFu".
            buffer |= (aData[offset++] & 0xFF) << 16;
            buffer |= (aData[offset++] & 0xFF) << 8;
            buffer |=  aData[offset++] & 0xFF;
            result.append(CHARS.charAt((buffer >> 18) & 0x3F));
            result.append(CHARS.charAt((buffer >> 12) & 0x3F));
            result.append(CHARS.charAt((buffer >> 6 ) & 0x3F));
            result.append(CHARS.charAt((buffer      ) & 0x3F));
            bytesLeft -= 3;
            // The buffer is cleared so bits from this group do not leak into the next one.
            buffer = 0;
            }
        
        // If there remain 1 or 2 bytes to be encoded, pad with 
        // the appropriate number of '=' characters
        switch (bytesLeft)
            {
          case 1: // 1 input byte remaining; encode as 2 digits followed by two '='                                   
              // Shifting by 4 pads the 8 bits to 12, so one byte 0x4D gives indices 19 and 16,
              // which encode as "TQ==".
              buffer |= (aData[offset++] & 0xFF) << 4;
              result.append(CHARS.charAt((buffer >> 6 ) & 0x3F));
              result.append(CHARS.charAt((buffer      ) & 0x3F));
              result.append(PAD_CHAR);
              result.append(PAD_CHAR);
              break;         
          
          case 2: // 2 bytes remaining; encode as 3 digits followed by '=' 
              // The two bytes are shifted to fill 18 bits, so "Ma" gives 19, 22 and 4, which
              // encode as "TWE=".
              buffer |= (aData[offset++] & 0xFF) << 10;
              buffer |= (aData[offset++] & 0xFF) << 2;
              result.append(CHARS.charAt((buffer >> 12) & 0x3F));
              result.append(CHARS.charAt((buffer >> 6 ) & 0x3F));
              result.append(CHARS.charAt((buffer      ) & 0x3F));
              result.append(PAD_CHAR);
              break;          
          
          case 0:
              // No bytes left to encode, encoding is complete
              break;
          // Only a negative aLength gets here, since the loop leaves 0, 1 or 2 for any
          // non-negative length.
          default:
              // This case should never happen, 
              // bytesLeft must be 0, 1, or 2
              throw new RuntimeException(
              "Base64.encode bytesLeft == " + bytesLeft + " !");                                
            }
        return result.toString();
        }
}
