/*
 * Runs the M3g MIDlet a single time before the tests and keeps its exit status and output in a
 * static field. Each test then looks for its own block of printed lines in that output, so a
 * failing test names the area without rerunning the MIDlet.
 */
package com.galrara.midp.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The example suite's M3g MIDlet, run once: loading, a scene built in code, transforms, animation, rendering and picking. */
public class M3gTest
{
    /**
     * Static so it outlives the per-test instances JUnit creates; index 0 holds the exit status
     * and index 1 the output.
     */
    private static String[] sRun;

    @BeforeClass
    public static void runTheMIDlet() throws Exception
    {
        File root = Files.createTempDirectory( "fileroot" ).toFile();
        new File( root, "C" ).mkdir();
        sRun = MIDletSuiteAMSTest.start( "-Dcom.galrara.midp.fileroot=" + root, "-jar", "target/example/example.jar",
                "-jad", "target/example/example.jad", "-midlet", "M3g" );
        // A failed run fails here, before any test checks its lines.
        assertEquals( sRun[1], "0", sRun[0] );
    }

    /**
     * Passes when aLines appears anywhere in the output, whole and in order; the output is the
     * failure message.
     */
    private static void printed( String aLines )
    {
        assertTrue( sRun[1], sRun[1].contains( aLines ) );
    }

    @Test
    public void loadsAnM3gFileItsBytesAndAPng()
    {
        printed( "file roots Group 1,Material 3, found Camera\nbyte roots Group 1,Material 3\npng 2x2 format 100\n"
                + "not m3g: bad format\n" );
    }

    @Test
    public void buildsASceneAndFindsDuplicatesAndReferencesIt()
    {
        printed( "find 10 true, user object quad, duplicate true id 10, quad references 3, world references 7\n" );
    }

    @Test
    public void computesTransforms()
    {
        // Transposing the matrix that holds 1 to 16 row by row gives its columns: 1,5,9,13, then
        // 2,6,10,14, and so on.
        printed( "transformed (1.0,4.0,3.0,1.0)\n"
                + "inverse times itself (1.0,0.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,0.0,1.0)\n"
                + "transposed (1.0,5.0,9.0,13.0,2.0,6.0,10.0,14.0,3.0,7.0,11.0,15.0,4.0,8.0,12.0,16.0)\n"
                + "vertex array (11.0,1.0,1.0,1.0,12.0,0.0,0.0,1.0)\n"
                + "composite (0.0,-2.0,0.0,0.0,2.0,0.0,0.0,2.0,0.0,0.0,2.0,0.0,0.0,0.0,0.0,1.0)\n"
                + "orientation (90.0,0.0,0.0,1.0)\nto parent true (0.0,-2.0,0.0,0.0), to a stranger false\n" );
    }

    @Test
    public void animatesATranslation()
    {
        printed( "animated to (5.0,0.0,0.0), then (2.5,0.0,0.0)\n" );
    }

    @Test
    public void rendersAndPicks()
    {
        printed( "ray at quad true Mesh at 5.0 normal 1.0\nray at morphed mesh MorphingMesh at 6.0\n"
                + "ray at skinned mesh SkinnedMesh at 8.0\ncamera at centre true Mesh, above true Sprite3D, corner false\n" );
        // A second call, so these lines need not directly follow the picking lines.
        printed( "render unbound: no target\ncleared ffff0000, world rendered ff0000ff, light 1\n"
                + "rendered the node and into an Image2D\nno light: null light" );
    }
}
