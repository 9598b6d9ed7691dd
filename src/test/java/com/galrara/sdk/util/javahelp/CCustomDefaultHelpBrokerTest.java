/*
 * Builds the broker on the example help set and gives it an icon and title before
 * setDisplayed(true). It then checks that the help window's frame carries both; a frame is
 * created, so a display is needed.
 */
package com.galrara.sdk.util.javahelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.help.HelpSet;
import javax.swing.ImageIcon;

import org.junit.Test;

/** The broker on the example help set, under a display (the README runs the tests under xvfb-run). */
public class CCustomDefaultHelpBrokerTest
{
    @Test
    public void titleAndIconSetBeforeDisplayReachTheHelpFrame() throws Exception
    {
        CCustomDefaultHelpBroker broker = new CCustomDefaultHelpBroker(
                new HelpSet( null, new File( "src/example/help/example.hs" ).toURI().toURL() ) );
        ImageIcon icon = new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
        broker.setBrowserIcon( icon );
        broker.setIconTitle( "Own title" );
        broker.setDisplayed( true );
        Frame frame = (Frame) broker.getWindowPresentation().getHelpWindow();
        assertEquals( "Own title", frame.getTitle() );
        assertSame( icon.getImage(), frame.getIconImage() );
        // Disposed so the shown frame does not outlive the method.
        frame.dispose();
    }
}
