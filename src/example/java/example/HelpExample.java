/*
 * Loads example/help/example.hs through the class loader and wraps it in a
 * CCustomDefaultHelpBroker that is given its own icon and icon title. After showing it, the
 * program prints the help set title, the frame title, and whether the frame's icon is that same
 * image object, then exits.
 */
package example;

import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.help.HelpSet;
import javax.swing.ImageIcon;

import com.galrara.sdk.util.javahelp.CCustomDefaultHelpBroker;

/** The example of the help broker: the example help set shown with a title and an icon of its own. */
public class HelpExample
{
    public static void main( String[] aArgs ) throws Exception
    {
        HelpSet helpSet = new HelpSet( null, HelpSet.findHelpSet( HelpExample.class.getClassLoader(), "example/help/example.hs" ) );
        CCustomDefaultHelpBroker broker = new CCustomDefaultHelpBroker( helpSet );
        BufferedImage icon = new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB );
        // Only pixel (0,0) is set, to opaque red; every other pixel of a new TYPE_INT_ARGB image
        // stays fully transparent.
        icon.setRGB( 0, 0, 0xFFFF0000 );
        broker.setBrowserIcon( new ImageIcon( icon ) );
        broker.setIconTitle( "Example Help Window" );
        broker.setDisplayed( true );
        Frame frame = (Frame) broker.getWindowPresentation().getHelpWindow();
        System.out.println( "help set " + helpSet.getTitle() + ", frame title " + frame.getTitle() + ", our icon "
                + ( frame.getIconImage() == icon ) );
        System.exit( 0 );
    }
}
