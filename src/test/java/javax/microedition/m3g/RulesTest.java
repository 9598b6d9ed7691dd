/*
 * Builds small M3G inputs by hand and checks the rules the package keeps. Loader rejects a section
 * whose Adler-32 checksum is off, and SectionInputStream gathers a header over short reads.
 * Keyframes interpolate and repeat through a Group's animate, and a duplicate keeps its own track
 * list. Transform and Group refuse singular or projective matrices, morph colours clamp and pick
 * obeys culling.
 */
package javax.microedition.m3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;

import org.junit.Test;

/** The rules the 3D jobs rest on: section checksums, keyframe interpolation and repeat, singular and invalid transforms, culling in picking. */
public class RulesTest
{
    /**
     * Writes four bytes, least significant first, as the file stores its lengths and checksum:
     * 0x12345678 gives 78 56 34 12.
     */
    private static void writeInt( ByteArrayOutputStream aOut, int aValue )
    {
        for ( int i = 0; i < 4; i++ )
            aOut.write( aValue >> ( 8 * i ) );
    }

    /** A file of the header section alone, its checksum off by aChecksumError. */
    private static byte[] headerOnly( int aChecksumError )
    {
        byte[] header = { 0, 13, 0, 0, 0, 1, 0, 0, 43, 0, 0, 0, 0, 0, 0, 0, 'm', 0 };
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write( new byte[] { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A }, 0, 12 );
        file.write( 0 );
        // The byte before is the section's compression scheme. The total length counts it with the
        // two 4-byte lengths (9), the 18 header bytes and the 4-byte checksum, so 31.
        writeInt( file, 9 + header.length + 4 );
        writeInt( file, header.length );
        file.write( header, 0, header.length );
        Adler32 adler = new Adler32();
        // The checksum covers the section from its first byte up to the checksum, skipping the
        // 12-byte opening: 27 bytes here.
        adler.update( file.toByteArray(), 12, file.size() - 12 );
        writeInt( file, (int) adler.getValue() + aChecksumError );
        return file.toByteArray();
    }

    @Test
    public void sectionsAreCheckedByTheirChecksums() throws IOException
    {
        assertEquals( 0, Loader.load( headerOnly( 0 ), 0 ).length );
        try
        {
            Loader.load( headerOnly( 1 ), 0 );
            fail( "a wrong checksum loaded" );
        }
        catch ( IOException e )
        {
            assertEquals( "bad checksum", e.getMessage() );
        }
    }

    @Test
    public void aSectionHeaderMayArriveInPieces() throws IOException
    {
        byte[] file = headerOnly( 0 );
        // The stream starts at the section and hands out at most 3 bytes per read, so the 9-byte
        // section header arrives over three reads.
        SectionInputStream section = new SectionInputStream( new ByteArrayInputStream( file, 12, file.length - 12 )
        {
            public synchronized int read( byte[] aBytes, int aOffset, int aLength )
            {
                return super.read( aBytes, aOffset, Math.min( aLength, 3 ) );
            }
        } );
        // The first call finds the header section; once its data is read byte by byte, the next
        // call finds no further section.
        assertTrue( section.toNextSection( true ) );
        while ( section.getSectionDataBytesLeft() > 0 )
            section.read();
        assertFalse( section.toNextSection( false ) );
    }

    /**
     * One animate call on a fresh Group with a single translation track and a default controller,
     * then returns the resulting x.
     */
    private static float animatedX( KeyframeSequence aSequence, int aTime )
    {
        Group node = new Group();
        AnimationTrack track = new AnimationTrack( aSequence, AnimationTrack.TRANSLATION );
        track.setController( new AnimationController() );
        node.addAnimationTrack( track );
        node.animate( aTime );
        float[] xyz = new float[ 3 ];
        node.getTranslation( xyz );
        return xyz[ 0 ];
    }

    /**
     * x goes from 0 at time 0 to 10 at time 1000, and the duration of 2000 leaves a second half
     * past the last keyframe.
     */
    private static KeyframeSequence sequence( int aInterpolation, int aRepeat )
    {
        KeyframeSequence s = new KeyframeSequence( 2, 3, aInterpolation );
        s.setKeyframe( 0, 0, new float[] { 0, 0, 0 } );
        s.setKeyframe( 1, 1000, new float[] { 10, 0, 0 } );
        s.setDuration( 2000 );
        s.setRepeatMode( aRepeat );
        return s;
    }

    @Test
    public void keyframesInterpolateStepAndRepeat()
    {
        // LINEAR at 250 is a quarter of the way to 10, so 2.5; STEP at 999 holds the first
        // keyframe's 0; CONSTANT at 1500 holds the last keyframe's 10.
        assertEquals( 2.5f, animatedX( sequence( KeyframeSequence.LINEAR, KeyframeSequence.CONSTANT ), 250 ), 1e-4f );
        assertEquals( 0f, animatedX( sequence( KeyframeSequence.STEP, KeyframeSequence.CONSTANT ), 999 ), 0f );
        assertEquals( 10f, animatedX( sequence( KeyframeSequence.LINEAR, KeyframeSequence.CONSTANT ), 1500 ), 0f );
        // Looping, the last keyframe leads back to the first at the duration, and time wraps.
        assertEquals( 5f, animatedX( sequence( KeyframeSequence.LINEAR, KeyframeSequence.LOOP ), 1500 ), 1e-4f );
        // 1500 is halfway from 10 at 1000 back to 0 at 2000, so 5; 2250 wraps to 250, so 2.5.
        assertEquals( 2.5f, animatedX( sequence( KeyframeSequence.LINEAR, KeyframeSequence.LOOP ), 2250 ), 1e-4f );
        try
        {
            animatedX( new KeyframeSequence( 1, 3, KeyframeSequence.LINEAR ), 0 );
            fail( "a sequence without a duration animated" );
        }
        catch ( IllegalStateException e )
        {
            assertEquals( "no duration", e.getMessage() );
        }
    }

