/*
 * Runs the Media MIDlet with a temporary file root and the local HTTP server, then checks two
 * blocks of its output. The first covers players, events and controls; the second covers streams,
 * HTTP, errors, tone and MIDI, video and recording.
 */
package com.galrara.midp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The example suite's Media MIDlet: players of a WAV, an AVI and tone sequences, their events, controls and times. */
public class MediaTest
{
    @Test
    public void playersRunThroughTheirStatesAndControls() throws Exception
    {
        File root = Files.createTempDirectory( "fileroot" ).toFile();
        new File( root, "C" ).mkdir();
        String[] r = MIDletSuiteAMSTest.start( "-Dcom.galrara.midp.fileroot=" + root, "-jar", "target/example/example.jar",
                "-jad", MIDletSuiteAMSTest.serveWww(), "-midlet", "Media" );
        // The output is the failure message, so a mismatch shows everything the MIDlet printed.
        assertEquals( r[1], "0", r[0] );
        // Media times are in microseconds, so a duration of 300000 is 0.3 s. Each run of events
        // ends with ';', one for each start, and a loop of 2 gives two started/endOfMedia pairs.
        assertTrue( r[1], r[1].contains( "types audio/wav,audio/x-tone-seq,video/x-msvideo,audio/basic,audio/midi, protocols file,http,device,capture\n"
                + "wav audio/wav, duration 300000, controls VolumeControlImpl,StopTimeControlImpl,RateControlImpl,MetaDataControlImpl\n"
                + "title data, author Anna\nmedia time set 100000\nat double rate true\nstopped at true, state 300\n"
                + "events volumeChanged,started,endOfMedia 300000;,started,stoppedAtTime 200000;,started,endOfMedia 300000;,started,stopped;\n"
                + "loop of 2 started,endOfMedia 300000;,started,endOfMedia 300000; state 300\n"
                + "volume -1 until set, unmuted 100\n" ) );
        // The debug line printed during player creation sits inside the block, so it must stay. A
        // duration of -1 means the length is not yet known, and a tempo of 120000 is 120 beats per
        // minute counted in thousandths.
        assertTrue( r[1], r[1].contains( "stream played 300000\ndata source played 300000\nau stream played 200000\n"
                + "http wav played 200000\nhttp au played 100000\nhttp au after deallocate played 100000\n"
                + "http missing: javax.microedition.io.ConnectionNotFoundException: PlayerFactory: Could not verify DataSource\n"
                + "missing file: Symbian OS error -1: not found GDU.prefetch1\n"
                + "first sequence 250000\ntone sequence 1500000, tempo 120000, pitch 12000\nmidi channel 2 program 41, channel 3 volume 90, 128 programs\n"
                + "jts played 1500000\n** CREATE PLAYER DEBUG PARAM: MIDI_PLUGIN_NO\ntone sequence without MIDI played 1500000\n"
                + "midi file duration -1 after realize, tempo 150000, duration 800000\nmidi file at double tempo played 800000\n"
                + "in half the time true\n"
                + "video 176x144, an item true, frame 5 at 200000, skipped 4\n"
                + "direct video at 10,20 size 88x72\nrecorded audio/wav, true\ntime base true\n"
                + "unknown scheme: Unsupported or unknown io protocol checkProtocol\n"
                + "no type: Mime type null or not supported checkMimeType 1" ) );
    }
}
