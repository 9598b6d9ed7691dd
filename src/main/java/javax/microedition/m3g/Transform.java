/*
 * Wraps a 4x4 matrix held in native memory. iData owns the live matrix, and each operation passes
 * its handle to a private native method that reads or changes the matrix in place. Public methods
 * check their arguments in Java before any native call and turn nonzero native return codes into
 * exceptions. They do their native work under the Graphics3D.class lock, while the package-level
 * pre-multiply, sprite, viewport and bounding-box helpers call native code directly. For rendering
 * commands, getDataHandle copies the current matrix into the second buffer iOldData through the
 * Graphics3D command wrapper and hands out that buffer's handle.
 */
package javax.microedition.m3g;

import java.io.IOException;

/**
	<code>Transform</code> represents a 4x4 transformation matrix. Both affine and
general projective transformations are supported.
 */
public class Transform
{

	// Fields

	private MemoryProxy iData;
	/**
	 * Second native buffer, separate from iData. It holds only what updateData last copied into
	 * it, so it can lag behind the live matrix until getDataHandle runs again.
	 */
	private MemoryProxy iOldData;


	/**
	(Package protected method) Retrieves the internal transform handle.
	 */
	int getTransformHandle()
	{
		// Returns the same handle as getHandle, which is the live matrix in iData, not the
		// iOldData snapshot.
		return iData.iHandle;
	}

	/**
	Constructs a <code>Transform</code> with an identity matrix.
	 */
	public Transform()
	{
		// init must come first because setIdentity passes iData's handle to native code.
		init();
		setIdentity();
	}

	/**
	Copies another transform into this one.
	 */
	private native void _copy(int aHandle, int aSourceHandle);

	/**
	Constructs a copy of the
Transform <code>aTransform</code>.
	 */
	public Transform(Transform aTransform)
	{
		synchronized (Graphics3D.class)
		{
			// The null check comes before init, so a rejected call allocates no native buffers.
			if (aTransform == null)
			{
				throw new NullPointerException("null Transform");
			}
			init();
			// Copies the source's live matrix in iData, not its iOldData snapshot; this object's
			// iOldData is the fresh buffer from init.
			_copy(iData.iHandle, aTransform.iData.iHandle);
		}
	}

	/**
	Sets the matrix elements from a 16-element array.
	 */
	private native void _set(int aHandle, float[] aMatrix);

	/**
	(Package protected constructor) Reads the object data.
	 */
	Transform(SectionInputStream aData, Loader aLoader)
	throws IOException
	{
		init();
		// The 16 floats are read in stream order and handed unchanged to _set, so the file layout
		// must match the element order _set uses. An IOException partway through aborts
		// construction.
		float[] matrix = new float[16];
		for (int i = 0; i < 16; ++i)
		{
			matrix[i] = Loader.readFloat(aData);
		}
		_set(iData.iHandle, matrix);
	}

	/**
		(Private.) Initialize instance members.
	*/
	private void init()
	{
		// Allocate serialized data
		iData = new MemoryProxy(68);
		// Only the constructors call init. Each call replaces both buffers, so the object stops
		// using any handles it held before.
		iOldData = new MemoryProxy(128);
	}

	/**
	Sets this transform to identity.
	 */
	private native void _setIdentity(int aHandle);

	public void setIdentity()
	{
		synchronized (Graphics3D.class)
		{
			_setIdentity(iData.iHandle);
		}
	}

	/**
	Sets this matrix equal to another.
	<code>aTransform</code> is the matrix to copy into this one.
	 */
	public void set(Transform aTransform)
	{
		synchronized (Graphics3D.class)
		{
			if (aTransform == null)
			{
				throw new NullPointerException("null Transform");
			}
			_copy(iData.iHandle, aTransform.iData.iHandle);
		}
	}

	/**
	Sets the values of the matrix from a 16-element array.
	<code>aMatrix</code> is the array the matrix elements are copied from.
	 */
	public void set(float[] aMatrix)
	{
		synchronized (Graphics3D.class)
		{
			if (aMatrix == null)
			{
				throw new NullPointerException("null array");
			}
			// Only the minimum length is checked, so arrays longer than 16 are accepted as given.
			if (aMatrix.length < 16)
			{
				throw new IllegalArgumentException("too small array");
			}
			_set(iData.iHandle, aMatrix);
		}
	}

	/**
	Copies the matrix elements into an array.
	 */
	private native void _getArray(int aHandle, float[] aMatrix);

	int getHandle()
	{
		return iData.iHandle;
	}

	/**
 	(Package protected method) Fetches the data reference handle for commands.
	 */
	int getDataHandle()
	{
		// updateData must run first so the returned handle refers to a copy of the current matrix
		// rather than one left from an earlier call.
		updateData();
		return iOldData.iHandle;
	}

	/**
	(Package protected method) Updates the private data.
	 */
	void updateData()
	{
		// getArray allocates a fresh 16-float array each time, so every refresh costs one
		// allocation plus a native read before the command wrapper fills iOldData.
		Graphics3D.getInstance().iCommandWrapper.setMatrix
		(iOldData, getArray());
	}

