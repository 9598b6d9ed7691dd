/* A texture of the 3D engine, named by the handle that the texture commands take. */
package javax.microedition.m3g;

final class TextureProxy
{
    private final int iHandle;

    TextureProxy()
    {
        iHandle = Graphics3D.getCommandWrapper().createTextureHandle(this);
    }

    int getHandle()
    {
        return iHandle;
    }
}
