/*
 * Exercises the M3G 3D API. An .m3g file and a PNG are built in memory with the nested Bytes
 * writer, saved under the first root with MediaMIDlet.write, and read back with Loader, both as
 * files and as bytes. A World is then built with a camera, a light, a background and four kinds of
 * mesh that share one Appearance. The run prints transform arithmetic, ray picks and a keyframe
 * animation at two times, then renders into an Image and an Image2D through Graphics3D. Small
 * static helpers build the test squares and format values for printing.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.*;
import javax.microedition.midlet.MIDlet;

/** The example suite's 3D MIDlet: an .m3g file and a PNG it writes and loads, a scene built in code, transforms, animation, rendering and picking. */
public class M3gMIDlet extends MIDlet
{
    protected void startApp()
    {
        try
        {
            // Loading: an .m3g file (a header section and a compressed section of three objects) and a PNG
            String dir = "file:///" + FileSystemRegistry.listRoots().nextElement();
            // Both byte arrays are built once; m3g is loaded again from memory at 412.
            byte[] m3g = m3g();
            byte[] png = png();
            MediaMIDlet.write( dir + "scene.m3g", m3g );
            MediaMIDlet.write( dir + "dot.png", png );
            Object3D[] roots = Loader.load( dir + "scene.m3g" );
            // find looks through the first root and its descendants for user ID 2, the first int
            // written in the camera's body at 655.
            System.out.println( "file roots " + describe( roots ) + ", found " + name( roots[ 0 ].find( 2 ) ) );
            roots = Loader.load( m3g, 0 );
            System.out.println( "byte roots " + describe( roots ) );
            Image2D dot = (Image2D) Loader.load( dir + "dot.png" )[ 0 ];
            System.out.println( "png " + dot.getWidth() + "x" + dot.getHeight() + " format " + dot.getFormat() );
            try
            {
                // These bytes do not start with the identifier that m3g() writes, and the catch
                // prints the IOException that Loader raises for them.
                Loader.load( new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }, 0 );
            }
            catch ( IOException e )
            {
                System.out.println( "not m3g: " + e.getMessage() );
            }

            // A scene built in code
            World world = new World();
            Camera camera = new Camera();
            // Vertical field of view 60 degrees, aspect ratio 1, near plane 0.1, far plane 100;
            // the camera sits 5 units up z and looks down -z.
            camera.setPerspective( 60, 1, 0.1f, 100 );
            camera.setTranslation( 0, 0, 5 );
            world.addChild( camera );
            world.setActiveCamera( camera );
            Light light = new Light();
            light.setMode( Light.OMNI );
            world.addChild( light );
            Background background = new Background();
            // Opaque blue in ARGB; it fills the target behind the world when the world is
            // rendered.
            background.setColor( 0xFF0000FF );
            world.setBackground( background );

            Appearance appearance = new Appearance();
            appearance.setMaterial( new Material() );
            appearance.setPolygonMode( new PolygonMode() );
            appearance.setCompositingMode( new CompositingMode() );
            appearance.setFog( new Fog() );
            // A 4x4 RGB image needs 4 * 4 * 3 = 48 bytes; all of them are zero.
            appearance.setTexture( 0, new Texture2D( new Image2D( Image2D.RGB, 4, 4, new byte[ 48 ] ) ) );
            // One strip of four vertices starting at index 0 makes the two triangles that cover
            // the square at the origin.
            Mesh quad = new Mesh( quad( 0, 0 ), new TriangleStripArray( 0, new int[] { 4 } ), appearance );
            // This user ID is what world.find(10) looks up below.
            quad.setUserID( 10 );
            quad.setUserObject( "quad" );
            world.addChild( quad );

            // The single morph target is the same square moved to z = -2; weight 0.5 puts the
            // morphed square at 0 + 0.5 * (-2 - 0) = -1.
            VertexBuffer[] targets = { quad( 4, -2 ) };
            MorphingMesh morph = new MorphingMesh( quad( 4, 0 ), targets, new TriangleStripArray( 0, new int[] { 4 } ), appearance );
            morph.setWeights( new float[] { 0.5f } );
            world.addChild( morph );

            Group skeleton = new Group();
            Group bone = new Group();
            skeleton.addChild( bone );
            SkinnedMesh skinned = new SkinnedMesh( quad( -4, 0 ), new TriangleStripArray( 0, new int[] { 4 } ), appearance, skeleton );
            // Binds all four vertices (from vertex 0, count 4) to bone with weight 1; the bone is
            // moved after this call, so the skin follows it to z = -3.
            skinned.addTransform( bone, 1, 0, 4 );
            bone.setTranslation( 0, 0, -3 );
            world.addChild( skinned );

            // A scaled sprite showing the loaded 2x2 PNG, 2 units above the origin.
            Sprite3D sprite = new Sprite3D( true, dot, appearance );
            sprite.setTranslation( 0, 2, 0 );
            world.addChild( sprite );

            // The copy is never added to the world, so find(10) can still only reach the original.
            Object3D copy = quad.duplicate();
            // Passing null to getReferences returns only the number of directly referenced
            // objects.
            System.out.println( "find 10 " + ( world.find( 10 ) == quad ) + ", user object " + world.find( 10 ).getUserObject()
                    + ", duplicate " + ( copy != quad ) + " id " + copy.getUserID() + ", quad references "
                    + quad.getReferences( null ) + ", world references " + world.getReferences( null ) );

            // Transforms
            Transform t = new Transform();
            // Each post operation multiplies on the right, so transform applies the scale first:
            // (1,0,0) scales to (2,0,0), rotates 90 degrees about z to (0,2,0), and translates to
            // (1,4,3) with w 1.
            t.postTranslate( 1, 2, 3 );
            t.postRotate( 90, 0, 0, 1 );
            t.postScale( 2, 2, 2 );
            float[] v = { 1, 0, 0, 1 };
            t.transform( v );
            System.out.println( "transformed " + vector( v, 4 ) );
            Transform u = new Transform( t );
            // The inverse of t multiplied by t, so the printed matrix is the identity up to float
            // error, which vector's rounding hides.
            u.invert();
            u.postMultiply( t );
            float[] m = new float[ 16 ];
            u.get( m );
            System.out.println( "inverse times itself " + vector( m, 16 ) );
            t.setIdentity();
            // set reads the 16 values row by row; after transpose, get returns 1,5,9,13 as the
            // first row.
            t.set( new float[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 } );
            t.transpose();
            t.get( m );
            System.out.println( "transposed " + vector( m, 16 ) );
            // Two vertices with three components of 2 bytes each, so the data goes in as shorts.
            VertexArray points = new VertexArray( 2, 3, 2 );
            points.set( 0, 2, new short[] { 1, 1, 1, 2, 0, 0 } );
            float[] out = new float[ 8 ];
            Transform shift = new Transform();
            shift.postTranslate( 10, 0, 0 );
            // With true, each vertex gets W = 1 and 4 output floats, so the translation applies:
            // (1,1,1) becomes (11,1,1,1) and (2,0,0) becomes (12,0,0,1).
            shift.transform( points, out, true );
            System.out.println( "vertex array " + vector( out, 8 ) );
            Group parent = new Group();
            Group node = new Group();
            parent.addChild( node );
            parent.setTranslation( 1, 0, 0 );
            node.setTranslation( 0, 2, 0 );
            node.setOrientation( 90, 0, 0, 1 );
            node.setScale( 2, 2, 2 );
            // Only node's own transform: scale 2, then a 90 degree turn about z, then translation
            // (0,2,0), giving rows (0,-2,0,0), (2,0,0,2), (0,0,2,0) and (0,0,0,1); the parent's
            // translation is left out.
            node.getCompositeTransform( t );
            t.get( m );
            System.out.println( "composite " + vector( m, 16 ) );
            float[] orientation = new float[ 4 ];
            // Fills the angle first and then the axis, here (90,0,0,1).
            node.getOrientation( orientation );
            System.out.println( "orientation " + vector( orientation, 4 ) );
            // For a direct parent the result equals the composite above, so row 0 prints
            // (0,-2,0,0); a Group in a separate tree shares no ancestor with node, so that call
            // returns false.
            System.out.println( "to parent " + node.getTransformTo( parent, t ) + " " + row( t, 0 ) + ", to a stranger "
                    + node.getTransformTo( new Group(), t ) );

            // Picking, in the world's space and through the camera
            RayIntersection ri = new RayIntersection();
            // A ray from the camera position (0,0,5) along -z, with scope -1 matching every node,
            // meets the quad at z = 0, 5 units away.
            System.out.println( "ray at quad " + world.pick( -1, 0, 0, 5, 0, 0, -1, ri ) + " " + name( ri.getIntersected() )
                    + " at " + ri.getDistance() + " normal " + ri.getNormalZ() );
            // At x = 4 the ray meets the morphed square at z = -1, 6 units from the origin.
            world.pick( -1, 4, 0, 5, 0, 0, -1, ri );
            System.out.println( "ray at morphed mesh " + name( ri.getIntersected() ) + " at " + ri.getDistance() );
            // At x = -4 it meets the skinned square, which the bone moved to z = -3, 8 units away.
            world.pick( -1, -4, 0, 5, 0, 0, -1, ri );
            System.out.println( "ray at skinned mesh " + name( ri.getIntersected() ) + " at " + ri.getDistance() );
            // Camera picks take x and y as fractions of the viewport, so (0.5,0.5) is the centre
            // and (0.01,0.01) is the top-left corner; pick returns whether anything was hit.
            System.out.println( "camera at centre " + world.pick( -1, 0.5f, 0.5f, camera, ri ) + " " + name( ri.getIntersected() )
                    + ", above " + world.pick( -1, 0.5f, 0.15f, camera, ri ) + " " + name( ri.getIntersected() )
                    + ", corner " + world.pick( -1, 0.01f, 0.01f, camera, ri ) );

            // Animation
            KeyframeSequence sequence = new KeyframeSequence( 2, 3, KeyframeSequence.LINEAR );
            sequence.setKeyframe( 0, 0, new float[] { 0, 0, 0 } );
            sequence.setKeyframe( 1, 1000, new float[] { 10, 0, 0 } );
            sequence.setDuration( 1000 );
            AnimationTrack track = new AnimationTrack( sequence, AnimationTrack.TRANSLATION );
            track.setController( new AnimationController() );
            quad.addAnimationTrack( track );
            float[] xyz = new float[ 3 ];
            // The controller's defaults map world time straight to sequence time, so 500 ms lies
            // halfway from x 0 to x 10, giving (5,0,0); 250 ms then gives (2.5,0,0).
            world.animate( 500 );
            quad.getTranslation( xyz );
            System.out.print( "animated to " + vector( xyz, 3 ) );
            world.animate( 250 );
            quad.getTranslation( xyz );
            System.out.println( ", then " + vector( xyz, 3 ) );
            // The track is removed and the position reset, so the renders below draw the quad at
            // the origin.
            quad.removeAnimationTrack( track );
            quad.setTranslation( 0, 0, 0 );

            // Rendering
            Graphics3D g3d = Graphics3D.getInstance();
            try
            {
                // Nothing is bound yet, so render throws IllegalStateException and the message is
                // printed.
                g3d.render( world );
            }
            catch ( IllegalStateException e )
            {
                System.out.println( "render unbound: " + e.getMessage() );
            }
            Image image = Image.createImage( 16, 12 );
            int[] pixel = new int[ 1 ];
            g3d.bindTarget( image.getGraphics() );
            g3d.setViewport( 0, 0, 16, 12 );
            Background red = new Background();
            red.setColor( 0xFFFF0000 );
            g3d.clear( red );
            // Reads the single ARGB pixel at (5,5) into pixel[0].
            image.getRGB( pixel, 0, 1, 5, 5, 1, 1 );
            System.out.print( "cleared " + Integer.toHexString( pixel[ 0 ] ) );
            // Rendering a World clears with its own blue background and uses its active camera, so
            // pixel (5,5) changes from the red clear.
            g3d.render( world );
            image.getRGB( pixel, 0, 1, 5, 5, 1, 1 );
            System.out.print( ", world rendered " + Integer.toHexString( pixel[ 0 ] ) );
            camera.getCompositeTransform( t );
            // Sets the camera for immediate mode with the camera's own composite transform;
            // addLight returns the index given to the light.
            g3d.setCamera( camera, t );
            System.out.println( ", light " + g3d.addLight( light, null ) );
            // Renders the quad alone with the camera and light set above; a null transform means
            // the identity.
            g3d.render( quad, null );
            g3d.releaseTarget();
            // An Image2D built without pixel data is mutable, so it can serve as a render target.
            Image2D target = new Image2D( Image2D.RGB, 8, 8 );
            g3d.bindTarget( target );
            g3d.clear( red );
            g3d.releaseTarget();
            System.out.println( "rendered the node and into an Image2D" );
            try
            {
                // A null light makes addLight throw NullPointerException.
                g3d.addLight( null, null );
            }
            catch ( NullPointerException e )
            {
                System.out.println( "no light: " + e.getMessage() );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean aUnconditional )
    {
    }

    /** A square of side 2 centred on (aX, 0, aZ) facing +z, with normals and texture coordinates. */
    private static VertexBuffer quad( int aX, int aZ )
    {
        VertexArray positions = new VertexArray( 4, 3, 2 );
        // Vertex order (aX-1,-1), (aX+1,-1), (aX-1,1), (aX+1,1), all at z = aZ; taken as a strip,
        // this gives two triangles covering the square.
        positions.set( 0, 4, new short[] { (short) ( aX - 1 ), -1, (short) aZ, (short) ( aX + 1 ), -1, (short) aZ,
                (short) ( aX - 1 ), 1, (short) aZ, (short) ( aX + 1 ), 1, (short) aZ } );
        VertexArray normals = new VertexArray( 4, 3, 1 );
        // 127 is the largest byte value, so each normal points along +z.
        normals.set( 0, 4, new byte[] { 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127 } );
        VertexArray texCoords = new VertexArray( 4, 2, 1 );
        // t is 1 at the bottom edge and 0 at the top, so the image's top row lies along y = 1.
        texCoords.set( 0, 4, new byte[] { 0, 1, 1, 1, 0, 0, 1, 0 } );
        VertexBuffer vertices = new VertexBuffer();
        // Scale 1 and a null bias keep the positions exactly as written.
        vertices.setPositions( positions, 1, null );
        vertices.setNormals( normals );
        vertices.setTexCoords( 0, texCoords, 1, null );
        return vertices;
    }

    private static String name( Object aObject )
    {
        // The class name after its last '.', or the whole name when there is no package.
        return aObject == null ? "null" : aObject.getClass().getName().substring( aObject.getClass().getName().lastIndexOf( '.' ) + 1 );
    }

    private static String describe( Object3D[] aObjects )
    {
        StringBuffer s = new StringBuffer();
        for ( int i = 0; i < aObjects.length; i++ )
        {
            // Items are joined as "Name id" and separated by commas.
            s.append( i > 0 ? "," : "" ).append( name( aObjects[ i ] ) ).append( ' ' ).append( aObjects[ i ].getUserID() );
        }
        return s.toString();
    }

    private static String vector( float[] aValues, int aCount )
    {
        StringBuffer s = new StringBuffer( "(" );
        for ( int i = 0; i < aCount; i++ )
        {
            // Rounds to three decimals, so 0.99999994 prints as 1.0: Math.round(999.99994) is
            // 1000.
            s.append( i > 0 ? "," : "" ).append( Math.round( aValues[ i ] * 1000 ) / 1000f );
        }
        return s.append( ')' ).toString();
    }

    private static String row( Transform aTransform, int aRow )
    {
        float[] m = new float[ 16 ];
        aTransform.get( m );
        // get fills m row by row, so row r is m[4r] to m[4r+3].
        return vector( new float[] { m[ aRow * 4 ], m[ aRow * 4 + 1 ], m[ aRow * 4 + 2 ], m[ aRow * 4 + 3 ] }, 4 );
    }

    /** An .m3g file: the file identifier, a header section, and a zlib section holding a camera, a group with it as child, and a material. */
    private static byte[] m3g()
    {
        // The same trailing fields are written for both the camera and the group.
        Bytes node = new Bytes();
        node.bool( false ).bool( false ).bool( true ).bool( true ).b( 255 ).i( -1 ).bool( false );
        Bytes objects = new Bytes();
        // Each object is a type byte, a little-endian body length, then the body; the first int of
        // each body here is the user ID that describe and find(2) read.
        objects.object( 5, new Bytes().i( 2 ).i( 0 ).i( 0 ).add( node ).b( 50 ).f( 60 ).f( 1 ).f( 0.1f ).f( 100 ) );
        objects.object( 9, new Bytes().i( 1 ).i( 0 ).i( 0 ).add( node ).i( 1 ).i( 2 ) );
        objects.object( 13, new Bytes().i( 3 ).i( 0 ).i( 0 ).b( 0x33 ).b( 0x33 ).b( 0x33 ).i( 0xFFCCCCCC ).b( 0 ).b( 0 ).b( 0 )
                .b( 0 ).b( 0 ).b( 0 ).f( 10 ).bool( false ) );
        // All three objects are compressed together into one section, whose uncompressed size is
        // passed at 668.
        byte[] compressed = deflate( objects.toByteArray() );
        // The trailing \0 ends the authoring string inside the header body.
        byte[] authoring = "example\0".getBytes();
        // The header object: its type and length, then version, external references, sizes and authoring.
        int size = 12 + 13 + ( 5 + 11 + authoring.length ) + 13 + compressed.length;
        Bytes header = new Bytes();
        header.object( 0, new Bytes().b( 1 ).b( 0 ).bool( false ).i( size ).i( 100 ).add( authoring ) );
        Bytes file = new Bytes();
        // Written raw, outside any section; these are the first 12 bytes counted in size.
        file.add( new byte[] { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A } );
        // Compression 0 stores the header uncompressed, so the data length is also its
        // uncompressed length.
        file.section( 0, header.toByteArray(), header.size() );
        file.section( 1, compressed, objects.size() );
        return file.toByteArray();
    }

    /** A 2x2 RGBA PNG: one opaque white pixel, one transparent. */
    private static byte[] png()
    {
        Bytes png = new Bytes();
        // The standard PNG signature, written raw before the chunks.
        png.add( new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A } );
        // Width 2 and height 2 in big-endian, bit depth 8, colour type 6 (RGBA), then compression,
        // filter and interlace methods 0.
        png.chunk( "IHDR", new Bytes().be( 2 ).be( 2 ).b( 8 ).b( 6 ).b( 0 ).b( 0 ).b( 0 ).toByteArray() );
        // Each row is a filter byte 0 followed by two 4-byte pixels, so 2 * 9 = 18 bytes: the
        // first pixel has all four bytes 0xFF, and the other three are all zero.
        png.chunk( "IDAT", deflate( new byte[] { 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } ) );
        png.chunk( "IEND", new byte[ 0 ] );
        return png.toByteArray();
    }

