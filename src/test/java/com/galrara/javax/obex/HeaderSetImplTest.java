/*
 * Writes one header of each OBEX encoding and serializes the set. The top two bits of the ID pick
 * the encoding: 0x01 is text, 0x42 and 0x46 are byte sequences, 0x93 is one byte and 0xC3 is four
 * bytes. It then appends an end-of-body header and parses the packet back.
 */
package com.galrara.javax.obex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.obex.HeaderSet;

import org.junit.Test;

/** OBEX headers of each form, written and read back, with body headers going to the body. */
public class HeaderSetImplTest
{
    @Test
    public void eachHeaderFormReadsBackAsWritten() throws Exception
    {
        HeaderSetImpl sent = new HeaderSetImpl( 0 );
        // An empty name must come back as "", not as null.
        sent.setHeader( HeaderSet.NAME, "" );
        sent.setHeader( HeaderSet.TYPE, "text/plain" );
        sent.setHeader( 0x46, new byte[] { 1, 2 } );
        sent.setHeader( 0x93, new Byte( (byte) 0xF0 ) );
        // The largest unsigned four-byte value, so a sign-extended read would fail the check as
        // -1.
        sent.setHeader( HeaderSet.LENGTH, new Long( 0xFFFFFFFFL ) );
        byte[] headers = sent.toBytes();
        // Five more bytes: the end-of-body ID, a two-byte length of 5 (3 header bytes plus 2 data
        // bytes), then the data 7 and 8. packet[headers.length + 1] stays 0 as the length's high
        // byte.
        byte[] packet = new byte[ headers.length + 5 ];
        System.arraycopy( headers, 0, packet, 0, headers.length );
        packet[ headers.length ] = ObexConnection.END_OF_BODY;
        packet[ headers.length + 2 ] = 5;
        packet[ headers.length + 3 ] = 7;
        packet[ headers.length + 4 ] = 8;
        HeaderSetImpl received = new HeaderSetImpl( 0 );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        received.read( packet, 0, body );
        assertEquals( "", received.getHeader( HeaderSet.NAME ) );
        assertEquals( "text/plain", received.getHeader( HeaderSet.TYPE ) );
        assertArrayEquals( new byte[] { 1, 2 }, (byte[]) received.getHeader( 0x46 ) );
        assertEquals( new Byte( (byte) 0xF0 ), received.getHeader( 0x93 ) );
        assertEquals( new Long( 0xFFFFFFFFL ), received.getHeader( HeaderSet.LENGTH ) );
        assertArrayEquals( new byte[] { 7, 8 }, body.toByteArray() );
    }
}
