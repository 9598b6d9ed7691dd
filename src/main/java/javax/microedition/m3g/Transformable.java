/*
 * Holds a component transform of translation, orientation and scale plus an optional general 4x4
 * matrix. All of it is stored natively behind iData and reached through private native methods
 * keyed by its handle. init allocates that buffer and registers it with the native side together
 * with the Object3D handle, so each constructor runs it before any setter. The stream constructor
 * reads the component values and then the general matrix after the Object3D data, and applies them
 * through the public setters, so loaded data passes the same checks as calls from code. Public
 * methods check arguments and run under the Graphics3D.class lock. cloneInto and
 * hasAnimationTarget extend their Object3D versions.
 */
package javax.microedition.m3g;

import java.io.IOException;

/**
	This is the base class for objects that hold a transformation.
	<p>
	The transformation of a <code>Transformable</code> object consists of
a component transform made of translation, orientation and scale, as well
as an optional general transformation defined by a 4x4 matrix.
	</p>
	<p>
<b>Note:</b>
Setting a projective general transformation for a <code>Node</code>
throws an <code>IllegalArgumentException</code>.
	</p>
 */
public abstract class Transformable
extends Object3D
{

	// Fields

	private MemoryProxy iData;


	/**
	Constructs a Transformable object.
	 */
	Transformable()
	{
		// Runs after the implicit Object3D constructor, so getObject3DHandle is called on an
		// already constructed base part.
		init();
	}

	/**
	(Package protected constructor) Reads the object data.
	@see Object3D#Object3D(SectionInputStream, Loader) Object3D
	 */
	Transformable(SectionInputStream aData, Loader aLoader)
	throws IOException
	{
		super(aData, aLoader);
		// init must follow super, which consumes the Object3D part of the stream, and must precede
		// the setters below, which all pass iData's handle to native code.
		init();

		/* boolean hascomponenttransform */
		boolean hasComponentTransform = Loader.readBoolean(aData);
		// The groups are read in the fixed order translation, scale, orientation (angle first,
		// then the axis), so the stream must use that same layout.
		if (hasComponentTransform)
		{
			/* float x,y,z translation */
			float translationX = Loader.readFloat(aData);
			float translationY = Loader.readFloat(aData);
			float translationZ = Loader.readFloat(aData);
			setTranslation(translationX, translationY, translationZ);

			/* float scale x,y,z */
			float scaleX = Loader.readFloat(aData);
			float scaleY = Loader.readFloat(aData);
			float scaleZ = Loader.readFloat(aData);
			setScale(scaleX, scaleY, scaleZ);

			/* float orientation angle, axis vector x,y,z */
			float aAngle = Loader.readFloat(aData);
			float aAx = Loader.readFloat(aData);
			float aAy = Loader.readFloat(aData);
			float aAz = Loader.readFloat(aData);
			// This goes through the public check, so a stream with a nonzero angle and an all-zero
			// axis fails loading with IllegalArgumentException.
			setOrientation(aAngle, aAx, aAy, aAz);
		}

		/* boolean hasgeneraltransform */
		boolean hasGeneralTransform = Loader.readBoolean(aData);
		if (hasGeneralTransform)
		{
			// The next 16 floats form the matrix. If setTransform reports a projective matrix for
			// a Node, its IllegalArgumentException aborts loading.
			setTransform(new Transform(aData, aLoader));
		}
	}

	/**
		(Private.) Initialize instance members.
	 */
	private native void _init(int aHandle, int aObject3DHandle);

	/**
	 * Allocates the native buffer first and then passes its handle together with the Object3D
	 * handle to _init, which is why the allocation must come before the native call.
	 */
	private void init()
	{
		// Allocate serialized data
		iData = new MemoryProxy(184);

		// Initialize the native data
		_init(getHandle(), getObject3DHandle());
	}


	/**
		(Package protected.)
	 */
	int getTransformableHandle()
	{
		// Returns the same value as the private getHandle, made available to other classes in the
		// package.
		return iData.iHandle;
	}

	/**
		(Private.)
	 */
	private int getHandle()
	{
		return iData.iHandle;
	}

	/**
	Sets the translation component.
	<code>aTx</code> The x component of the translation vector.
	<code>aTy</code> The y component of the translation vector.
	<code>aTz</code> The z component of the translation vector.
	 */
	private native void _setTranslation(int aHandle, float aTx, float aTy, float aTz);

	public void setTranslation(float aTx, float aTy, float aTz)
	{
		synchronized (Graphics3D.class)
		{
			_setTranslation(getHandle(), aTx, aTy, aTz);
		}
	}

	/**
	Adds to the translation component.
	<code>aTx</code> The x component of the translation vector.
	<code>aTy</code> The y component of the translation vector.
	<code>aTz</code> The z component of the translation vector.
	 */
	private native void _translate(int aHandle, float aTx, float aTy, float aTz);

	public void translate(float aTx, float aTy, float aTz)
	{
		synchronized (Graphics3D.class)
		{
			_translate(getHandle(), aTx, aTy, aTz);
		}
	}

	/**
	Reports the current translation.
	<code>aXYZ</code> An array to hold the values fetched from this transformable object.
	 */
	private native void _getTranslation(int aHandle, float[] aXYZ);

	public void getTranslation(float[] aXYZ)
	{
		synchronized (Graphics3D.class)
		{
			if (aXYZ == null)
			{
				throw new NullPointerException("null array");
			}
			// Three slots for x, y and z are required; longer arrays are accepted.
			if (aXYZ.length < 3)
			{
				throw new IllegalArgumentException("too small array");
			}
			_getTranslation(getHandle(), aXYZ);
		}
	}

	/**
	Sets the orientation component (absolute rotation).
	<code>aAngle</code> The angle of rotation about the axis, in degrees.
	<code>aAx</code> The x component of the rotation axis.
	<code>aAy</code> The y component of the rotation axis.
	<code>aAz</code> The z component of the rotation axis.
	@throws IllegalArgumentException if ax = ay = az = 0, but angle != 0.
	 */
	private native void _setOrientation
	(int aHandle, float aAngle, float aAx, float aAy, float aAz);

	public void setOrientation(float aAngle, float aAx, float aAy, float aAz)
	{
		synchronized (Graphics3D.class)
		{
			// Only a nonzero angle with a zero axis is refused. (0, 0, 0, 0) passes to native
			// code, while (30, 0, 0, 0) throws.
			if (aAngle != 0.0f && aAx == 0.0f && aAy == 0.0f && aAz == 0.0f)
			{
				throw new IllegalArgumentException("zero axis");
			}
			_setOrientation(getHandle(), aAngle, aAx, aAy, aAz);
		}
	}

	/**
	Pre-multiplies the component orientation with a rotation.
	<code>aAngle</code>  The angle of rotation about the axis, in degrees.
	<code>aAx</code> The x component of the rotation axis.
	<code>aAy</code> The y component of the rotation axis.
	<code>aAz</code> The z component of the rotation axis.
	@throws IllegalArgumentException if ax = ay = az = 0, but angle != 0.
	 */
	private native void _preRotate
	(int aHandle, float aAngle, float aAx, float aAy, float aAz);

	public void preRotate(float aAngle, float aAx, float aAy, float aAz)
	{
		synchronized (Graphics3D.class)
		{
			// Same rule as setOrientation: a zero angle with any axis, zero or not, is passed on.
			if (aAngle != 0.0f && aAx == 0.0f && aAy == 0.0f && aAz == 0.0f)
			{
				throw new IllegalArgumentException("zero axis");
			}
			_preRotate(getHandle(), aAngle, aAx, aAy, aAz);
		}
	}

	/**
	Post-multiplies the component orientation with a rotation.
	<code>aAngle</code>  The angle of rotation about the axis, in degrees.
	<code>aAx</code> The x component of the rotation axis.
	<code>aAy</code> The y component of the rotation axis.
	<code>aAz</code> The z component of the rotation axis.
	@throws IllegalArgumentException if ax = ay = az = 0, but angle != 0.
	 */
	private native void _postRotate
	(int aHandle, float aAngle, float aAx, float aAy, float aAz);

	public void postRotate(float aAngle, float aAx, float aAy, float aAz)
	{
		synchronized (Graphics3D.class)
		{
			// Checked in Java before native code, unlike Transform.postRotate, which relies only
			// on the native return code.
			if (aAngle != 0.0f && aAx == 0.0f && aAy == 0.0f && aAz == 0.0f)
			{
				throw new IllegalArgumentException("zero axis");
			}
			_postRotate(getHandle(), aAngle, aAx, aAy, aAz);
		}
	}

	/**
	Gets the orientation component.
	<code>aAngleAxis</code> An array to hold the resulting rotation,
in the format (angle, ax, ay, az).
	 */
	private native void _getOrientation(int aHandle, float[] aAngleAxis);

	public void getOrientation(float[] aAngleAxis)
	{
		synchronized (Graphics3D.class)
		{
			if (aAngleAxis == null)
			{
				throw new NullPointerException("null array");
			}
			// Four slots are required, and extra elements are allowed.
			if (aAngleAxis.length < 4)
			{
				throw new IllegalArgumentException("too small array");
			}
			_getOrientation(getHandle(), aAngleAxis);
		}
	}

	/**
	Sets the scale component (absolute scale).
	<code>aSx</code> The scale factor for the x axis.
	<code>aSy</code> The scale factor for the y axis.
	<code>aSz</code> The scale factor for the z axis.
	 */
	private native void _setScale(int aHandle, float aSx, float aSy, float aSz);

	public void setScale(float aSx, float aSy, float aSz)
	{
		synchronized (Graphics3D.class)
		{
			_setScale(getHandle(), aSx, aSy, aSz);
		}
	}

	/**
	Scales the scale component.
	<code>aSx</code> The scale factor for the x axis.
	<code>aSy</code> The scale factor for the y axis.
	<code>aSz</code> The scale factor for the z axis.
	 */
	private native void _scale(int aHandle, float aSx, float aSy, float aSz);

	public void scale(float aSx, float aSy, float aSz)
	{
		synchronized (Graphics3D.class)
		{
			_scale(getHandle(), aSx, aSy, aSz);
		}
	}

	/**
	Gets the scale component.
	<code>aXYZ</code> An array to hold the values fetched from this transformable object.
	 */
	private native void _getScale(int aHandle, float[] aXYZ);

	public void getScale(float[] aXYZ)
	{
		synchronized (Graphics3D.class)
		{
			if (aXYZ == null)
			{
				throw new NullPointerException("null array");
			}
			// Same three-slot minimum as getTranslation.
			if (aXYZ.length < 3)
			{
				throw new IllegalArgumentException("too small array");
			}
			_getScale(getHandle(), aXYZ);
		}
	}

	/**
	Defines an optional transformation to apply to the object in addition
to the component transformation. The transformation can either be null
to indicate identity, or a <code>Transform</code> object containing
a 4x4 general transformation.
	<code>aTransform</code> The transformation to apply.
	 */
	private native int _setTransform(int aHandle, boolean aIsNode, int aXformHandle);

	public void setTransform(Transform aTransform)
	{
		synchronized (Graphics3D.class)
		{
			// null is not rejected; it is sent to native code as handle 0.
			int xformHandle = (aTransform == null) ? 0 : aTransform.getHandle();
			// The native side is told whether this object is a Node. A nonzero result is reported
			// as a projective transform given to a node.
			boolean isNode = (this instanceof Node);
			int ret = _setTransform(getHandle(), isNode, xformHandle);
			if (ret != 0)
			{
				throw new IllegalArgumentException("projective transform specified for node");
			}
		}
	}

	/**
	Retrieves the transformation of this object.
	<code>aTransform</code> An existing <code>Transform</code> object
where the result should be placed.
	 */
	private native void _getTransform(int aHandle, int aTransformHandle);

	public void getTransform(Transform aTransform)
	{
		synchronized (Graphics3D.class)
		{
			if (aTransform == null)
			{
				throw new NullPointerException("null Transform");
			}
			// The result is written into the caller's Transform through its live handle. That
			// object's iOldData snapshot is not refreshed until its getDataHandle runs.
			_getTransform(getHandle(), aTransform.getHandle());
		}
	}

	/**
		(Package protected.)
	 */
	private native void _validateCompositeTransform(int aHandle);

	final void validateCompositeTransform()
	{
		_validateCompositeTransform(getHandle());
	}

	/**
	Gets the composite transformation of this object.
	@param aTransform An existing <code>Transform</code> object
where the result should be placed.
	 */
	private native void _getCompositeTransform(int aHandle, int aTransformHandle);

	public void getCompositeTransform(Transform aTransform)
	{
		synchronized (Graphics3D.class)
		{
			if (aTransform == null)
			{
				throw new NullPointerException("null Transform");
			}
			// Uses the same output path as getTransform, writing into the caller's object through
			// its live handle.
			_getCompositeTransform(getHandle(), aTransform.getHandle());
		}
	}

	/**
	(Package protected method.) Clone this object.
	<code>aObject</code> The object to copy the fields of this object into.
	 */
	private native void _cloneInto(int aHandle, int aOtherHandle);

	void cloneInto(Object3D aObject)
	{
		// Base fields are copied first. The cast then requires aObject to be a Transformable,
		// otherwise it throws ClassCastException, and _cloneInto copies the native state from this
		// handle to the other.
		super.cloneInto(aObject);
		Transformable o = (Transformable) aObject;
		_cloneInto(getHandle(), o.getHandle());
	}

	/**
	(Package protected method.) Has animation target.
	@param aTrack The animation target property.
	@return True if the property can be the target of an animation track,
false otherwise.
	 */
	boolean hasAnimationTarget(int aTrack)
	{
		// Check the base class targets
		return
		super.hasAnimationTarget(aTrack) ||
		// Check this objects specific targets: orientation, scale, translation
		aTrack == AnimationTrack.ORIENTATION ||
		aTrack == AnimationTrack.SCALE ||
		aTrack == AnimationTrack.TRANSLATION;
	}


	// Constants

	static final int FLAG_TRANSFORMABLE_MAX = 2;
}
