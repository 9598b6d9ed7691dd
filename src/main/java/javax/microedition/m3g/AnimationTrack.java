/*
 * Binds a KeyframeSequence to one animatable property, played through an AnimationController.
 * Its block holds what the engine's animate reads: the sequence handle, the property and the
 * controller handle (0 while there is none).
 */
package javax.microedition.m3g;

import java.io.IOException;

public class AnimationTrack extends Object3D
{
    /**
     * The properties run without gaps from 256 to 276; init's range check depends on ALPHA staying
     * first and VISIBILITY last.
     */
    public static final int ALPHA = 256;
    public static final int AMBIENT_COLOR = 257;
    public static final int COLOR = 258;
    public static final int CROP = 259;
    public static final int DENSITY = 260;
    public static final int DIFFUSE_COLOR = 261;
    public static final int EMISSIVE_COLOR = 262;
    public static final int FAR_DISTANCE = 263;
    public static final int FIELD_OF_VIEW = 264;
    public static final int INTENSITY = 265;
    public static final int MORPH_WEIGHTS = 266;
    public static final int NEAR_DISTANCE = 267;
    public static final int ORIENTATION = 268;
    public static final int PICKABILITY = 269;
    public static final int SCALE = 270;
    public static final int SHININESS = 271;
    public static final int SPECULAR_COLOR = 272;
    public static final int SPOT_ANGLE = 273;
    public static final int SPOT_EXPONENT = 274;
    public static final int TRANSLATION = 275;
    public static final int VISIBILITY = 276;

    /**
     * The size 12 matches the three 4-byte ints that update copies: sequence handle, property and
     * controller handle.
     */
    private final MemoryProxy iData = new MemoryProxy(12);
    private KeyframeSequence iSequence;
    private int iProperty;
    private AnimationController iController;

    public AnimationTrack(KeyframeSequence aSequence, int aProperty)
    {
        init(aSequence, aProperty);
    }

    AnimationTrack(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        // The stream holds, in this order, the sequence reference, the controller reference and
        // the property.
        KeyframeSequence sequence = (KeyframeSequence)aLoader.getObject3D(aData.readInt());
        // The controller is set before init, so the update that init runs already writes its
        // handle into the block.
        iController = (AnimationController)aLoader.getObject3D(aData.readInt());
        init(sequence, aData.readInt());
    }

    private void init(KeyframeSequence aSequence, int aProperty)
    {
        // A null sequence throws NullPointerException, and a property outside 256..276 throws
        // IllegalArgumentException; both checks run before any field is set.
        if (aSequence == null)
            throw new NullPointerException("null sequence");
        if (aProperty < ALPHA || aProperty > VISIBILITY)
            throw new IllegalArgumentException("bad property");
        iSequence = aSequence;
        iProperty = aProperty;
        update();
    }

    private void update()
    {
        // With no controller, 0 is written as its handle.
        int[] data = { iSequence.getSequenceHandle(), iProperty, iController == null ? 0 : iController.getControllerHandle() };
        Graphics3D.getCommandWrapper()._copyInts(iData.iHandle, 0, 0, data.length, data);
    }

    final int getAnimationTrackHandle()
    {
        return iData.iHandle;
    }

    public void setController(AnimationController aController)
    {
        // Passing null detaches the controller, and update then writes 0; each change is copied to
        // the block at once, so the engine sees it on its next animate.
        iController = aController;
        update();
    }

    public KeyframeSequence getKeyframeSequence()
    {
        return iSequence;
    }

    public int getTargetProperty()
    {
        return iProperty;
    }

    public int getReferences(Object3D[] aReferences)
    {
        // The superclass's references come first; each writeReference returns the index where the
        // next one starts, so the sequence follows them and the controller comes last.
        int index = writeReference(aReferences, super.getReferences(aReferences), iSequence);
        return writeReference(aReferences, index, iController);
    }
}
