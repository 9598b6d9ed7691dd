/*
 * Groups per-vertex arrays into the slots of iVertexArrays: positions, colors, normals, and one
 * texture-coordinate array per texture unit. Each change is mirrored into a native object reached
 * through the handle held by a MemoryProxy. Setters check component counts and that non-null
 * arrays agree on vertex count, store the array and its scale/bias on the Java side, then push
 * them to native. Most public methods lock on Graphics3D.class, while the package-private helpers
 * do not lock. init must run before anything else, since it allocates the slot arrays and the
 * native object.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class VertexBuffer extends Object3D
{
	
	private native void _init(int aHandle, int aObject3DHandle);
    
	private native void _setScaleBias(int aHandle, float aScale, float aBiasX, float aBiasY, float aBiasZ);
	
	private native void _setTexCoordScaleBias(int aHandle, int aIndex, float aScale, float aBiasX, float aBiasY, float aBiasZ);

	
    /**
     * Slots 0 to 2 hold positions, colors and normals, and slot 3+i holds unit i's texture
     * coordinates, so the length is the unit count plus 3.
     */
    private VertexArray[] iVertexArrays;
    private float iPosScale;
    private float iPosBiasX, iPosBiasY, iPosBiasZ;
    /**
     * Four floats per texture unit: the scale at 4*i, then the x, y and z bias at 4*i+1 to 4*i+3;
     * for example, unit 1 keeps its scale at index 4 and its biases at 5 to 7.
     */
    private float[] iTexCoordScaleBiases;

    
    /**
     * Its iHandle is the first argument of every native call, so the proxy must outlive those
     * calls.
     */
    private MemoryProxy iData;

    /**
     * Slot indices into iVertexArrays; texture unit i uses TEXCOORDS0_INDEX + i.
     */
    static final int POSITIONS_INDEX = 0;
    static final int COLORS_INDEX = 1;
    static final int NORMALS_INDEX = 2;
    static final int TEXCOORDS0_INDEX = 3;
    
    int getVertexBufferHandle()
    {
    	return iData.iHandle;
    }

	int getHandle(){ return iData.iHandle; }

    public VertexBuffer()
    {
        init();
    }

    /**
     * Reads fields in fixed stream order: default color, position array reference, three biases
     * then scale, normals reference, colors reference, then the texture-coordinate count and
     * per-array data; reordering any read desynchronizes the stream.
     */
    VertexBuffer(SectionInputStream aData,
                 Loader aLoader) throws IOException
    {
        super(aData, aLoader);
        
    	// Must precede every setter below, because they write into the arrays and native handle
    	// that init creates.
    	init();

        /* Read default color */
        setDefaultColor(Loader.readColorRGBA(aData));

        /* Read and set vertex arrays */
        VertexArray positions = (VertexArray) aLoader.getObject3D(aData.readInt());
        // In the stream, the position bias comes before the scale, which is the reverse of the
        // layout getPositions writes out.
        float[] scaleBias = new float[3];
        for(int i = 0; i < 3; ++i) {
            scaleBias[i] = Loader.readFloat(aData);
        }
        float scale = Loader.readFloat(aData);
        setPositions(positions, scale, scaleBias);
        setNormals((VertexArray) aLoader.getObject3D(aData.readInt()));
        setColors((VertexArray) aLoader.getObject3D(aData.readInt()));
        int numTexCoordArrays = Loader.readArrayLength(aData);
        
        // Only one texture slot exists per unit, so a larger count cannot be stored.
        if(numTexCoordArrays > Graphics3D.get().getNumTextureUnits()) {
          throw new IOException("more texture coordinates than units");
        }
        // Runs over every unit rather than just the stream's count, so units beyond it are
        // explicitly cleared.
        for(int i = 0; i < Graphics3D.get().getNumTextureUnits(); ++i) {
          if(i < numTexCoordArrays) {
            setVertexArray((VertexArray) aLoader.getObject3D(aData.readInt()), TEXCOORDS0_INDEX+i);
            if (iVertexArrays[TEXCOORDS0_INDEX+i] == null) {
              throw new NullPointerException("null texcoord array");
            }
            // Three biases are always read, even for a 2-component array, so the stream stays
            // aligned; the z bias is then zeroed for such arrays.
            for (int j = 0; j < 3; ++j)
              iTexCoordScaleBiases[4*i+j+1] = Loader.readFloat(aData);
            if (iVertexArrays[TEXCOORDS0_INDEX+i].getComponentCount() == 2)
              iTexCoordScaleBiases[4*i+2+1] = 0;
            // The scale follows the biases in the stream but is stored first, at 4*i.
            iTexCoordScaleBiases[4*i] = Loader.readFloat(aData);
          } else {
            // Unused units get a null array and an all-zero entry, scale included, unlike init,
            // which gives every unit a scale of 1.
            setVertexArray(null, TEXCOORDS0_INDEX+i);
            for (int j = 0; j < 4; ++j)
              iTexCoordScaleBiases[4*i+j] = 0;
    	  }
          // Each unit's values, used or cleared, are pushed to native.
          _setTexCoordScaleBias(iData.iHandle,
                                i,
                                iTexCoordScaleBiases[4*i + 0],
                                iTexCoordScaleBiases[4*i + 1],
                                iTexCoordScaleBiases[4*i + 2],
                                iTexCoordScaleBiases[4*i + 3]);
        }
    }

    private void init()
    {
        // Biases start at 0 through Java field defaults, so the initial position mapping is
        // identity.
        iPosScale = 1.0f;

        iTexCoordScaleBiases = new float[Graphics3D.get().getNumTextureUnits() * 4];
        for (int i = 0; i < Graphics3D.get().getNumTextureUnits(); ++i) {
            iTexCoordScaleBiases[4*i + 0] = 1;
        }
        // The count of slots is fixed at creation from the current texture unit count.
        iVertexArrays = new VertexArray[Graphics3D.get().getNumTextureUnits() + 3];

		iData = new MemoryProxy(76);
		
		// Creates the native counterpart, linked to this object's Object3D handle; it needs iData
		// created first.
		_init(iData.iHandle, getObject3DHandle());
    }

    public int getVertexCount()
    {
		synchronized(Graphics3D.class) {
			return getVertexCountWithIgnore(-1);
		}
    }

    /**
     * Returns the vertex count of the first non-null slot other than aIgnoreIndex, scanning in
     * slot order, or 0 if there is none; -1 ignores nothing. The setters keep all non-null arrays
     * the same length, so any one slot is representative.
     */
    int getVertexCountWithIgnore(int aIgnoreIndex)
    {
        for (int i = 0; i < Graphics3D.get().getNumTextureUnits() + 3; ++i) {
            if (i != aIgnoreIndex && iVertexArrays[i] != null)
                return iVertexArrays[i].getVertexCount();
        }
        return 0;
    }

    public void setPositions(VertexArray aPositions,
                             float aScale, float[] aBias)
    {
		synchronized(Graphics3D.class) {
			// A null array skips validation and simply clears the slot.
			if (aPositions != null) {
				if (aBias != null && aBias.length < 3)
					throw new IllegalArgumentException("too small array");
				if (aPositions.getComponentCount() != 3)
					throw new IllegalArgumentException("bad component count");
				// The length is compared only against the other slots, so a buffer holding nothing
				// but positions can have them replaced by an array of any length.
				if (getVertexCountWithIgnore(POSITIONS_INDEX) > 0 &&
					aPositions.getVertexCount() != getVertexCount())
					throw new IllegalArgumentException("bad array length");
			}

			setVertexArray(aPositions, POSITIONS_INDEX);
			// When positions are cleared, the earlier scale and bias are kept and still sent to
			// native.
			if (aPositions != null) {
				iPosScale = aScale;
				if (aBias != null) {
					// Only the first three bias elements are read; a longer array is accepted.
					iPosBiasX = aBias[0]; iPosBiasY = aBias[1]; iPosBiasZ = aBias[2];
				} else {
					iPosBiasX = 0; iPosBiasY = 0; iPosBiasZ = 0;
				}
			}
			
			_setScaleBias(iData.iHandle,
						  iPosScale,
						  iPosBiasX, iPosBiasY, iPosBiasZ);
        }
    }

    public void setTexCoords(int aIndex, VertexArray aTexCoords, 
                             float aScale, float[] aBias)
    {
		synchronized(Graphics3D.class) {
			// Valid indices run from 0 to the texture unit count minus 1.
			if (aIndex < 0 || aIndex >= Graphics3D.get().getNumTextureUnits())
				throw new IndexOutOfBoundsException("bad index");

			if (aTexCoords != null) {
				if (aTexCoords.getComponentCount() < 2 || aTexCoords.getComponentCount() > 3)
					throw new IllegalArgumentException("bad component count");
				if (getVertexCountWithIgnore(TEXCOORDS0_INDEX + aIndex) > 0 &&
					aTexCoords.getVertexCount() != getVertexCount())
					throw new IllegalArgumentException("bad array length");
				// The bias needs at least as many elements as the array has components, for
				// example 2 for a 2-component array.
				if (aBias != null && aBias.length < aTexCoords.getComponentCount())
					throw new IllegalArgumentException("too small array");
			}
			
			setVertexArray(aTexCoords, TEXCOORDS0_INDEX + aIndex);
			if (aTexCoords != null) {
				iTexCoordScaleBiases[4*aIndex] = aScale;
				if (aBias != null){
					// For a 2-component array only the x and y bias are written, and the z entry
					// keeps its earlier value.
					for(int i = 0, count = aTexCoords.getComponentCount(); i < count; i++){
						iTexCoordScaleBiases[4*aIndex + 1 + i] = aBias[i];
					}
				} else {
					iTexCoordScaleBiases[4*aIndex + 1] = 0;
					iTexCoordScaleBiases[4*aIndex + 2] = 0;
					iTexCoordScaleBiases[4*aIndex + 3] = 0;
				}
			}

			_setTexCoordScaleBias(iData.iHandle,
								  aIndex,
								  iTexCoordScaleBiases[4*aIndex + 0],
								  iTexCoordScaleBiases[4*aIndex + 1],
								  iTexCoordScaleBiases[4*aIndex + 2],
								  iTexCoordScaleBiases[4*aIndex + 3]);
        }
    }

    public void setNormals(VertexArray aNormals)
    {
		synchronized(Graphics3D.class) {
			if (aNormals != null) {
				if (aNormals.getComponentCount() != 3)
					throw new IllegalArgumentException("bad component count");
				if (getVertexCountWithIgnore(NORMALS_INDEX) > 0 &&
					aNormals.getVertexCount() != getVertexCount())
					throw new IllegalArgumentException("bad array length");
			}
			setVertexArray(aNormals, NORMALS_INDEX);
		}
    }

    public void setColors(VertexArray aColors)
    {
		synchronized(Graphics3D.class) {
			if (aColors != null) {
				// Colors need 3 or 4 components of size 1.
				if (aColors.getComponentCount() < 3 || aColors.getComponentCount() > 4)
					throw new IllegalArgumentException("bad component count");
				if (getVertexCountWithIgnore(COLORS_INDEX) > 0 &&
					aColors.getVertexCount() != getVertexCount())
					throw new IllegalArgumentException("bad array length");
				if (aColors.getComponentSize() != 1)
					throw new IllegalArgumentException("bad component size");
			}
			if (aColors != null) aColors.makeColorArray();
			setVertexArray(aColors, COLORS_INDEX);
		}
    }

    public VertexArray getPositions(float[] aScaleBias)
    {
		synchronized(Graphics3D.class) {
			if (aScaleBias != null) {
				// A 4-element output is required even when no positions array is set, and it is
				// still filled.
				if (aScaleBias.length < 4)
					throw new IllegalArgumentException("too small array");
				aScaleBias[0] = iPosScale; aScaleBias[1] = iPosBiasX;
				aScaleBias[2] = iPosBiasY; aScaleBias[3] = iPosBiasZ;
			}
			return iVertexArrays[POSITIONS_INDEX];
        }
    }

    public VertexArray getTexCoords(int aIndex, float[] aScaleBias)
    {
		synchronized(Graphics3D.class) {
			if (aIndex < 0 || aIndex >= Graphics3D.get().getNumTextureUnits())
				throw new IndexOutOfBoundsException("bad index");

			VertexArray va= iVertexArrays[TEXCOORDS0_INDEX + aIndex];
			// Writes only when an array is present: the scale, then one bias per component, so a
			// 2-component array fills aScaleBias[0] to aScaleBias[2].
			if (aScaleBias != null && va != null) {
				if (aScaleBias.length < va.getComponentCount()+1)
					throw new IllegalArgumentException("too small array");
				for(int i = 0, count = va.getComponentCount(); i < count + 1; i++){
					aScaleBias[i] =	iTexCoordScaleBiases[aIndex*4 + i];
				}
			}
			return va;
        }
    }
    
    public VertexArray getNormals()
    {
		synchronized(Graphics3D.class) {
			return iVertexArrays[NORMALS_INDEX];
		}
    }

    public VertexArray getColors()
    {
		synchronized(Graphics3D.class) {
			return iVertexArrays[COLORS_INDEX];
		}
    }

	/* Applies alpha modulation to colors before returning them.
	 * Destructively modifies the color vertex array of the vbo.
	 */ 
	final VertexArray getColorsWithAlphaFactor(float aAlphaFactor){
		// Changes the stored color array in place without taking the Graphics3D lock, so every
		// later reader sees the modulated values.
		if(iVertexArrays[COLORS_INDEX] != null) iVertexArrays[COLORS_INDEX].applyAlphaFactor(aAlphaFactor);
		return iVertexArrays[COLORS_INDEX]; 
    }

	
    public void setDefaultColor(int aARGB)
    {
		synchronized(Graphics3D.class) {
			_setDefaultColor(iData.iHandle, aARGB);
		}
    }

	private native void _setDefaultColor(int aHandle, int aARGB);

    public int getDefaultColor()
    {
		synchronized(Graphics3D.class) {
			return _getDefaultColor(iData.iHandle);
		}
    }
 
	private native int _getDefaultColor(int aHandle);
	
    Object3D doDuplicate()
    {
		synchronized(Graphics3D.class) {
			// A fresh buffer gets its own native object from init before state is copied into it.
			Object3D obj= new VertexBuffer();
			cloneInto(obj);
			return obj;
        }
    }

    void cloneInto(Object3D aObj)
    {
        super.cloneInto(aObj);
        VertexBuffer c= (VertexBuffer)aObj;
        
        // Copies references, so the duplicate shares the same VertexArray objects; both slot
        // arrays have the same length because init sizes both from the unit count.
        System.arraycopy(iVertexArrays, 0, c.iVertexArrays, 0, iVertexArrays.length);
        System.arraycopy(iTexCoordScaleBiases, 0, c.iTexCoordScaleBiases, 0, iTexCoordScaleBiases.length);
        // The default color travels through the native getter and setter rather than a Java field.
        c.setDefaultColor(getDefaultColor());
        c.iPosScale = iPosScale;
        c.iPosBiasX = iPosBiasX;
        c.iPosBiasY = iPosBiasY;
        c.iPosBiasZ = iPosBiasZ;
        
        _cloneInto(iData.iHandle, c.iData.iHandle);
    }

	private native void _cloneInto(int aHandle, int aOtherHandle);

    public int getReferences(Object3D[] aReferences)
    {
		synchronized(Graphics3D.class) {
			int index = super.getReferences(aReferences);
			// After the superclass entries, each slot goes through writeReference, which returns
			// the next free index.
			for (int i = 0, count = iVertexArrays.length; i < count; i++)
				index = writeReference(aReferences, index, iVertexArrays[i]);
			return index;
        }
    }

    boolean hasAnimationTarget(int aTarget)
    {
        return super.hasAnimationTarget(aTarget)
			|| aTarget == AnimationTrack.ALPHA
			|| aTarget == AnimationTrack.COLOR;
    }

    void setAnimationTarget(int aTarget, float[] aValue, int aValueSize)
    {
		// Read first so that the channels not being animated are preserved.
		int defaultColor= getDefaultColor();
        switch (aTarget) {
        case AnimationTrack.ALPHA:
            // ALPHA replaces only the top byte, keeping RGB.
            setDefaultColor((defaultColor & 0x00ffffff) | EmulatedMath.toColor(aValue[0])<<24);
			break;
        case AnimationTrack.COLOR:
            // COLOR replaces the low 24 bits with aValue[0], [1] and [2] as red, green and blue,
            // keeping alpha.
            setDefaultColor((defaultColor & 0xff000000) | EmulatedMath.toColor(aValue[0])<<16 | EmulatedMath.toColor(aValue[1])<<8 | EmulatedMath.toColor(aValue[2])<<0);
			break;
			default:
			break;
        }
    }

    final boolean isCompatibleWith(Appearance aAppearance, boolean aPick)
    {
        // Positions are required in every case; with no appearance, or when picking, nothing else
        // is needed.
        if (iVertexArrays[POSITIONS_INDEX] == null)
			return false;

        if (aAppearance == null || aPick)
			return true;

        // A material implies lighting, so normals are required; likewise, each unit that has a
        // texture needs its coordinate array.
        if (aAppearance.getMaterial() != null && iVertexArrays[NORMALS_INDEX] == null) {
			return false;
        }
		
		for (int i = 0, count = Graphics3D.get().getNumTextureUnits(); i < count; i++) {
			if (aAppearance.getTexture(i) != null && iVertexArrays[TEXCOORDS0_INDEX + i] == null) {
				return false;
			}
        }

        return true;
    }

    /**
     * True only when vertex counts match and both buffers have the same set of non-null slots,
     * with equal component size and count in each.
     */
    final boolean hasSameProperties(VertexBuffer aOther)
    {
        if (aOther.getVertexCount() !=  getVertexCount())
            return false;

        for (int i = 0, count = iVertexArrays.length; i < count; i++) {
            if ((iVertexArrays[i] != null && aOther.iVertexArrays[i] == null) ||
                (iVertexArrays[i] == null && aOther.iVertexArrays[i] != null))
                return false;
			if(iVertexArrays[i] != null 
			   && iVertexArrays[i].getComponentSize() != aOther.iVertexArrays[i].getComponentSize()
			   )
				return false;
			if(iVertexArrays[i] != null 
			   && iVertexArrays[i].getComponentCount() != aOther.iVertexArrays[i].getComponentCount()
			   )
				return false;
        }
		
        return true;
    }

    /**
     * Unlike hasSameProperties, aOther may carry extra arrays. Every array set here must exist in
     * aOther with the same component count, and the same component size unless
     * aIgnoreComponentSize is true.
     */
    final boolean isSubsetOf(VertexBuffer aOther, boolean aIgnoreComponentSize)
    {
        if (aOther.getVertexCount() !=  getVertexCount())
            return false;

        for (int i = 0, count = 3 + Graphics3D.get().getNumTextureUnits(); i < count; i++) {
			if (aOther.iVertexArrays[i] == null && iVertexArrays[i] != null)
				return false;

			if (iVertexArrays[i] != null 
				&& ((aOther.iVertexArrays[i].getComponentSize() != iVertexArrays[i].getComponentSize() 
					 && !aIgnoreComponentSize 
					) 
					|| aOther.iVertexArrays[i].getComponentCount() != iVertexArrays[i].getComponentCount())
				)
				return false;
        }

        return true;
    }

    final int getVertexArrayCount()
    {
        return iVertexArrays.length;
    }

    final VertexArray getVertexArray(int aIndex)
    {
        return iVertexArrays[aIndex];
    }

    /**
     * Does no validation; the public setters and the loader check their input before calling it. A
     * null array is sent to native as handle 0.
     */
    final void setVertexArray(VertexArray aArray, int aIndex)
    {
		if(aArray != null && aIndex == COLORS_INDEX) aArray.makeColorArray();
		iVertexArrays[aIndex]= aArray;
		_setVertexArray(iData.iHandle, aIndex, aArray!=null ? aArray.getHandle() : 0);
    }
	
	private native void _setVertexArray(int aHandle, int aIndex, int aArrayHandle);
	
    /**
     * Copies the Java values for all texture units, but native receives only those for units 0 and
     * 1, as the inline comment notes.
     */
    final void copyArrayAttributesInto(VertexBuffer aOther, boolean aPositionScaleBias)
    {
        if (aPositionScaleBias) {
            aOther.iPosScale = iPosScale;
            aOther.iPosBiasX = iPosBiasX;
            aOther.iPosBiasY = iPosBiasY;
            aOther.iPosBiasZ = iPosBiasZ;
			_setScaleBias(aOther.iData.iHandle, iPosScale, iPosBiasX, iPosBiasY, iPosBiasZ);
        }

        System.arraycopy(iTexCoordScaleBiases, 0,
                         aOther.iTexCoordScaleBiases, 0,
                         iTexCoordScaleBiases.length);

        /* Only the first two texture units are passed to native */
        int numTexCoords = 2;
        for (int i = 0; i < numTexCoords; ++i) {
			_setTexCoordScaleBias(aOther.iData.iHandle,
						  i,
						  iTexCoordScaleBiases[4*i + 0],
						  iTexCoordScaleBiases[4*i + 1],
						  iTexCoordScaleBiases[4*i + 2],
						  iTexCoordScaleBiases[4*i + 3]);
        }
    }

    final void getOBB(Transform aTransform)
    {
        // Needs a non-null positions array. Pre-scaling and then pre-translating makes box points
        // map to scale*p + bias, matching how positions are decoded.
        aTransform.setOBB(iVertexArrays[POSITIONS_INDEX].getOBB());
        aTransform.preScale(iPosScale, iPosScale, iPosScale);
        aTransform.preTranslate(iPosBiasX, iPosBiasY, iPosBiasZ);
    }
}