    @Test
    public void aDuplicateKeepsTracksOfItsOwn()
    {
        Group node = new Group();
        AnimationTrack track = new AnimationTrack( sequence( KeyframeSequence.LINEAR, KeyframeSequence.CONSTANT ),
                AnimationTrack.TRANSLATION );
        track.setController( new AnimationController() );
        node.addAnimationTrack( track );
        Group copy = (Group) node.duplicate();
        copy.removeAnimationTrack( track );
        copy.animate( 250 );
        node.animate( 250 );
        float[] xyz = new float[ 3 ];
        copy.getTranslation( xyz );
        assertEquals( 0f, xyz[ 0 ], 0f );
        node.getTranslation( xyz );
        assertEquals( 2.5f, xyz[ 0 ], 1e-4f );
    }

    @Test
    public void singularAndInvalidTransformsAreRefused()
    {
        Transform t = new Transform();
        t.postScale( 1, 0, 1 );
        try
        {
            t.invert();
            fail( "a singular transform inverted" );
        }
        catch ( ArithmeticException e )
        {
        }
        try
        {
            t.postRotate( 30, 0, 0, 0 );
            fail( "rotated about a zero axis" );
        }
        catch ( IllegalArgumentException e )
        {
        }
        // Row-major, with a bottom row of 0, 0, 1, 0 instead of 0, 0, 0, 1, so the matrix is
        // projective, which setTransform refuses.
        t.set( new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0 } );
        try
        {
            new Group().setTransform( t );
            fail( "a node took a projective transform" );
        }
        catch ( IllegalArgumentException e )
        {
        }
    }

    /** A triangle in the z = 0 plane, facing +z. */
    private static VertexBuffer triangle()
    {
        VertexArray positions = new VertexArray( 3, 3, 2 );
        positions.set( 0, 3, new short[] { -1, -1, 0, 1, -1, 0, -1, 1, 0 } );
        VertexBuffer vertices = new VertexBuffer();
        // Scale 1 and no bias keep the coordinates: (-1,-1), (1,-1), (-1,1) at z = 0,
        // counter-clockwise seen from +z.
        vertices.setPositions( positions, 1, null );
        return vertices;
    }

    @Test
    public void morphedDefaultColoursAreClamped()
    {
        VertexBuffer base = triangle();
        base.setDefaultColor( 0x80808080 );
        VertexBuffer target = triangle();
        target.setDefaultColor( 0xFFFFFF00 );
        MorphingMesh mesh = new MorphingMesh( base, new VertexBuffer[] { target }, new TriangleStripArray( 0, new int[] { 3 } ),
                new Appearance() );
        // Each channel becomes base + 2 × (target − base): alpha 0x80 + 2 × 0x7F = 0x17E clamps to
        // 0xFF, blue 0x80 − 2 × 0x80 = −0x80 clamps to 0.
        mesh.setWeights( new float[] { 2 } );
        mesh.computeVertexBuffer();
        assertEquals( 0xFFFFFF00, mesh.getRenderableVertexBuffer().getDefaultColor() );
    }

    @Test
    public void pickingHonoursCulling()
    {
        VertexBuffer vertices = triangle();
        Appearance appearance = new Appearance();
        PolygonMode mode = new PolygonMode();
        appearance.setPolygonMode( mode );
        Group group = new Group();
        group.addChild( new Mesh( vertices, new TriangleStripArray( 0, new int[] { 3 } ), appearance ) );
        // A ray from (-0.5, -0.5, 5) along -z hits the front face; the reverse ray from z = -5
        // meets the back face, which the default PolygonMode culls.
        assertTrue( group.pick( -1, -0.5f, -0.5f, 5, 0, 0, -1, null ) );
        assertFalse( "the back face picked", group.pick( -1, -0.5f, -0.5f, -5, 0, 0, 1, null ) );
        mode.setCulling( PolygonMode.CULL_FRONT );
        assertFalse( "a culled front face picked", group.pick( -1, -0.5f, -0.5f, 5, 0, 0, -1, null ) );
        mode.setCulling( PolygonMode.CULL_NONE );
        assertTrue( group.pick( -1, -0.5f, -0.5f, -5, 0, 0, 1, null ) );
        // Points of the triangle have x + y ≤ 0, and 0.9 + 0.9 = 1.8 is outside.
        assertFalse( "missed by the ray", group.pick( -1, 0.9f, 0.9f, 5, 0, 0, -1, null ) );
    }
}
