/*
 * Implements a scene-graph camera whose projection settings live in a native block reached through
 * a handle. Both constructors create the projection Transform and then call init, which allocates
 * that block and binds it to the node handle and the Transform's handle. Each public method that
 * sets or reads the projection checks its arguments in Java and then forwards to a native routine.
 * All of these methods lock the Graphics3D class object, so they run one at a time with any other
 * code that locks it.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;
    /**
     * Final, so the Transform handle passed to the native block at init stays valid for the
     * camera's whole life.
     */
    private final Transform iProjection;
    /**
     * Its handle identifies this camera to every native call, so it must be set by init before any
     * other method runs.
     */
    private MemoryProxy iData;
    
    public Camera() {
        iProjection = new Transform();
        init();
    }
    
    final int getCameraHandle() {
        return iData.iHandle; 
    }
    
    private native void _init(int aHandle, int aNodeHandle, 
                              int aProjectionHandle);
    
    /**
     * Both constructors assign iProjection before calling init, because its handle is read here.
     */
    private void init() {
        iData = new MemoryProxy(32);
        _init(iData.iHandle, getNodeHandle(), iProjection.getHandle());
    }
    
    /**
     * The Node state is read by super first, then one type byte. For example, byte 50 reads four
     * floats as fovy, aspect, near and far, because Java evaluates arguments left to right. Any
     * byte other than 48, 49 or 50 throws IOException.
     */
    Camera(SectionInputStream aData, Loader aLoader) throws IOException {
        super(aData, aLoader);
        iProjection = new Transform();
        init();

        switch (aData.readUnsignedByte()) {
        case GENERIC:
            setGeneric(new Transform(aData, aLoader));
            break;
        case PARALLEL:
            setParallel(Loader.readFloat(aData), Loader.readFloat(aData), 
                        Loader.readFloat(aData), Loader.readFloat(aData));
            break;
        case PERSPECTIVE:
            setPerspective(Loader.readFloat(aData), Loader.readFloat(aData), 
                           Loader.readFloat(aData), Loader.readFloat(aData));
            break;
        default:
            throw new IOException("bad projection type");
        }
    }
    
    private native void _setParallel
    (int aHandle, float pFovy,float pAspectRatio,float pZNear,float pZFar);
    
    public void setParallel(float pFovy, float pAspectRatio, float pZNear, float pZFar) {
        synchronized (Graphics3D.class) {
            // The negated test also rejects NaN, not just zero and negative values. Near and far
            // are not checked for parallel projections.
            if (!(pFovy > 0.0))
                throw new IllegalArgumentException("bad fov");
            if (!(pAspectRatio > 0.0))
                throw new IllegalArgumentException("bad aspect ratio");
            _setParallel(iData.iHandle, pFovy, pAspectRatio, pZNear, pZFar);
        }
    }
    
    private native void _setPerspective(int aHandle,
                                        float pFovy, float pAspectRatio, 
                                        float pZNear, float pZFar);
    
    public void setPerspective(float pFovy, float pAspectRatio, float pZNear, float pZFar) {
        synchronized (Graphics3D.class) {
            // Every argument must be positive, and NaN fails as well.
            if (!(pFovy > 0.0) || !(pAspectRatio > 0.0) 
                || !(pZNear > 0.0) || !(pZFar > 0.0))
                throw new IllegalArgumentException("bad argument");
            // The field of view must stay below 180. For example, 179.9 passes and 180 throws.
            if (!(pFovy < 180.0))
                throw new IllegalArgumentException("bad fov");
            _setPerspective(iData.iHandle, pFovy, pAspectRatio, pZNear, pZFar);
        }
    }
    
    private native void _setGeneric(int aHandle, int aTransformHandle);
    
    public void setGeneric(Transform aTransform) {
        synchronized (Graphics3D.class) {
            // This check runs before getHandle is called on the argument.
            if (aTransform == null)
                throw new NullPointerException("null Transform");
            _setGeneric(iData.iHandle, aTransform.getHandle());
        }
    }
    
    private native int _getProjectionTransform
    (int aHandle, int aOutTransformHandle, int aContextHandle);

    public int getProjection(Transform pTransform) {  
        synchronized (Graphics3D.class) {
            // A null Transform is passed as handle 0. Graphics3D.raiseException runs before the
            // native result is returned.
            int ret = _getProjectionTransform(iData.iHandle, 
                                              (pTransform != null ? pTransform.getHandle() : 0),
                                              Graphics3D.sContext.iHandle);
            Graphics3D.raiseException();
            return ret;
        }
    }
    
    private native int _getProjectionParams(int aHandle, float[] aParams, boolean aHasParams);
    
    public int getProjection(float[] pParams) {
        synchronized (Graphics3D.class) {
            // A null array is allowed and sent with a false flag. A non-null array needs at least
            // four slots, so length 3 throws.
            if (pParams != null && pParams.length < 4)
                throw new IllegalArgumentException("too small array");
            return _getProjectionParams(iData.iHandle, pParams, 
                                        pParams != null);
        }
    }
    
    Object3D doDuplicate() {
        synchronized (Graphics3D.class) {
            // A fresh Camera gets its own native block, which cloneInto then fills.
            Camera obj = new Camera();
            cloneInto(obj);
            return obj;
        }
    }
    
    private native void _cloneInto(int aHandle, int aObjHandle);
    
    void cloneInto(Object3D aObj) {
        // Inherited state is copied before the camera-specific native data.
        super.cloneInto(aObj);
        // The target must be a Camera, or the cast throws ClassCastException.
        Camera o = (Camera)aObj;
        _cloneInto(iData.iHandle, o.iData.iHandle);
    }
    
    boolean hasAnimationTarget(int aTarget) {
        // camera-specific animation targets
        return (super.hasAnimationTarget(aTarget)
                || (aTarget == AnimationTrack.FAR_DISTANCE)
                || (aTarget == AnimationTrack.FIELD_OF_VIEW)
                || (aTarget == AnimationTrack.NEAR_DISTANCE));
    }
    
    private native boolean _isProjectionValid(int aHandle);
    
    boolean isProjectionValid() {
        return _isProjectionValid(iData.iHandle);
    }

}
