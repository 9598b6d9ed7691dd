/*
 * Feeds hand-built tone sequences to decompress and checks that it returns them flat. The version
 * and tempo pairs are copied, block definitions are dropped where they stand, each PLAY_BLOCK is
 * replaced by the block's events and each REPEAT is unrolled. Malformed sequences must raise
 * IllegalArgumentException.
 */
package com.galrara.mmapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Tone sequences: blocks and repeats expanded in place, and the sequences the rules refuse. */
public class ToneUtilityImplTest
{
    /**
     * Event codes with the values of the MMAPI ToneControl constants; the other bytes pair up as
     * note and duration.
     */
    private static final byte VERSION = -2, TEMPO = -3, BLOCK_START = -5, BLOCK_END = -6, PLAY_BLOCK = -7, VOLUME = -8, REPEAT = -9;

    @Test
    public void blocksAndRepeatsAreExpanded()
    {
        byte[] sequence = { VERSION, 1, TEMPO, 30, BLOCK_START, 0, 60, 8, 64, 8, BLOCK_END, 0, REPEAT, 2, 62, 4,
                PLAY_BLOCK, 0 };
        // REPEAT 2 turns 62,4 into 62,4,62,4, and PLAY_BLOCK 0 then writes block 0's 60,8,64,8 at
        // its own place.
        assertArrayEquals( new byte[] { VERSION, 1, TEMPO, 30, 62, 4, 62, 4, 60, 8, 64, 8 },
                new ToneUtilityImpl().decompress( sequence ) );
    }

    @Test
    public void blockDefinitionsWriteNothingUntilPlayed()
    {
        byte[] repeatInBlock = { VERSION, 1, TEMPO, 30, BLOCK_START, 0, REPEAT, 2, 60, 8, BLOCK_END, 0, 64, 4,
                PLAY_BLOCK, 0 };
        assertArrayEquals( new byte[] { VERSION, 1, TEMPO, 30, 64, 4, 60, 8, 60, 8 },
                new ToneUtilityImpl().decompress( repeatInBlock ) );
        byte[] blockPlayingABlock = { VERSION, 1, TEMPO, 30, BLOCK_START, 0, 60, 8, BLOCK_END, 0, BLOCK_START, 1,
                VOLUME, 50, PLAY_BLOCK, 0, 62, 4, BLOCK_END, 1, 64, 4, PLAY_BLOCK, 1 };
        // Block 1 plays block 0 inside it, so PLAY_BLOCK 1 writes VOLUME 50, then block 0's 60,8,
        // then 62,4.
        assertArrayEquals( new byte[] { VERSION, 1, TEMPO, 30, 64, 4, VOLUME, 50, 60, 8, 62, 4 },
                new ToneUtilityImpl().decompress( blockPlayingABlock ) );
    }

    @Test
    public void malformedSequencesAreRefused()
    {
        refused( new byte[] { VERSION, 1, TEMPO, 30, 60 } );
        refused( new byte[] { TEMPO, 30, VERSION, 1, 60, 8 } );
        refused( new byte[] { VERSION, 1, TEMPO, 30, PLAY_BLOCK, 3 } );
        refused( new byte[] { VERSION, 1, TEMPO, 30, BLOCK_START, 0, 60, 8 } );
        // A block opened inside another is refused even though both close in order.
        refused( new byte[] { VERSION, 1, TEMPO, 30, BLOCK_START, 0, BLOCK_START, 1, 60, 8, BLOCK_END, 1, BLOCK_END, 0 } );
        refused( new byte[] { VERSION, 1, TEMPO, 30, REPEAT, 1, 60, 8 } );
    }

    private static void refused( byte[] aSequence )
    {
        try
        {
            new ToneUtilityImpl().decompress( aSequence );
            fail( "accepted" );
        }
        catch ( IllegalArgumentException expected )
        {
        }
    }
}