	/**
	(Package protected method) Set the mapping between image and viewport coordinates.
	@param aCropWidth width of source resolution
	@param aCropHeight height of source resolution
	@param aCropX top left coordinate of source
	@param aCropY top left coordinate of source
	 */
	private native void _imageToViewport
	(int aHandle, int aCropWidth, int aCropHeight, int aCropX, int aCropY);

	final void imageToViewport(int aCropWidth, int aCropHeight, int aCropX, int aCropY)
	{
		_imageToViewport(iData.iHandle, aCropWidth, aCropHeight, aCropX, aCropY);
	}

	/**
	Returns the values of the matrix into a 16-element array.
	<code>aMatrix</code> is an array where the matrix elements are copied into.
	 */
	public void get(float[] aMatrix)
	{
		synchronized (Graphics3D.class)
		{
			if (aMatrix == null)
			{
				throw new NullPointerException("null array");
			}
			if (aMatrix.length < 16)
			{
				throw new IllegalArgumentException("too small array");
			}
			_getArray(iData.iHandle, aMatrix);
		}
	}

	/**
	Inverts this matrix in place. This operation may fail if the matrix
is singular.
	@return 0 if successful, nonzero otherwise.
	 */
	private native int _invert(int aHandle);

	public void invert()
	{
		synchronized (Graphics3D.class)
		{
			int ret = _invert(iData.iHandle);
			// A nonzero result from _invert means the matrix was singular; it is reported as an
			// ArithmeticException, not returned to the caller.
			if (ret != 0)
			{
				throw new ArithmeticException("singular transform");
			}
		}
	}

	/**
	Transposes this matrix in place.
	 */
	private native void _transpose(int aHandle);

	public void transpose()
	{
		synchronized (Graphics3D.class)
		{
			_transpose(iData.iHandle);
		}
	}

	/**
	Post-multiplies this matrix with another matrix T, such that M(this) = M(this)*M(T).
	<code>aTransform</code> is the matrix to be multiplied with.
	 */
	private native void _postMultiply(int aHandle, int aOtherHandle);

	// this = other*this
	private native void _preMultiply(int aHandle, int aOtherHandle);

	public void postMultiply(Transform aTransform)
	{
		synchronized (Graphics3D.class)
		{
			if (aTransform == null)
			{
				throw new NullPointerException("null Transform");
			}
			// Computes this = this * aTransform, while preMultiply computes aTransform * this.
			// Swapping the two changes the result for any pair that does not commute, such as a
			// translation and a rotation.
			_postMultiply(iData.iHandle, aTransform.iData.iHandle);
		}
	}

	final void preMultiply(Transform aTransform)
	{
		// Unlike postMultiply, there is no explicit null check and no lock here. A null argument
		// surfaces as a NullPointerException from the field access.
		_preMultiply(iData.iHandle, aTransform.iData.iHandle);
	}

	/**
	Post-multiplies this matrix with a non-uniform scale.
	@param aSx The scale factor for the x component.
	@param aSy The scale factor for the y component.
	@param aSz The scale factor for the z component.
	 */
	private native void _postScale(int aHandle, float aSx, float aSy, float aSz);

	private native void _preScale(int aHandle, float aSx, float aSy, float aSz);

	public void postScale(float aSx, float aSy, float aSz)
	{
		synchronized (Graphics3D.class)
		{
			_postScale(iData.iHandle, aSx, aSy, aSz);
		}
	}

	final void preScale(float aSx, float aSy, float aSz)
	{
		_preScale(iData.iHandle, aSx, aSy, aSz);
	}

	/**
	Post-multiplies the matrix with a rotation around an arbitrary axis.
The axis is specified by an angle in degrees and a direction vector.
	@param aAngle Rotation angle in degrees.
	@param aAx the x component of the rotation axis.
	@param aAy the y component of the rotation axis.
	@param aAz the z component of the rotation axis.
	@return 0 if successful, nonzero for a zero axis.
	 */
	private native int _postRotate
	(int aHandle, float aAngle, float aAx, float aAy, float aAz);

	public void postRotate(float aAngle, float aAx, float aAy, float aAz)
	{
		synchronized (Graphics3D.class)
		{
			int ret = _postRotate(iData.iHandle, aAngle, aAx, aAy, aAz);
			// A nonzero return means the native side rejected a zero axis. Unlike
			// Transformable.postRotate, nothing is checked in Java first, so every angle and axis
			// reaches native code.
			if (ret != 0)
			{
				throw new IllegalArgumentException("zero axis");
			}
		}
	}

	/**
	Post-multiplies the matrix with a rotation specified by a quaternion.
	@param aQx the x component of the quaternion.
	@param aQy the y component of the quaternion.
	@param aQz the z component of the quaternion.
	@param aQw the w component of the quaternion.
	@return 0 if successful, nonzero for a zero quaternion.
	 */
	private native int _postRotateQuat
	(int aHandle, float aQx, float aQy, float aQz, float aQw);

