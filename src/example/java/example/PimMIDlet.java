package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

/** The example suite's PIM MIDlet: contacts, events with a repeat rule, to-dos, categories, vCard and vCalendar. */
public class PimMIDlet extends MIDlet
{
    /**
     * One day in milliseconds; added to MONDAY to place dates, and divided out again in days to
     * print offsets.
     */
    private static final long DAY = 86400000L;
    private static final long MONDAY = 1767002400000L; // 2025-12-29 10:00 UTC, a Monday

    protected void startApp()
    {
        try
        {
            PIM pim = PIM.getInstance();
            int[] types = { PIM.CONTACT_LIST, PIM.EVENT_LIST, PIM.TODO_LIST };
            for ( int i = 0; i < types.length; i++ )
            {
                // The first name listed is taken as the list's name and reused for the named
                // write-only open.
                String name = pim.listPIMLists( types[ i ] )[ 0 ];
                pim.openPIMList( types[ i ], PIM.READ_ONLY ).close();
                pim.openPIMList( types[ i ], PIM.WRITE_ONLY, name ).close();
                System.out.println( "list " + name + ": " + pim.supportedSerialFormats( types[ i ] )[ 0 ] );
            }
            contacts( pim );
            events( pim );
            todos( pim );
        }
        catch ( Exception e )
        {
            System.out.println( "error " + e );
        }
        notifyDestroyed();
    }

    private static void contacts( PIM aPim ) throws Exception
    {
        ContactList list = (ContactList) aPim.openPIMList( PIM.CONTACT_LIST, PIM.READ_WRITE );
        // Both categories are added to the list before any contact is put into them.
        list.addCategory( "Friends" );
        list.addCategory( "Work" );
        Contact alice = contact( list, "Alice", "Smith", "+441234" );
        alice.addDate( Contact.BIRTHDAY, PIMItem.ATTR_NONE, 0 );
        alice.addBinary( Contact.PHOTO, PIMItem.ATTR_NONE, new byte[] { 1, 2, 3 }, 0, 3 );
        alice.addToCategory( "Friends" );
        // The array is sized by the list so the street index is in range; other parts stay null.
        // The street holds a semicolon, the separator of vCard ADR components, to show how
        // serialization treats it.
        String[] address = new String[ list.stringArraySize( Contact.ADDR ) ];
        address[ Contact.ADDR_STREET ] = "Calle 5; piso 2";
        alice.addStringArray( Contact.ADDR, PIMItem.ATTR_NONE, address );
        // The line break in the note shows how multi-line text is written to and read back from
        // the vCard.
        alice.addString( Contact.NOTE, PIMItem.ATTR_NONE, "first line\nsecond line" );
        alice.commit();
        Contact bob = contact( list, "Bob", "Jones", "+449876" );
        bob.addToCategory( "Work" );
        bob.commit();
        // Under the PIM API rules, a string search matches items with any field containing the
        // text regardless of case, so "smi" finds the contact whose family name contains it.
        System.out.println( "contacts " + names( list.items() ) + ", matching \"smi\" " + names( list.items( "smi" ) )
                + ", by category Work " + names( list.itemsByCategory( "Work" ) ) );
        // A pattern item matches contacts whose TEL contains "9876", which the second contact's
        // number does.
        Contact pattern = list.createContact();
        pattern.addString( Contact.TEL, Contact.ATTR_MOBILE, "9876" );
        System.out.println( "matching a mobile 9876 " + names( list.items( pattern ) ) );
        // Replaces value 0 of TEL together with its attributes; after the commit, a fresh search
        // reads back the new number and the ATTR_HOME check.
        bob.setString( Contact.TEL, 0, Contact.ATTR_HOME, "+445555" );
        bob.commit();
        Contact read = (Contact) list.items( "Bob" ).nextElement();
        System.out.println( "edited " + read.getString( Contact.TEL, 0 ) + " home "
                + ( read.getAttributes( Contact.TEL, 0 ) == Contact.ATTR_HOME ) + ", photo "
                + alice.getBinary( Contact.PHOTO, 0 ).length + " bytes" );
        // Renaming keeps membership, so the second contact's categories now show the new name.
        list.renameCategory( "Work", "Colleagues" );
        System.out.println( "categories " + join( list.getCategories() ) + ", Bob in "
                + join( ( (Contact) list.items( "Bob" ).nextElement() ).getCategories() ) );
        // With false, items left without a category are kept rather than deleted, so the second
        // contact appears under UNCATEGORIZED.
        list.deleteCategory( "Colleagues", false );
        System.out.println( "after delete " + join( list.getCategories() ) + ", uncategorized "
                + names( list.itemsByCategory( PIMList.UNCATEGORIZED ) ) );
        ByteArrayOutputStream card = new ByteArrayOutputStream();
        // Serializes the first contact as vCard 2.1 in UTF-8 and parses it back; element 0 of the
        // returned array is that single item.
        aPim.toSerialFormat( alice, card, "UTF-8", "VCARD/2.1" );
        Contact back = (Contact) aPim.fromSerialFormat( new ByteArrayInputStream( card.toByteArray() ), "UTF-8" )[ 0 ];
        String text = card.toString();
        System.out.println( "vCard " + line( text, "N:" ) + ", read back "
                + back.getStringArray( Contact.NAME, 0 )[ Contact.NAME_GIVEN ] + " " + back.getString( Contact.TEL, 0 ) );
        System.out.println( "vCard " + line( text, "ADR" ) + " " + line( text, "NOTE" ) + " " + line( text, "CATEGORIES" ) );
        // Line breaks in the read-back note become '|' so the printout stays on one line.
        System.out.println( "read back street " + back.getStringArray( Contact.ADDR, 0 )[ Contact.ADDR_STREET ] + ", note "
                + back.getString( Contact.NOTE, 0 ).replace( '\n', '|' ) );
        // A second handle on the contact list; importContact copies the item into it and the
        // copy's categories are printed.
        ContactList other = (ContactList) aPim.openPIMList( PIM.CONTACT_LIST, PIM.READ_WRITE );
        System.out.println( "imported in " + join( other.importContact( alice ).getCategories() ) );
        other.close();
        list.removeContact( bob );
        System.out.println( "after remove " + names( list.items() ) );
        try
        {
            // A second NAME value and a NICKNAME are tried; a RuntimeException from either is
            // printed and the method carries on.
            alice.addStringArray( Contact.NAME, PIMItem.ATTR_NONE, alice.getStringArray( Contact.NAME, 0 ) );
        }
        catch ( RuntimeException e )
        {
            System.out.println( "second name: " + e );
        }
        try
        {
            alice.addString( Contact.NICKNAME, PIMItem.ATTR_NONE, "Al" );
        }
        catch ( RuntimeException e )
        {
            System.out.println( "nickname: " + e );
        }
        list.close();
    }

