/*
 * Wraps an animation keyframe sequence whose keyframes, timing and interpolation state live in
 * native memory reached through two MemoryProxy handles, with every Java method forwarding to a
 * native counterpart. One constructor builds an empty sequence from counts; the other decodes one
 * from a loader section, dequantizing byte- or short-encoded keyframes before uploading them in
 * batches. Both paths must call init first, because every later native call uses the iData handle
 * it creates. Public setters check their arguments and run while holding the lock on the
 * Graphics3D class. The package-level segment and time queries are thin wrappers over native
 * lookups.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class KeyframeSequence extends Object3D {
    public static final int LINEAR = 176;
    public static final int SLERP = 177;
    public static final int SPLINE = 178;
    public static final int SQUAD = 179;
    public static final int STEP = 180;
    public static final int CONSTANT = 192;
    public static final int LOOP = 193;
    private static final int[] INTERPOLATION_WIDTHS = new int[]{1, 1, 2, 2, 0};
    /**
     * Per-interpolation cache multiplier, indexed by mode minus LINEAR: LINEAR 1, SLERP 1, SPLINE
     * 3, SQUAD 4, STEP 0; init feeds it into the key data buffer size.
     */
    private static final int[] INTERPOLATION_CACHE_SIZE = new int[]{1, 1, 3, 4, 0};
    private MemoryProxy iData;
    private MemoryProxy iKeyData;
    private static final int READ_MULTIPLIER = 8;
    private static final float BYTE_SCALE = 0.003921569F;
    private static final float SHORT_SCALE = 1.5258789E-5F;

    public KeyframeSequence(int aNumKeyframes, int aNumComponents, int aInterpolation) {
        init(aNumKeyframes, aNumComponents, aInterpolation);
    }

    KeyframeSequence(SectionInputStream aData, Loader aLoader) throws IOException {
        super(aData, aLoader);
        // Section layout read in order: interpolation, repeat mode and encoding bytes, then
        // duration, valid range, component count and keyframe count as ints.
        int interpolation = aData.readUnsignedByte();
        int repeat = aData.readUnsignedByte();
        int encoding = aData.readUnsignedByte();
        // Encoding 0 means float keyframes, 1 byte-quantized and 2 short-quantized; any other
        // value is rejected before anything is allocated.
        if (encoding >= 0 && encoding <= 2) {
            int duration = aData.readInt();
            int validRangeFirst = aData.readInt();
            int validRangeLast = aData.readInt();
            int componentCount = aData.readInt();
            int keyframeCount = aData.readInt();
            // init must come before the setters, since they use the iData handle it creates, and
            // setValidRange checks against the keyframe count init stores.
            init(keyframeCount, componentCount, interpolation);
            setRepeatMode(repeat);
            setValidRange(validRangeFirst, validRangeLast);
            setDuration(duration);
            int[] times = new int[READ_MULTIPLIER];
            // Fixed-size scratch buffers hold one batch of at most 8 keyframes and are reused for
            // each batch.
            float[] frameData = new float[READ_MULTIPLIER * componentCount];
            float[] bias = new float[componentCount];
            float[] scale = new float[componentCount];
            int i;
            if (encoding == 1 || encoding == 2) {
                for (i = 0; i < componentCount; ++i) {
                    bias[i] = aData.readFloat();
                }

                // The per-component scale read from the stream is multiplied by BYTE_SCALE for
                // byte encoding or SHORT_SCALE for short encoding.
                float scaleBase = encoding == 1 ? BYTE_SCALE : SHORT_SCALE;

                for (i = 0; i < componentCount; ++i) {
                    scale[i] = scaleBase * aData.readFloat();
                }
            }

            // Keyframes are read and uploaded in batches of at most 8.
            for (i = 0; i < keyframeCount; i += READ_MULTIPLIER) {
                // For 20 keyframes the batches are i=0 with 8, i=8 with 8 and i=16 with the
                // remaining 4.
                int nKeyframes = keyframeCount - i;
                if (nKeyframes > READ_MULTIPLIER) {
                    nKeyframes = READ_MULTIPLIER;
                }

                if (encoding != 0) {
                    int j;
                    if (encoding == 1) {
                        aData.readByteKeyframes(nKeyframes, componentCount, times, frameData);
                    } else {
                        aData.readShortKeyframes(nKeyframes, componentCount, times, frameData);
                    }

                    for (j = 0; j < nKeyframes; ++j) {
                        for (int c = 0; c < componentCount; ++c) {
                            // Dequantizes in place as raw value times that component's scale plus
                            // its bias; float keyframes skip this step.
                            frameData[j * componentCount + c] = frameData[j * componentCount + c] * scale[c] + bias[c];
                        }
                    }
                } else {
                    aData.readFloatKeyframes(nKeyframes, componentCount, times, frameData);
                }

                // Uploads the batch starting at keyframe index i, so the batches fill the native
                // sequence in order.
                setKeyframes(i, nKeyframes, componentCount, times, frameData);
            }

        } else {
            throw new IOException("bad encoding");
        }
    }

    /**
     * Exposes the native sequence handle to other classes in the package.
     */
    int getSequenceHandle() {
        return iData.iHandle;
    }

    private native void _init(int aHandle, int aNumKeyframes, int aNumComponents, int aInterpolation, int aKeyDataHandle);

    private void init(int aNumKeyframes, int aNumComponents, int aInterpolation) {
        if (aInterpolation >= LINEAR && aInterpolation <= STEP) {
            // SLERP and SQUAD need exactly 4 components; the other modes accept 1 to 1000.
            if (aNumComponents >= 1 && aNumComponents <= 1000 && (aInterpolation != SLERP && aInterpolation != SQUAD || aNumComponents == 4)) {
                if (aNumKeyframes >= 1 && aNumKeyframes <= 1000000) {
                    int cacheCompSize = INTERPOLATION_CACHE_SIZE[aInterpolation - LINEAR];
                    // Bytes for keyframe values, one int time per keyframe, the interpolation
                    // cache and fixed extra space; for 10 keyframes of 3 components with LINEAR:
                    // 120 + 40 + 192 + 64 + 16 = 432.
                    int keyDataSize = aNumKeyframes * aNumComponents * 4 + aNumKeyframes * 4 + 16 * cacheCompSize * aNumComponents * 4 + 64 + 16;
                    // iData holds the sequence state of fixed size 60, and iKeyData holds the
                    // keyframe storage sized above; _init links the two by handle.
                    iData = new MemoryProxy(60);
                    iKeyData = new MemoryProxy(keyDataSize);
                    _init(iData.iHandle, aNumKeyframes, aNumComponents, aInterpolation, iKeyData.getHandle());
                } else {
                    throw new IllegalArgumentException("bad number of keyframes");
                }
            } else {
                throw new IllegalArgumentException("bad number of components");
            }
        } else {
            throw new IllegalArgumentException("bad interpolation");
        }
    }

    private native void _setKeyframe(int aHandle, int aIndex, int aNumComponents, int aTime, float[] aValue, int aTempData);

    private native void _setKeyframes(int aHandle, int aIndex, int aCount, int aNumComponents, int[] aTimes, float[] aValue, int aTempData);

    private void setKeyframes(int aIndex, int aCount, int aNumComponents, int[] aTimes, float[] aValue) {
        // Passes Graphics3D's shared temporary data to native code; unlike setKeyframe this does
        // no checks or locking and relies on the loader constructor having checked its inputs.
        _setKeyframes(iData.iHandle, aIndex, aCount, aNumComponents, aTimes, aValue, Graphics3D.getTempData());
    }

    public void setKeyframe(int aIndex, int aTime, float[] aValue) {
        // Locks on the Graphics3D class, so native state changes are serialized with other code
        // that uses the same lock.
        synchronized (Graphics3D.class) {
            if (aValue == null) {
                throw new NullPointerException("null value");
            } else if (aIndex >= 0 && aIndex < _getNumKeyframes(iData.iHandle)) {
                // The value array may be longer than the component count but not shorter; a
                // negative time is rejected after this.
                if (aValue.length < getNumKeyframeComponents()) {
                    throw new IllegalArgumentException("bad array");
                } else if (aTime < 0) {
                    throw new IllegalArgumentException("bad time");
                } else {
                    // Only the sequence's own components are copied from a longer array.
                    _setKeyframe(iData.iHandle, aIndex, getNumKeyframeComponents(), aTime, aValue, Graphics3D.getTempData());
                }
            } else {
                throw new IndexOutOfBoundsException("bad index");
            }
        }
    }

    private native void _setValidRange(int aHandle, int aFirst, int aLast);

    public void setValidRange(int aFirst, int aLast) {
        synchronized (Graphics3D.class) {
            int numKeyframes = _getNumKeyframes(iData.iHandle);
            // Both ends must be valid keyframe indices; aFirst is not required to be at most
            // aLast.
            if (aFirst >= 0 && aFirst < numKeyframes && aLast >= 0 && aLast < numKeyframes) {
                _setValidRange(iData.iHandle, aFirst, aLast);
            } else {
                throw new IndexOutOfBoundsException("bad range");
            }
        }
    }

    private native void _setDuration(int aHandle, int aDuration);

    public void setDuration(int aDuration) {
        synchronized (Graphics3D.class) {
            // Zero and negative durations are rejected.
            if (aDuration <= 0) {
                throw new IllegalArgumentException("bad duration");
            } else {
                _setDuration(iData.iHandle, aDuration);
            }
        }
    }

    private native int _getDuration(int aHandle);

    public int getDuration() {
        return _getDuration(iData.iHandle);
    }

    private native void _setRepeatMode(int aHandle, int aMode);

    public void setRepeatMode(int aMode) {
        synchronized (Graphics3D.class) {
            // Only CONSTANT and LOOP are accepted.
            if (aMode != CONSTANT && aMode != LOOP) {
                throw new IllegalArgumentException("bad repeat");
            } else {
                _setRepeatMode(iData.iHandle, aMode);
            }
        }
    }

    private native int _getRepeatMode(int aHandle);

    public int getRepeatMode() {
        return _getRepeatMode(iData.iHandle);
    }

    private native int _getInterpolationMode(int aHandle);

    Object3D doDuplicate() {
        synchronized (Graphics3D.class) {
            // Builds a fresh sequence with the same keyframe count, component count and
            // interpolation, so init allocates matching native buffers before the state is copied
            // in.
            Object3D obj = new KeyframeSequence(_getNumKeyframes(iData.iHandle), getNumKeyframeComponents(), _getInterpolationMode(iData.iHandle));
            cloneInto(obj);
            return obj;
        }
    }

    private native void _cloneInto(int aHandle, int aTargetHandle);

    void cloneInto(Object3D aObj) {
        // Base Object3D state is copied first, then the native keyframe state; the cast throws
        // ClassCastException if aObj is not a KeyframeSequence.
        super.cloneInto(aObj);
        KeyframeSequence o = (KeyframeSequence)aObj;
        _cloneInto(iData.iHandle, o.iData.iHandle);
    }

    private native int _getNumKeyframes(int aHandle);

    private native int _getNumKeyframeComponents(int aHandle);

    final int getNumKeyframeComponents() {
        return _getNumKeyframeComponents(iData.iHandle);
    }

    private native float _wrapTime(int aHandle, float aTime);

    /**
     * This and the following package-level wrappers each forward to native code with the iData
     * handle; their results come entirely from native state.
     */
    final float wrapTime(float aTime) {
        return _wrapTime(iData.iHandle, aTime);
    }

    private native int _validateSegment(int aHandle, int aSegment);

    final int validateSegment(int aSegment) {
        return _validateSegment(iData.iHandle, aSegment);
    }

    private native int _findSegment(int aHandle, float aTime);

    final int findSegment(float aTime) {
        return _findSegment(iData.iHandle, aTime);
    }

    private native boolean _isInSegment(int aHandle, float aTime, int aSegment);

    final boolean isInSegment(float aTime, int aSegment) {
        return _isInSegment(iData.iHandle, aTime, aSegment);
    }

    private native int _getNextSegment(int aHandle, int aSegment);

    final int getNextSegment(int aSegment) {
        return _getNextSegment(iData.iHandle, aSegment);
    }

    private native int _getPreviousSegment(int aHandle, int aSegment);

    final int getPreviousSegment(int aSegment) {
        return _getPreviousSegment(iData.iHandle, aSegment);
    }

    private native boolean _isFirstSegment(int aHandle, int aSegment);

    final boolean isFirstSegment(int aSegment) {
        return _isFirstSegment(iData.iHandle, aSegment);
    }

    private native boolean _isLastSegment(int aHandle, int aSegment);

    final boolean isLastSegment(int aSegment) {
        return _isLastSegment(iData.iHandle, aSegment);
    }

}
