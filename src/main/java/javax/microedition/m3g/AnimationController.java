/*
 * Maps world time to the sequence time of its tracks, with an active interval and a blending
 * weight. Its block holds what the engine's animate reads: interval start and end, weight, speed,
 * reference sequence time and reference world time.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class AnimationController extends Object3D
{
    private final MemoryProxy iData = new MemoryProxy(24);
    private int iActiveStart, iActiveEnd;
    private float iWeight = 1.f;
    private float iSpeed = 1.f;
    private float iRefSequenceTime;
    private int iRefWorldTime;

    public AnimationController()
    {
        update();
    }

    AnimationController(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        iSpeed = Loader.readFloat(aData);
        iWeight = Loader.readFloat(aData);
        iActiveStart = aData.readInt();
        iActiveEnd = aData.readInt();
        iRefSequenceTime = Loader.readFloat(aData);
        iRefWorldTime = aData.readInt();
        update();
    }

    final int getControllerHandle()
    {
        return iData.iHandle;
    }

    private void update()
    {
        int[] data = { iActiveStart, iActiveEnd, Float.floatToIntBits(iWeight), Float.floatToIntBits(iSpeed),
                       Float.floatToIntBits(iRefSequenceTime), iRefWorldTime };
        Graphics3D.getCommandWrapper()._copyInts(iData.iHandle, 0, 0, data.length, data);
    }
}
