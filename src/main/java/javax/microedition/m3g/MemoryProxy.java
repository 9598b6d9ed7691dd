/* A block of the 3D engine's memory, named by the handle that the native calls take. */
package javax.microedition.m3g;

final class MemoryProxy
{
    final int iHandle;

    MemoryProxy(int aSize)
    {
        iHandle = Graphics3D.getCommandWrapper().allocateMemory(aSize, this);
    }

    int getHandle()
    {
        return iHandle;
    }
}
