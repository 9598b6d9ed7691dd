/*
 * Drives the mobile media API through a scripted run. It writes a WAV, an AVI header and a tone
 * sequence into media/ under the first root, then creates players from files, streams, an
 * in-memory DataSource, HTTP URLs, the tone device and audio capture, printing durations, control
 * values and events. Every playback wait goes through waitFor, which blocks on iEvents until
 * playerUpdate, the listener registered on each player, has appended the awaited event since the
 * last ';' mark. Any uncaught failure is printed before notifyDestroyed. The static write helper
 * is shared with M3gMIDlet.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;
import javax.microedition.midlet.MIDlet;

/** The example suite's media MIDlet: a WAV, an AVI and tone sequences it writes under the first root, played and controlled. */
public class MediaMIDlet extends MIDlet implements PlayerListener
{
    /**
     * At TEMPO 30 the sequence runs at 30 * 4 = 120 beats a minute, so with the default resolution
     * of 64 units a whole note, 8 units last 0.25 s. Block 0 (C4 then a rest) is played twice and
     * followed by C4 + 7 for 16 units, 48 units in all, or 1.5 s.
     */
    private static final byte[] TUNE = { ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.BLOCK_START, 0,
            ToneControl.C4, 8, ToneControl.SILENCE, 8, ToneControl.BLOCK_END, 0, ToneControl.PLAY_BLOCK, 0,
            ToneControl.PLAY_BLOCK, 0, ToneControl.C4 + 7, 16 };

    /** A MIDI file at 150 bpm (400000 us a beat, 96 ticks a beat): one note of 192 ticks. */
    private static final byte[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 20,
            0, (byte) 0xFF, 0x51, 3, 6, 0x1A, (byte) 0x80, 0, (byte) 0x90, 60, 100, (byte) 0x81, 0x40, (byte) 0x80, 60, 0,
            0, (byte) 0xFF, 0x2F, 0 };

    /**
     * Event log shared by the player event threads and startApp and guarded by its own monitor;
     * each ';' marks the point a wait has consumed.
     */
    private final StringBuffer iEvents = new StringBuffer();

