/* The root of a scene: a group with the camera that renders it and the background that clears it. */
package javax.microedition.m3g;

import java.io.IOException;

public class World extends Group
{
    /**
     * The active camera is never set to null through the setter, but the background may be null.
     */
    private Camera iActiveCamera;
    private Background iBackground;

    public World()
    {
        addType(TYPE_FLAG_WORLD);
    }

    World(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        // The world flag is added in both constructors, as the light flag is in Light.
        addType(TYPE_FLAG_WORLD);
        // The camera reference is read before the background reference; if the camera reference
        // resolves to null, setActiveCamera throws NullPointerException.
        setActiveCamera((Camera)aLoader.getObject3D(aData.readInt()));
        setBackground((Background)aLoader.getObject3D(aData.readInt()));
    }

    public void setActiveCamera(Camera aCamera)
    {
        if (aCamera == null)
            throw new NullPointerException("null camera");
        iActiveCamera = aCamera;
    }

    public Camera getActiveCamera()
    {
        return iActiveCamera;
    }

    public void setBackground(Background aBackground)
    {
        // Null is accepted, and means the world has no background.
        iBackground = aBackground;
    }

    public Background getBackground()
    {
        return iBackground;
    }

    Object3D doDuplicate()
    {
        World o = new World();
        cloneInto(o);
        // The copy shares the same Camera and Background objects rather than copying them.
        o.iActiveCamera = iActiveCamera;
        o.iBackground = iBackground;
        return o;
    }

    public int getReferences(Object3D[] aReferences)
    {
        // The superclass's count is passed to writeReference together with the background.
        return writeReference(aReferences, super.getReferences(aReferences), iBackground);
    }
}