    private static byte[] deflate( byte[] aData )
    {
        // A default Deflater writes zlib format, with a header and an Adler-32 trailer.
        Deflater deflater = new Deflater();
        deflater.setInput( aData );
        deflater.finish();
        // One deflate call fills this buffer; the extra 64 bytes leave room for zlib framing on
        // small input, and only the bytes produced are copied out.
        byte[] buffer = new byte[ aData.length + 64 ];
        int length = deflater.deflate( buffer );
        byte[] result = new byte[ length ];
        System.arraycopy( buffer, 0, result, 0, length );
        return result;
    }

    /** Little-endian fields of the .m3g format, and the big-endian ones of PNG. */
    private static class Bytes extends ByteArrayOutputStream
    {
        Bytes b( int aValue )
        {
            // write keeps only the low 8 bits, so callers pass shifted ints without masking them.
            write( aValue );
            return this;
        }

        Bytes bool( boolean aValue )
        {
            return b( aValue ? 1 : 0 );
        }

        Bytes i( int aValue )
        {
            // Little-endian: 0x12345678 is written as 78 56 34 12.
            return b( aValue ).b( aValue >> 8 ).b( aValue >> 16 ).b( aValue >> 24 );
        }

        /**
         * Big-endian, as PNG lengths, sizes and CRCs require.
         */
        Bytes be( int aValue )
        {
            return b( aValue >> 24 ).b( aValue >> 16 ).b( aValue >> 8 ).b( aValue );
        }