    /** The line of a vCard that begins with aName. */
    private static String line( String aText, String aName )
    {
        // The +2 skips the CR LF, so the result starts at aName and runs to the next CR LF. Only a
        // line preceded by CR LF can be found, so the first line of the text cannot. If no line
        // matches, indexOf gives -1 and start becomes 1.
        int start = aText.indexOf( "\r\n" + aName ) + 2;
        return aText.substring( start, aText.indexOf( "\r\n", start ) );
    }

    private static Contact contact( ContactList aList, String aGiven, String aFamily, String aTel )
    {
        Contact c = aList.createContact();
        // stringArraySize gives the array length the list expects; parts not set here stay null.
        String[] name = new String[ aList.stringArraySize( Contact.NAME ) ];
        name[ Contact.NAME_GIVEN ] = aGiven;
        name[ Contact.NAME_FAMILY ] = aFamily;
        c.addStringArray( Contact.NAME, PIMItem.ATTR_NONE, name );
        c.addString( Contact.TEL, Contact.ATTR_MOBILE, aTel );
        return c;
    }

    private static void events( PIM aPim ) throws Exception
    {
        EventList list = (EventList) aPim.openPIMList( PIM.EVENT_LIST, PIM.READ_WRITE );
        Event meeting = list.createEvent();
        meeting.addString( Event.SUMMARY, PIMItem.ATTR_NONE, "Meeting" );
        // The meeting lasts one hour from MONDAY; in the PIM API the ALARM value 600 is seconds
        // before the start.
        meeting.addDate( Event.START, PIMItem.ATTR_NONE, MONDAY );
        meeting.addDate( Event.END, PIMItem.ATTR_NONE, MONDAY + 3600000L );
        meeting.addInt( Event.ALARM, PIMItem.ATTR_NONE, 600 );
        RepeatRule weekly = new RepeatRule();
        weekly.setInt( RepeatRule.FREQUENCY, RepeatRule.WEEKLY );
        // DAY_IN_WEEK is a bit mask, so OR combines Monday and Wednesday. COUNT caps the rule at 6
        // occurrences, and the except date two days after MONDAY removes the Wednesday of that
        // week.
        weekly.setInt( RepeatRule.DAY_IN_WEEK, RepeatRule.MONDAY | RepeatRule.WEDNESDAY );
        weekly.setInt( RepeatRule.COUNT, 6 );
        weekly.addExceptDate( MONDAY + 2 * DAY );
        meeting.setRepeat( weekly );
        meeting.commit();
        Event party = list.createEvent();
        party.addString( Event.SUMMARY, PIMItem.ATTR_NONE, "Party" );
        party.addDate( Event.START, PIMItem.ATTR_NONE, MONDAY + 4 * DAY );
        party.addInt( Event.CLASS, PIMItem.ATTR_NONE, Event.CLASS_PRIVATE );
        party.commit();
        // Clearing the repeat on a committed item should leave it modified with no rule; the
        // second commit should clear the flag, printed as "after commit".
        party.setRepeat( null );
        boolean modified = party.getRepeat() == null && party.isModified();
        party.commit();
        System.out.println( "party rule cleared, read back, modified " + modified + ", after commit " + party.isModified() );
        // Expands the rule for an event starting at MONDAY over 30 days; days prints offsets, so
        // an occurrence one week later shows as 7.
        System.out.println( "meeting dates " + days( weekly.dates( MONDAY, MONDAY, MONDAY + 30 * DAY ) ) );
        // The range covers days 6 to 13. With false, repeated occurrences inside it count; with
        // true, only items whose first occurrence is in range count, so the meeting starting on
        // day 0 cannot appear in the second list.
        System.out.println( "occurring in the second week " + summaries( list.items( EventList.OCCURRING, MONDAY + 6 * DAY,
                MONDAY + 13 * DAY, false ) ) + ", initial only " + summaries( list.items( EventList.OCCURRING,
                MONDAY + 6 * DAY, MONDAY + 13 * DAY, true ) ) );
        ByteArrayOutputStream calendar = new ByteArrayOutputStream();
        aPim.toSerialFormat( meeting, calendar, "UTF-8", "VCALENDAR/1.0" );
        Event back = (Event) aPim.fromSerialFormat( new ByteArrayInputStream( calendar.toByteArray() ), "UTF-8" )[ 0 ];
        String text = calendar.toString();
        // Prints the vCalendar's RRULE line, from the property name up to its CR LF.
        System.out.println( text.substring( text.indexOf( "RRULE" ), text.indexOf( "\r\n", text.indexOf( "RRULE" ) ) ) );
        System.out.println( "vCalendar read back " + back.getString( Event.SUMMARY, 0 ) + ", alarm " + back.getInt( Event.ALARM, 0 )
                + ", dates " + days( back.getRepeat().dates( MONDAY, MONDAY, MONDAY + 30 * DAY ) ) );
        list.close();
    }

