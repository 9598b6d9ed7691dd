/*
 * Extends a mesh with morph targets: the mesh's vertex buffer acts as the base, and native code
 * blends it with each target by a per-target weight into iMorphResults. Construction runs the
 * parent constructor first, then init, which binds a native morph object to the mesh handle, then
 * registers targets; the loader path reads targets and weights from the stream. Before drawing,
 * computeVertexBuffer refreshes the morphed arrays and blended default color.
 * getRenderableVertexBuffer then builds iDrawBuffer, mixing morphed arrays with untouched base
 * arrays, and getUntransformedOBB bounds the result.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class MorphingMesh extends Mesh {
    /**
     * Static scratch shared by every instance: a box of three minima then three maxima, and a
     * position scale followed by a three-part bias.
     */
    private static short[] sCurrentAabb = new short[6];
    private static float[] sTempFloats = new float[4];
    private static int[] sChannels = new int[4];

    /**
     * iMorphResults receives native morph output; iDrawBuffer is what rendering draws from.
     */
    private VertexBuffer iMorphResults;
    private VertexBuffer iDrawBuffer;

    private VertexBuffer[] iTargets;
    private MemoryProxy iTempData;
    /**
     * Separate from the parent's private iData; this one holds the native morph object.
     */
    private MemoryProxy iData;
    private MemoryProxy iTargetData;
    private MemoryProxy iWeightData;

    public MorphingMesh(VertexBuffer aBase, VertexBuffer[] aTargets, IndexBuffer aSubmesh, Appearance aAppearance) {
        super(aBase, aSubmesh, aAppearance);

        init();
        setTargets(aTargets);
    }

    public MorphingMesh(VertexBuffer aBase, VertexBuffer[] aTargets, IndexBuffer[] aSubmeshes, Appearance[] aAppearances) {
        super(aBase, aSubmeshes, aAppearances);

        init();
        setTargets(aTargets);
    }

    MorphingMesh(SectionInputStream aData, Loader aLoader) throws IOException {
        super(aData, aLoader);

        init();

        // Targets are read as a count, then for each target a reference and its weight. The
        // weights are gathered and sent in one call after the loop.
        int morphTargetCount = Loader.readArrayLength(aData);

        if (morphTargetCount == 0)
            throw new IOException("no targets");

        iTargets = new VertexBuffer[morphTargetCount];
        float[] weights = new float[morphTargetCount];

        iTargetData = new MemoryProxy(4 * morphTargetCount);
        iWeightData = new MemoryProxy(4 * morphTargetCount);

        // The native object must know the target count and have its target and weight storage of 4
        // bytes per target before _setTarget writes by index.
        _setData(iData.iHandle, morphTargetCount, iTargetData.iHandle, iWeightData.iHandle);

        for (int i = 0; i < morphTargetCount; ++i) {
            iTargets[i] = (VertexBuffer)aLoader.getObject3D(aData.readInt());
            if (iTargets[i] == null)
                throw new IOException("null target");

            _setTarget(iData.iHandle, i, iTargets[i].getVertexBufferHandle());

            weights[i] = Loader.readFloat(aData);
        }

        _setWeights(iData.iHandle, weights);
    }

    private native void _init(int aMorphHandle, int aMeshHandle);
    private native void _setTarget(int aMorphHandle, int aIndex, int aTargetHandle);

    private void init() {
        iMorphResults = new VertexBuffer();
        iDrawBuffer = new VertexBuffer();
        iTempData = null;
        iData = new MemoryProxy(16);
        _init(iData.iHandle, getMeshHandle());
    }

    private native void _setData(int aMorphHandle, int aTargetCount, int aTargetDataHandle, int aWeightDataHandle);

    /**
     * Validates that the array is non-empty with no null entries, stores a copy, and registers
     * each target's handle natively. Weights are not set here.
     */
    private void setTargets(VertexBuffer[] aTargets) {
        if (aTargets == null) {
            throw new NullPointerException("null target array");
        }

        int numTargets = aTargets.length;

        if (numTargets == 0) {
            throw new IllegalArgumentException("no targets");
        }

        for (int i = 0; i < numTargets; ++i) {
            if (aTargets[i] == null) {
                throw new NullPointerException("null target");
            }
        }

        iTargets = new VertexBuffer[numTargets];
        iTargetData = new MemoryProxy(4 * numTargets);
        iWeightData = new MemoryProxy(4 * numTargets);

        _setData(iData.iHandle, numTargets, iTargetData.iHandle, iWeightData.iHandle);

        System.arraycopy(aTargets, 0, iTargets, 0, numTargets);

        for (int i = 0; i < numTargets; ++i) {
            _setTarget(iData.iHandle, i, aTargets[i].getVertexBufferHandle());
        }
    }

    public VertexBuffer getMorphTarget(int aIndex) {
        if (aIndex < 0 || aIndex >= iTargets.length) {
            throw new IndexOutOfBoundsException("bad index");
        }

        return iTargets[aIndex];
    }

    public int getMorphTargetCount() {
        return iTargets.length;
    }

    private native void _setWeights(int aMorphHandle, float[] aWeights);
    private native void _getWeights(int aMorphHandle, float[] aWeights);
    private native float _getWeight(int aMorphHandle, int aIndex);

    /**
     * The array may be longer than the target count but not shorter.
     */
    public void setWeights(float[] aWeights) {
        synchronized (Graphics3D.class) {
            if (aWeights == null) {
                throw new NullPointerException("null weight array");
            }
            if (aWeights.length < iTargets.length) {
                throw new IllegalArgumentException("too small weight array");
            }

            _setWeights(iData.iHandle, aWeights);
        }
    }

    public void getWeights(float[] aWeights) {
        synchronized (Graphics3D.class) {
            if (aWeights == null) {
                throw new NullPointerException("null weight array");
            }
            if (aWeights.length < iTargets.length) {
                throw new IllegalArgumentException("too small weight array");
            }

            _getWeights(iData.iHandle, aWeights);
        }
    }

    Object3D doDuplicate() {
        synchronized (Graphics3D.class) {
            Object3D obj = new MorphingMesh(iVertexBuffer, iTargets, iIndexBuffers, iAppearances);
            cloneInto(obj);
            return obj;
        }
    }

    private native void _cloneInto(int aMorphHandle, int aOtherMorphHandle);

    /**
     * Copies the parent state first, then the native morph state into the clone's own morph
     * object.
     */
    void cloneInto(Object3D aObj) {
        super.cloneInto(aObj);
        _cloneInto(iData.iHandle, ((MorphingMesh)aObj).iData.iHandle);
    }

    public int getReferences(Object3D[] aReferences) {
        synchronized (Graphics3D.class) {
            int index = super.getReferences(aReferences);
            int numTargets = iTargets.length;
            for (int i = 0; i < numTargets; ++i) {
                index = Object3D.writeReference(aReferences, index, iTargets[i]);
            }

            return index;
        }
    }

    /**
     * Accepts one extra animation target id besides those the parent accepts.
     */
    boolean hasAnimationTarget(int aTarget) {
        return super.hasAnimationTarget(aTarget) || aTarget == AnimationTrack.MORPH_WEIGHTS;
    }

    boolean isConsistent(boolean aPick) {
        if (!super.isConsistent(aPick)) {
            return false;
        }

        // The first target must fit within the base's arrays. Every target must match the first,
        // so the first target's layout stands for all of them.
        if (!iTargets[0].isSubsetOf(iVertexBuffer, false)) {
            return false;
        }

        int numTargets = iTargets.length;

        for (int i = 0; i < numTargets; ++i) {
            if (!iTargets[i].hasSameProperties(iTargets[0])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Blends each of the four 8-bit channels of the default color in 16.16 fixed point: base plus
     * the sum of weight times (target minus base). For a base channel of 100, a target of 101 and
     * weight 0.5, the weight is 32768 and the sum is 100·65536+32768. Bit 15 is set, so it rounds
     * up to 101.
     */
    private int morphDefaultColors() {
        int[] sChannels = new int[4];
        int base = iVertexBuffer.getDefaultColor();

        for (int i = 0; i < 4; ++i) {
            sChannels[i] = (((base >> (i * 8)) & 0xff)) << 16;
        }

        int numTargets = iTargets.length;

        for (int i = 0; i < numTargets; ++i) {
            int targetColor = iTargets[i].getDefaultColor();
            // Truncates the float weight to 16.16 fixed point, so 0.25 becomes 16384.
            int weight = (int)(_getWeight(iData.iHandle, i) * (float)(1 << 16));

            for (int j = 0; j < 4; ++j) {
                int delta = (((targetColor >> (j * 8)) & 0xff) - ((base >> (j * 8)) & 0xff)) * weight;
                sChannels[j] += delta;
            }
        }

        int resultColor = 0;

        for (int i = 0; i < 4; ++i) {
            sChannels[i] = (sChannels[i] & (1 << (15))) == 0 ? sChannels[i] >> 16 : (sChannels[i] >> 16) + 1;
            // Clamped to 0..255, so the channel fits its byte slot when packed back.
            sChannels[i] = sChannels[i] < 0 ? 0 : (sChannels[i] > 0xff ? 0xff : sChannels[i]);
            resultColor += sChannels[i] << (i * 8);
        }

        return resultColor;
    }

    private native void _morph(int aMorphHandle, int aResultsHandle, int aBaseHandle, int aTempHandle);

    void computeVertexBuffer() {
        iDrawBuffer.setDefaultColor(morphDefaultColors());
        int vertexCount = iVertexBuffer.getVertexCount();

        // Allocated once, at 12 bytes per target.
        if (iTempData == null) {
            iTempData = new MemoryProxy(12 * iTargets.length);
        }

        // Rebuilds result arrays only when the first target's arrays no longer fit them. Each slot
        // the target uses gets a fresh array of vertexCount vertices with the target's component
        // count. Slot 1 keeps the target's component size; every other slot uses size 4.
        if (!iTargets[0].isSubsetOf(iMorphResults, true)) {
            VertexArray vertexArray = null;
            int numArrays = iMorphResults.getVertexArrayCount();

            for (int i = 0; i < numArrays; ++i) {
                vertexArray = iTargets[0].getVertexArray(i);
                if (vertexArray != null) {
                    VertexArray newArray = new VertexArray(vertexCount, vertexArray.getComponentCount(), i == 1 ? vertexArray.getComponentSize() : 4, true);
                    iMorphResults.setVertexArray(newArray, i);
                }
            }
        }

        _morph(iData.iHandle, iMorphResults.getVertexBufferHandle(), iVertexBuffer.getVertexBufferHandle(), iTempData.iHandle);
    }

    /**
     * Copies the base buffer's attributes, then picks each array slot. Slots the first target
     * lacks are taken straight from the base, and the others from the morph output.
     */
    VertexBuffer getRenderableVertexBuffer() {
        iVertexBuffer.copyArrayAttributesInto(iDrawBuffer, true);

        int numArrays = iVertexBuffer.getVertexArrayCount();

        for (int i = 0; i < numArrays; ++i) {
            if (iTargets[0].getVertexArray(i) == null) {
                iDrawBuffer.setVertexArray(iVertexBuffer.getVertexArray(i), i);
            } else {
                iDrawBuffer.setVertexArray(iMorphResults.getVertexArray(i), i);
            }
        }

        return iDrawBuffer;
    }

    /**
     * With no position array in the first target, positions are not morphed, so the base box is
     * used. Otherwise the box is the union of the base box and every target box. It is given up,
     * returning false, if any weight lies outside 0..1 or the running sum exceeds 1. This keeps
     * base plus weighted deltas a blend that stays inside that union.
     */
    boolean getUntransformedOBB(Transform aTransform) {
        if (iTargets[0].getVertexArray(0) == null) {
            return super.getUntransformedOBB(aTransform);
        } else {
            float weightSum = 0.0f;
            VertexArray basePositions = iVertexBuffer.getPositions(sTempFloats);

            System.arraycopy(basePositions.getOBB(), 0, sCurrentAabb, 0, 6);

            for (int i = 0; i < iTargets.length; ++i) {
                float weight = _getWeight(iData.iHandle, i);

                weightSum += weight;

                if (weight < 0.0f || weight > 1.0f || weightSum > 1.0f)
                    return false;

                short[] aabb = iTargets[i].getVertexArray(0).getOBB();

                for (int j = 0; j < 3; ++j) {
                    if (aabb[j] < sCurrentAabb[j]) { sCurrentAabb[j] = aabb[j]; }
                    if (aabb[3 + j] > sCurrentAabb[3 + j]) { sCurrentAabb[3 + j] = aabb[3 + j]; }
                }
            }

            // The box is in stored units. Scaling by the base position scale, then translating by
            // its bias, maps it into model space.
            aTransform.setOBB(sCurrentAabb);
            aTransform.preScale(sTempFloats[0], sTempFloats[0], sTempFloats[0]);
            aTransform.preTranslate(sTempFloats[1], sTempFloats[2], sTempFloats[3]);
            return true;
        }
    }

}