	public void postRotateQuat(float aQx, float aQy, float aQz, float aQw)
	{
		synchronized (Graphics3D.class)
		{
			int ret = _postRotateQuat(iData.iHandle, aQx, aQy, aQz, aQw);
			// A nonzero return means the native side rejected the quaternion as zero; it is mapped
			// to IllegalArgumentException.
			if (ret != 0)
			{
				throw new IllegalArgumentException("zero quaternion");
			}
		}
	}

	/**
	Post-multiplies the matrix with a translation.
	@param aTx The x component of the translation vector.
	@param aTy The y component of the translation vector.
	@param aTz The z component of the translation vector.
	 */
	private native void _postTranslate(int aHandle, float aTx, float aTy, float aTz);

	public void postTranslate(float aTx, float aTy, float aTz)
	{
		synchronized (Graphics3D.class)
		{
			_postTranslate(iData.iHandle, aTx, aTy, aTz);
		}
	}

	private native void _preTranslate(int aHandle, float aTx, float aTy, float aTz);

	final void preTranslate(float aTx, float aTy, float aTz)
	{
		_preTranslate(iData.iHandle, aTx, aTy, aTz);
	}

	/**
		(Package protected method) For utilities only (Sprite positions)
	 */
	private native void _setSpriteMatrix
	(int aHandle, float aSx, float aSy, float aTx, float aTy, float aOz, float aOw);

	final void setSpriteMatrix(float aSx, float aSy, float aTx, float aTy, float aOz, float aOw)
	{
		_setSpriteMatrix(iData.iHandle, aSx, aSy, aTx, aTy, aOz, aOw);
	}

	/**
	Applies the transform to a vertex array and stores the results
in a float array.
	@param aIn a <code>VertexArray</code> to take input coordinates from.
	@param aOut a float array to store the output coordinates in.
It must have room for <code>4*aIn.getVertexCount()</code> elements.
	@param aW the w value passed on to the transformation.
	@throws IllegalArgumentException if <code>aIn.getComponentCount() == 4</code>
or <code>aOut</code> is too small.
	 */
	public void transform(VertexArray aIn, float[] aOut, boolean aW)
	{
		synchronized (Graphics3D.class)
		{
			if (aIn == null)
			{
				throw new NullPointerException("null VertexArray");
			}
			if (aOut == null)
			{
				throw new NullPointerException("null output array");
			}
			// Only a component count of exactly 4 is refused here; every other count is passed on.
			if (aIn.getComponentCount() == 4)
			{
				throw new IllegalArgumentException("VertexArray has four components");
			}
			// The output needs 4 floats per vertex whatever the input component count. For
			// example, 10 vertices need aOut.length of at least 40.
			if (aOut.length < 4 * aIn.getVertexCount())
			{
				throw new IllegalArgumentException("too small output array");
			}
			Graphics3D g3d = Graphics3D.getInstance();
			// The work goes to the Graphics3D command wrapper, which receives this Transform
			// object itself rather than a handle.
			g3d.iCommandWrapper.transformVertexArray(this, aIn, aOut, aW);
		}
	}

	/**
	Applies the transform to an array of 4-component vectors in place.
	@param aVectors The vectors to be transformed in place
	@throws IllegalArgumentException if <code>aVectors.length</code> is not divisible by 4.
	 */
	private native void _transformVectorArray(int aHandle, float[] aVectors, int aCount);

	public void transform(float[] aVectors)
	{
		synchronized (Graphics3D.class)
		{
			if (aVectors == null)
			{
				throw new NullPointerException("null array");
			}
			// (length & 3) is the length mod 4. A length of 12 passes as three vectors, 10 fails
			// because 10 & 3 is 2, and an empty array passes with nothing to transform.
			if ((aVectors.length & 3) != 0)
			{
				throw new IllegalArgumentException("bad array");
			}
			// The count passed is the number of floats, not of vectors; 12 floats means three
			// 4-component vectors.
			_transformVectorArray(iData.iHandle, aVectors, aVectors.length);
		}
	}

	/**
		(Package protected method) Retrieves the transform as array of 16 floats.
	 */
	final float[] getArray()
	{
		// Allocates a new 16-element array on each call and fills it through _getArray; updateData
		// depends on this for every refresh.
		float[] iM = new float[16];
		_getArray(iData.iHandle, iM);
		return iM;
	}

	///
	// Bounding methods
	/**
		(Package protected) Sets the OBB of an item
	 */
	private native void _setOBB(int aHandle, short[] aAabb);

	private native boolean _intersectsOBBUnitCube(int aHandle);

	private native boolean _intersectsOBBRay
	(int aHandle, float aOx, float aOy, float aOz, float aDx, float aDy, float aDz);

	/**
	 * There is no length check or lock here; aAabb goes straight to native code.
	 */
	final void setOBB(short[] aAabb)
	{
		_setOBB(iData.iHandle, aAabb);
	}

	final boolean intersectsOBBUnitCube()
	{
		return _intersectsOBBUnitCube(iData.iHandle);
	}

	final boolean intersectsOBBRay
	(float aOx, float aOy, float aOz, float aDx, float aDy, float aDz)
	{
		return _intersectsOBBRay
		(iData.iHandle, aOx, aOy, aOz, aDx, aDy, aDz);
	}
}