    protected void startApp()
    {
        try
        {
            System.out.println( "types " + join( Manager.getSupportedContentTypes( null ) ) + ", protocols "
                    + join( Manager.getSupportedProtocols( null ) ) );
            String dir = "file:///" + FileSystemRegistry.listRoots().nextElement() + "media/";
            FileConnection folder = (FileConnection) Connector.open( dir );
            if ( !folder.exists() )
            {
                folder.mkdir();
            }
            byte[] wav = wav();
            write( dir + "beep.wav", wav );
            write( dir + "clip.avi", avi() );
            write( dir + "tune.jts", TUNE );

            Player p = Manager.createPlayer( dir + "beep.wav" );
            p.addPlayerListener( this );
            // Controls and metadata are read after realize.
            p.realize();
            System.out.println( "wav " + p.getContentType() + ", duration " + p.getDuration() + ", controls "
                    + names( p.getControls() ) );
            MetaDataControl meta = (MetaDataControl) p.getControl( "MetaDataControl" );
            // The title and author come from the INFO tags that wav() writes.
            System.out.println( "title " + meta.getKeyValue( MetaDataControl.TITLE_KEY ) + ", author "
                    + meta.getKeyValue( MetaDataControl.AUTHOR_KEY ) );
            ( (VolumeControl) p.getControl( "VolumeControl" ) ).setLevel( 50 );
            p.prefetch();
            p.start();
            waitFor( END_OF_MEDIA );
            // Media time is in microseconds, so this is 0.1 s.
            p.setMediaTime( 100000 );
            System.out.println( "media time set " + p.getMediaTime() );
            ( (StopTimeControl) p.getControl( "StopTimeControl" ) ).setStopTime( 200000 );
            p.start();
            waitFor( STOPPED_AT_TIME );
            ( (RateControl) p.getControl( "RateControl" ) ).setRate( 200000 );
            p.setMediaTime( 0 );
            long wall = System.currentTimeMillis();
            p.start();
            waitFor( END_OF_MEDIA );
            System.out.println( "at double rate " + ( System.currentTimeMillis() - wall < 290 ) );
            p.start();
            // A stop straight after start posts STOPPED, and the media time stays under 0.3 s.
            p.stop();
            waitFor( STOPPED );
            System.out.println( "stopped at " + ( p.getMediaTime() < 300000 ) + ", state " + p.getState() );
            System.out.println( "events " + iEvents );
            p.deallocate();
            p.close();
            // The log is cleared so the loop player's events start afresh.
            iEvents.setLength( 0 );
            Player loop = Manager.createPlayer( dir + "beep.wav" );
            loop.addPlayerListener( this );
            loop.setLoopCount( 2 );
            loop.start();
            // With a loop count of 2, END_OF_MEDIA is awaited twice, once for each pass.
            waitFor( END_OF_MEDIA );
            waitFor( END_OF_MEDIA );
            String looped = iEvents.toString();
            // Prints the events from the first STARTED on, along with the final state.
            System.out.println( "loop of 2 " + looped.substring( looped.indexOf( STARTED ) ) + " state " + loop.getState() );
            loop.close();

            Player stream = Manager.createPlayer( new ByteArrayInputStream( wav ), "audio/wav" );
            stream.realize();
            VolumeControl volume = (VolumeControl) stream.getControl( "VolumeControl" );
            // The level is read before any setLevel on this player; muting and unmuting then shows
            // the level is kept.
            int unset = volume.getLevel();
            volume.setMute( true );
            volume.setMute( false );
            System.out.println( "volume " + unset + " until set, unmuted " + volume.getLevel() );
            play( stream, "stream" );
            play( Manager.createPlayer( new BytesSource( wav ) ), "data source" );
            // An .au header of 24 big-endian bytes followed by 1600 data bytes. Only the low bytes
            // are set, since the array starts at zero: magic ".snd", header size 24, data size
            // 1600, encoding 2, rate 8000, one channel. That makes 0.2 s of 8-bit mono sound.
            byte[] au = new byte[ 24 + 1600 ];
            au[ 0 ] = '.';
            au[ 1 ] = 's';
            au[ 2 ] = 'n';
            au[ 3 ] = 'd';
            au[ 7 ] = 24;
            // 1600 >> 8 is 6 and (byte) 1600 is 0x40, and 6 * 256 + 64 = 1600.
            au[ 10 ] = 1600 >> 8;
            au[ 11 ] = (byte) 1600;
            au[ 15 ] = 2;
            // 8000 >> 8 is 31 and (byte) 8000 is 0x40, and 31 * 256 + 64 = 8000.
            au[ 18 ] = (byte) ( 8000 >> 8 );
            au[ 19 ] = (byte) 8000;
            au[ 23 ] = 1;
            play( Manager.createPlayer( new ByteArrayInputStream( au ), "audio/basic" ), "au stream" );
            String web = getAppProperty( "Http-Url" );
            play( Manager.createPlayer( web + "beep.wav" ), "http wav" );
            play( Manager.createPlayer( web + "beep.au" ), "http au" );
            Player again = Manager.createPlayer( web + "beep.au" );
            // Prefetch and then deallocate return the player to REALIZED before play starts it.
            again.prefetch();
            again.deallocate();
            play( again, "http au after deallocate" );
            try
            {
                Manager.createPlayer( web + "nosuch.wav" );
            }
            catch ( Exception e )
            {
                System.out.println( "http missing: " + e );
            }
            // An interrupted thread still waits for the open's own result: a missing file is no success.
            Player missing = Manager.createPlayer( dir + "nosuch.wav" );
            Thread.currentThread().interrupt();
            try
            {
                missing.prefetch();
                System.out.println( "missing file prefetched" );
            }
            catch ( MediaException e )
            {
                System.out.println( "missing file: " + e.getMessage() );
            }

            // Plays C4 for 200 ms at volume 80 without a Player.
            Manager.playTone( ToneControl.C4, 200, 80 );
            Player tone = Manager.createPlayer( Manager.TONE_DEVICE_LOCATOR );
            tone.realize();
            ToneControl sequence = (ToneControl) tone.getControl( "ToneControl" );
            // A minimal sequence of version 1 and one C4 of 8 units, followed by a getDuration
            // call.
            sequence.setSequence( new byte[] { ToneControl.VERSION, 1, ToneControl.C4, 8 } );
            System.out.println( "first sequence " + tone.getDuration() );
            sequence.setSequence( TUNE );
            tone.prefetch();
            // setPitch returns the pitch actually set, in thousandths of a semitone.
            System.out.println( "tone sequence " + tone.getDuration() + ", tempo "
                    + ( (TempoControl) tone.getControl( "TempoControl" ) ).getTempo() + ", pitch "
                    + ( (PitchControl) tone.getControl( "PitchControl" ) ).setPitch( 20000 ) );
            MIDIControl midi = (MIDIControl) tone.getControl( "MIDIControl" );
            // Program 40 on channel 2 in the default bank (-1), then a program-change message 0xC2
            // sets program 41; getProgram(2)[1] shows whichever of the two took effect last.
            midi.setProgram( 2, -1, 40 );
            midi.shortMidiEvent( 0xC2, 41, 0 );
            midi.setChannelVolume( 2, 70 );
            // Status 0xB3 with controller 7 sets channel 3's volume to 90 through a raw message.
            midi.longMidiEvent( new byte[] { (byte) 0xB3, 7, 90 }, 0, 3 );
            System.out.println( "midi channel 2 program " + midi.getProgram( 2 )[ 1 ] + ", channel 3 volume "
                    + midi.getChannelVolume( 3 ) + ", " + midi.getProgramList( 0 ).length + " programs" );
            tone.close();
            play( Manager.createPlayer( dir + "tune.jts" ), "jts" );
            Player plain = Manager.createPlayer( Manager.TONE_DEVICE_LOCATOR + "?DEBUG=MIDI_PLUGIN_NO" );
            plain.realize();
            ( (ToneControl) plain.getControl( "ToneControl" ) ).setSequence( TUNE );
            play( plain, "tone sequence without MIDI" );
            Player midiFile = Manager.createPlayer( new ByteArrayInputStream( MIDI ), "audio/midi" );
            midiFile.realize();
            // The duration is printed once after realize and again after prefetch.
            System.out.print( "midi file duration " + midiFile.getDuration() + " after realize" );
            midiFile.prefetch();
            TempoControl tempo = (TempoControl) midiFile.getControl( "TempoControl" );
            System.out.println( ", tempo " + tempo.getTempo() + ", duration " + midiFile.getDuration() );
            // The tempo is in milli-beats a minute, so 300000 is 300, double the file's 150; the
            // 192-tick note of 2 beats then takes 0.4 s instead of 0.8 s, under the 600 ms
            // checked.
            tempo.setTempo( 300000 );
            wall = System.currentTimeMillis();
            play( midiFile, "midi file at double tempo" );
            System.out.println( "in half the time " + ( System.currentTimeMillis() - wall < 600 ) );

            Player video = Manager.createPlayer( dir + "clip.avi" );
            video.realize();
            VideoControl vc = (VideoControl) video.getControl( "VideoControl" );
            // GUI-primitive mode with a null class returns the display object, and only whether it
            // exists is printed.
            Object item = vc.initDisplayMode( VideoControl.USE_GUI_PRIMITIVE, null );
            video.prefetch();
            FramePositioningControl frames = (FramePositioningControl) video.getControl( "FramePositioningControl" );
            // At 40000 us a frame, frame 5 starts at 200000 us; skip(20) from there returns the
            // number of frames actually skipped out of the header's 10.
            frames.seek( 5 );
            System.out.println( "video " + vc.getSourceWidth() + "x" + vc.getSourceHeight() + ", an item " + ( item != null )
                    + ", frame 5 at " + video.getMediaTime() + ", skipped " + frames.skip( 20 ) );
            video.close();
            Player direct = Manager.createPlayer( dir + "clip.avi" );
            direct.realize();
            VideoControl dvc = (VideoControl) direct.getControl( "VideoControl" );
            // Direct video draws onto a Canvas; the anonymous one paints nothing itself.
            dvc.initDisplayMode( VideoControl.USE_DIRECT_VIDEO, new Canvas()
            {
                protected void paint( Graphics aGraphics )
                {
                }
            } );
            // Location and size are in canvas pixels and are read back in the print below.
            dvc.setDisplayLocation( 10, 20 );
            dvc.setDisplaySize( 88, 72 );
            dvc.setVisible( true );
            System.out.println( "direct video at " + dvc.getDisplayX() + "," + dvc.getDisplayY() + " size "
                    + dvc.getDisplayWidth() + "x" + dvc.getDisplayHeight() );
            direct.close();
            Player recorder = Manager.createPlayer( "capture://audio" );
            recorder.realize();
            RecordControl record = (RecordControl) recorder.getControl( "RecordControl" );
            // rec.wav is created empty through write before recording is directed into it.
            write( dir + "rec.wav", new byte[ 0 ] );
            record.setRecordLocation( dir + "rec.wav" );
            record.startRecord();
            recorder.start();
            // Records for 250 ms, so the recording's duration is checked against at least 200000
            // us.
            Thread.sleep( 250 );
            record.stopRecord();
            record.commit();
            String recordedType = record.getContentType();
            recorder.close();
            Player recorded = Manager.createPlayer( dir + "rec.wav" );
            recorded.realize();
            System.out.println( "recorded " + recordedType + ", " + ( recorded.getDuration() >= 200000 ) );
            recorded.close();
            System.out.println( "time base " + ( Manager.getSystemTimeBase().getTime() > 0 ) );
            try
            {
                Manager.createPlayer( "rtsp://example/beep.wav" );
            }
            catch ( MediaException e )
            {
                System.out.println( "unknown scheme: " + e.getMessage() );
            }
            try
            {
                Manager.createPlayer( new ByteArrayInputStream( wav ), null );
            }
            catch ( MediaException e )
            {
                System.out.println( "no type: " + e.getMessage() );
            }
        }
        catch ( Exception e )
        {
            System.out.println( "error " + e );
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    /**
     * Registers this as the listener, starts the player, waits up to 5 s for END_OF_MEDIA, prints
     * the duration and closes the player, so each player passed in is used once.
     */
    private void play( Player aPlayer, String aName ) throws MediaException
    {
        aPlayer.addPlayerListener( this );
        aPlayer.start();
        waitFor( END_OF_MEDIA );
        System.out.println( aName + " played " + aPlayer.getDuration() );
        aPlayer.close();
    }

    /**
     * Called on the players' event threads. The event name is appended, and the event data is also
     * appended for END_OF_MEDIA and STOPPED_AT_TIME. The names are compared by reference with the
     * listener's constants, and notifyAll wakes waitFor.
     */
    public void playerUpdate( Player aPlayer, String aEvent, Object aData )
    {
        synchronized ( iEvents )
        {
            iEvents.append( iEvents.length() > 0 ? "," : "" ).append( aEvent );
            if ( aEvent == END_OF_MEDIA || aEvent == STOPPED_AT_TIME )
            {
                iEvents.append( ' ' ).append( aData );
            }
            iEvents.notifyAll();
        }
    }

    private void waitFor( String aEvent )
    {
        synchronized ( iEvents )
        {
            long end = System.currentTimeMillis() + 5000;
            // Only text after the last ';' is searched, so events used by an earlier wait never
            // satisfy a new one: in "started,endOfMedia 300000;started", a wait for endOfMedia
            // sees only "started". The wait gives up after 5 s.
            while ( iEvents.toString().substring( iEvents.toString().lastIndexOf( ';' ) + 1 ).indexOf( aEvent ) < 0
                    && System.currentTimeMillis() < end )
            {
                try
                {
                    // Re-checks at least every 100 ms; an interrupt is swallowed and the loop goes
                    // on.
                    iEvents.wait( 100 );
                }
                catch ( InterruptedException e )
                {
                }
            }
            // Marks the log even after a timeout, so the next wait starts fresh.
            iEvents.append( ";" );
        }
    }

    /** 0.3 s of 8 kHz 8-bit mono silence with a title ("data", before the data chunk) and an author. */
    private static byte[] wav()
    {
        // An 80-byte header and 2400 data bytes, which is 0.3 s at 8000 one-byte samples a second.
        byte[] b = new byte[ 80 + 2400 ];
        // The RIFF size counts everything after its own tag and size field, hence length minus 8.
        put( b, 0, "RIFF", b.length - 8 );
        put( b, 8, "WAVE", 0 );
        put( b, 12, "fmt ", 16 );
        // 0x10001 writes the bytes 1,0,1,0: two 16-bit fields, each 1, for PCM format and one
        // channel.
        put( b, 20, null, 0x10001 );
        // The sample rate and the byte rate are both 8000, since each sample is one byte.
        put( b, 24, null, 8000 );
        put( b, 28, null, 8000 );
        // 0x80001 writes the bytes 1,0,8,0: block alignment 1 and 8 bits per sample.
        put( b, 32, null, 0x80001 );
        // The 28 bytes are "INFO" plus the 12-byte INAM chunk plus the 12-byte IART chunk.
        put( b, 36, "LIST", 28 );
        put( b, 44, "INFO", 0 );
        put( b, 48, "INAM", 4 );
        put( b, 56, "data", 0 );
        put( b, 60, "IART", 4 );
        put( b, 68, "Anna", 0 );
        put( b, 72, "data", 2400 );
        return b;
    }

    /** An AVI header: 10 frames of 40 ms, 176x144. */
    private static byte[] avi()
    {
        // 88 bytes: a 12-byte RIFF header, an 8-byte LIST header with "hdrl", then the 8-byte avih
        // header and its 56-byte body.
        byte[] b = new byte[ 88 ];
        put( b, 0, "RIFF", b.length - 8 );
        put( b, 8, "AVI ", 0 );
        put( b, 12, "LIST", 68 );
        put( b, 20, "hdrl", 0 );
        put( b, 24, "avih", 56 );
        // Fields of the avih body, which starts at offset 32: microseconds per frame at 32, total
        // frames at 48, width at 64 and height at 68.
        put( b, 32, null, 40000 );
        put( b, 48, null, 10 );
        put( b, 64, null, 176 );
        put( b, 68, null, 144 );
        return b;
    }

    /** A four-letter tag, then (unless the tag is the value) a little-endian number. */
    private static void put( byte[] aBytes, int aOffset, String aTag, int aValue )
    {
        // With a tag, four characters are written, and a value of 0 means the tag alone; without a
        // tag, only the value is written. For example, put(b, 12, "fmt ", 16) writes f, m, t,
        // space, 16, 0, 0, 0.
        int at = aOffset;
        if ( aTag != null )
        {
            for ( int i = 0; i < 4; i++ )
            {
                aBytes[ at++ ] = (byte) aTag.charAt( i );
            }
            if ( aValue == 0 )
            {
                return;
            }
        }
        for ( int i = 0; i < 4; i++ )
        {
            // Least significant byte first.
            aBytes[ at++ ] = (byte) ( aValue >> ( 8 * i ) );
        }
    }

    /**
     * Package-visible so M3gMIDlet can use it. Truncating to 0 first makes shorter data fully
     * replace a longer old file.
     */
    static void write( String aUrl, byte[] aData ) throws IOException
    {
        FileConnection file = (FileConnection) Connector.open( aUrl );
        if ( !file.exists() )
        {
            file.create();
        }
        file.truncate( 0 );
        OutputStream out = file.openOutputStream();
        out.write( aData );
        out.close();
        file.close();
    }

    private static String names( Control[] aControls )
    {
        StringBuffer s = new StringBuffer();
        for ( int i = 0; i < aControls.length; i++ )
        {
            String name = aControls[ i ].getClass().getName();
            // Keeps the class name after its last '.'.
            s.append( i > 0 ? "," : "" ).append( name.substring( name.lastIndexOf( '.' ) + 1 ) );
        }
        return s.toString();
    }

    private static String join( String[] aStrings )
    {
        StringBuffer s = new StringBuffer();
        for ( int i = 0; i < aStrings.length; i++ )
        {
            s.append( i > 0 ? "," : "" ).append( aStrings[ i ] );
        }
        return s.toString();
    }

    /** A data source over bytes in memory. */
    private static final class BytesSource extends DataSource implements SourceStream
    {
        private final byte[] iData;
        /**
         * Offset of the next byte to read; start resets it and seek sets it.
         */
        private int iPosition;

        BytesSource( byte[] aData )
        {
            // There is no locator; the content comes from iData.
            super( null );
            iData = aData;
        }

        public String getContentType()
        {
            return "audio/wav";
        }

        public void connect()
        {
        }

        public void disconnect()
        {
        }

        public void start()
        {
            iPosition = 0;
        }

        public void stop()
        {
        }

        public SourceStream[] getStreams()
        {
            return new SourceStream[] { this };
        }

        public Control[] getControls()
        {
            return new Control[ 0 ];
        }

        public Control getControl( String aType )
        {
            return null;
        }

        public ContentDescriptor getContentDescriptor()
        {
            return new ContentDescriptor( getContentType() );
        }

        public long getContentLength()
        {
            return iData.length;
        }

        public int read( byte[] aBuffer, int aOffset, int aLength )
        {
            // Returns at most aLength bytes and -1 once nothing is left: for 2480 bytes read with
            // a length of 4096, the first call returns 2480 and the next returns -1.
            int n = Math.min( aLength, iData.length - iPosition );
            if ( n <= 0 )
            {
                return -1;
            }
            System.arraycopy( iData, iPosition, aBuffer, aOffset, n );
            iPosition += n;
            return n;
        }

        public int getTransferSize()
        {
            return 4096;
        }

        public long seek( long aWhere )
        {
            // No bounds check is made here; a position at or past the end makes the next read
            // return -1.
            iPosition = (int) aWhere;
            return aWhere;
        }

        public long tell()
        {
            return iPosition;
        }

        public int getSeekType()
        {
            // Advertises seeking to any position, which seek and tell support through iPosition.
            return RANDOM_ACCESSIBLE;
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean aUnconditional )
    {
    }
}
