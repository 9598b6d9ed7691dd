/*
 * Runs the Pim MIDlet and checks two blocks. The first covers contacts: search, categories, vCard,
 * and full and unsupported fields. The second covers events and to-dos: the repeat rule, vCalendar
 * and due dates.
 */
package com.galrara.midp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The example suite's Pim MIDlet: lists, items, searches, categories, repeat rules, vCard and vCalendar. */
public class PimTest
{
    @Test
    public void itemsAreKeptSearchedRepeatedAndConverted() throws Exception
    {
        String[] r = MIDletSuiteAMSTest.start( "-jar", "target/example/example.jar", "-jad", "target/example/example.jad",
                "-midlet", "Pim" );
        assertEquals( r[1], "0", r[0] );
        // The vCard shows its escapes: "\;" in ADR reads back as ";", and the quoted-printable =0A
        // in NOTE reads back as a line break, which the MIDlet prints as '|'.
        assertTrue( r[1], r[1].contains( "list Contacts: VCARD/2.1\nlist Calendar: VCALENDAR/1.0\nlist To-do: VCALENDAR/1.0\n"
                + "contacts [Alice,Bob], matching \"smi\" [Alice], by category Work [Bob]\nmatching a mobile 9876 [Bob]\n"
                + "edited +445555 home true, photo 3 bytes\ncategories [Friends,Colleagues], Bob in [Colleagues]\n"
                + "after delete [Friends], uncategorized [Bob]\nvCard N:Smith;Alice;;;, read back Alice +441234\n"
                + "vCard ADR:;;Calle 5\\; piso 2;;;; NOTE;ENCODING=QUOTED-PRINTABLE:first line=0Asecond line CATEGORIES:Friends\n"
                + "read back street Calle 5; piso 2, note first line|second line\nimported in [Friends]\n"
                + "after remove [Alice]\nsecond name: javax.microedition.pim.FieldFullException: Field is full: 106 max=1 current=1\n"
                + "nickname: javax.microedition.pim.UnsupportedFieldException" ) );
        // The RRULE uses vCalendar 1.0 syntax: weekly every week (W1), on Monday and Wednesday (MO
        // WE), for 6 occurrences (#6).
        assertTrue( r[1], r[1].contains( "party rule cleared, read back, modified true, after commit false\nmeeting dates [0,7,9,14,16]\noccurring in the second week [Meeting], initial only []\n"
                + "RRULE:W1 MO WE #6\nvCalendar read back Meeting, alarm 600, dates [0,7,9,14,16]\n"
                + "due in 15 days Task 1, priority 1, completed false" ) );
    }
}