    private static void todos( PIM aPim ) throws Exception
    {
        ToDoList list = (ToDoList) aPim.openPIMList( PIM.TODO_LIST, PIM.READ_WRITE );
        for ( int i = 1; i <= 2; i++ )
        {
            ToDo todo = list.createToDo();
            todo.addString( ToDo.SUMMARY, PIMItem.ATTR_NONE, "Task " + i );
            // Task 1 is due on day 10 with priority 1, task 2 on day 20 with priority 2; only task
            // 2 is completed.
            todo.addDate( ToDo.DUE, PIMItem.ATTR_NONE, MONDAY + i * 10 * DAY );
            todo.addInt( ToDo.PRIORITY, PIMItem.ATTR_NONE, i );
            todo.addBoolean( ToDo.COMPLETED, PIMItem.ATTR_NONE, i == 2 );
            todo.commit();
        }
        // Only task 1's due date lies between MONDAY and 15 days later, so it is the first element
        // returned.
        ToDo due = (ToDo) list.items( ToDo.DUE, MONDAY, MONDAY + 15 * DAY ).nextElement();
        System.out.println( "due in 15 days " + due.getString( ToDo.SUMMARY, 0 ) + ", priority " + due.getInt( ToDo.PRIORITY, 0 )
                + ", completed " + due.getBoolean( ToDo.COMPLETED, 0 ) );
        list.close();
    }

    private static String names( Enumeration aItems )
    {
        StringBuffer s = new StringBuffer();
        while ( aItems.hasMoreElements() )
        {
            // Each item must be a Contact with a NAME, whose given-name part is printed; the comma
            // is added only after the first entry, so two items give "[x,y]".
            s.append( s.length() > 0 ? "," : "" ).append( ( (Contact) aItems.nextElement() ).getStringArray( Contact.NAME, 0 )[ Contact.NAME_GIVEN ] );
        }
        return "[" + s + "]";
    }

    private static String summaries( Enumeration aItems )
    {
        StringBuffer s = new StringBuffer();
        while ( aItems.hasMoreElements() )
        {
            s.append( s.length() > 0 ? "," : "" ).append( ( (PIMItem) aItems.nextElement() ).getString( Event.SUMMARY, 0 ) );
        }
        return "[" + s + "]";
    }

    private static String days( Enumeration aDates )
    {
        StringBuffer s = new StringBuffer();
        while ( aDates.hasMoreElements() )
        {
            // Integer division turns each date into whole days after MONDAY.
            s.append( s.length() > 0 ? "," : "" ).append( ( ( (Date) aDates.nextElement() ).getTime() - MONDAY ) / DAY );
        }
        return "[" + s + "]";
    }

    private static String join( String[] aStrings )
    {
        StringBuffer s = new StringBuffer();
        for ( int i = 0; i < aStrings.length; i++ )
        {
            // Formats the strings like the other helpers, for example "[Friends,Work]".
            s.append( i > 0 ? "," : "" ).append( aStrings[ i ] );
        }
        return "[" + s + "]";
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean aUnconditional )
    {
    }
}