        Bytes f( float aValue )
        {
            // Stores the IEEE bit pattern of the float as a little-endian int.
            return i( Float.floatToIntBits( aValue ) );
        }

        Bytes add( byte[] aBytes )
        {
            write( aBytes, 0, aBytes.length );
            return this;
        }

        Bytes add( Bytes aBytes )
        {
            return add( aBytes.toByteArray() );
        }

        void object( int aType, Bytes aBody )
        {
            // A type byte, the body length as a 4-byte int, then the body.
            b( aType ).i( aBody.size() ).add( aBody );
        }

        void section( int aCompression, byte[] aData, int aUncompressedLength )
        {
            Bytes section = new Bytes();
            // The section length 13 + data counts the compression byte, the two ints, the data and
            // the 4-byte checksum written after it.
            section.b( aCompression ).i( 13 + aData.length ).i( aUncompressedLength ).add( aData );
            Adler32 adler = new Adler32();
            // The Adler-32 covers every section byte before it.
            adler.update( section.toByteArray() );
            add( section ).i( (int) adler.getValue() );
        }

        void chunk( String aType, byte[] aData )
        {
            CRC32 crc = new CRC32();
            // The CRC covers the chunk type and data but not the length, as PNG requires.
            crc.update( aType.getBytes() );
            crc.update( aData );
            be( aData.length ).add( aType.getBytes() ).add( aData ).be( (int) crc.getValue() );
        }
    }
}
