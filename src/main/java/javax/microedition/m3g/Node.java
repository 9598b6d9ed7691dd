/*
 * Wraps a native scene-graph node and keeps a Java-side copy of its links: the parent, the
 * alignment references and the skinned meshes that use it as a bone. Each public accessor locks on
 * the Graphics3D class object, then reads or writes native state through the handle held in iData,
 * which init allocates in both constructors. Structure setters such as setParent, setChildren and
 * addSkinnedMesh keep the Java fields and the native arrays in step. Cloning runs in two passes:
 * cloneInto copies the alignment references as they are, and postClone later remaps them through a
 * table of originals to copies.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/*
 * This is the base class for all scene graph nodes. A scene graph is in
 * one connected, acyclic graph consisting of nodes linked together.
 *
 * The Node.align method facilitates the orientation of objects such as
 * billboards or label texts so that they always remain facing towards the
 * camera or oriented with some other node.
 */
public abstract class Node extends Transformable
{

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constant for alignment (no alignment).
     */
    public static final int NONE = 144;

    /**
     * Constant for alignment.
     */
    public static final int ORIGIN = 145;

    /**
     * Constant for alignment.
     */
    public static final int X_AXIS = 146;

    /**
     * Constant for alignment.
     */
    public static final int Y_AXIS = 147;

    /**
     * Constant for alignment.
     */
    public static final int Z_AXIS = 148;

    /** 
     * Bit flag telling whether mesh is to be rendered.
     */
    static final int FLAG_RENDER = 1;
    
    /**
     * Bit flag telling whether mesh can be used with
     * intersection queries.
     */
    static final int FLAG_PICK = 2;

    /**
     * For traversal algorithms this flag indicates
     * the node has already been visited.
     */
    static final int FLAG_VISITED = 4;

    /**
     * Bit flag telling whether node contains any
     * renderable trace.
     */
    static final int FLAG_PROCESSABLE = 8;

    /**
     * bit flag telling whether node is bone ancestor node
     */    
    static final int FLAG_BONE_ANCESTOR = 16;

    /*
     * sum of the node flags for easy unmasking
     */
    static final int FLAG_NODE_MASK = FLAG_RENDER | FLAG_PICK |
                                      FLAG_VISITED | FLAG_PROCESSABLE |
                                      FLAG_BONE_ANCESTOR;
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Static members
    ///////////////////////////////////////////////////////////////////////////

    static Transform sTempTransform1 = null;
    /**
     * Two scratch transforms shared by every node; init creates each one only the first time any
     * node is built, so later nodes reuse the same instances.
     */
    static Transform sTempTransform2 = null;

    ///////////////////////////////////////////////////////////////////////////
    // Internal Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final float[] sTempVector = new float[3];
    private static final float[] sTempVector2 = new float[3];

    ///////////////////////////////////////////////////////////////////////////
    // Instance Members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Parent of this node
     */
    private Node iParent;

    /**
     * Z-reference node
     */
    private Node iZReference;

    /**
     * Y-reference node
     */
    private Node iYReference;

    /**
     * Skinned meshes that use this node as a bone
     */
    private SkinnedMesh[] iSkinnedMeshes;

    /**
     * Bone index of this node in each of the skinned meshes
     */
    private int[] iBoneIndices;

    /**
     * Memory data 
     */
    MemoryProxy iData;
    /**
     * Native array of child handles; iChildDataCount holds how many slots it has, which can exceed
     * the current child count because setChildren only ever grows it.
     */
    private MemoryProxy iChildData;
    /**
     * Native array of handles to the meshes in iSkinnedMeshes, rebuilt in full by
     * updateSkinnedMeshes on every addSkinnedMesh.
     */
    private MemoryProxy iSkinnedMeshData;
    private int iChildDataCount = 0;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a node and initializes its native data.
     */
    Node()
    {
        // Allocates and links the native node data before any setter can use iData.
        init();
    }
    
    final int getNodeHandle() {
      return iData.iHandle;
    }

    /**
     * Initialize loaded object
     */
    Node(SectionInputStream aData, Loader aLoader) throws IOException
    {
        // Transformable fields come first in the stream, so super must read them before the node
        // fields below; each read here consumes bytes in the exact order they are stored.
        super(aData, aLoader);
        init();
        setRenderingEnable(Loader.readBoolean(aData)); //(2)
        setPickingEnable(Loader.readBoolean(aData)); //(3)
        // A stored byte from 0 to 255 is scaled to the 0 to 1 alpha range; for example 255 gives
        // 1.0 and 51 gives 0.2.
        setAlphaFactor((float)aData.read() / 255.f); //(4)
        setScope(aData.readInt()); //(5)

        //(6) align reference
        if (Loader.readBoolean(aData))
        {
            // The two alignment targets come before the two object indices; the loader turns each
            // index into an already loaded object, and setAlignment then applies the same checks
            // as a call made by an application.
            int z = aData.read();
            int y = aData.read();
            Node zRef = (Node)aLoader.getObject3D(aData.readInt());
            Node yRef = (Node)aLoader.getObject3D(aData.readInt());
            setAlignment(zRef, z, yRef, y);
        }
    }

    private native void _init(int aHandle, int aObject3DHandle, int aTransformableHandle);
    
    private void init()
    {
        // The native node block is tied by _init to the Object3D and Transformable data built by
        // the superclass constructors, which Java runs before this one, so those handles already
        // exist.
        iData = new MemoryProxy(56);
        _init(iData.iHandle, getObject3DHandle(), getTransformableHandle());
        iParent = null;
        iZReference = null;
        iYReference = null;
        // New nodes start both rendered and pickable; the loading constructor then overwrites
        // these two flags with the stored values.
        setNodeFlag(FLAG_RENDER | FLAG_PICK, true);
        // Marks the object as a node so isOfType(TYPE_FLAG_NODE) succeeds for every subclass.
        addType(TYPE_FLAG_NODE);
        if (sTempTransform1 == null)
                sTempTransform1 = new Transform();
        if (sTempTransform2 == null)
                sTempTransform2 = new Transform();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Instance Methods
    ///////////////////////////////////////////////////////////////////////////

    native void _setFlag(int aHandle, int aFlag, boolean aSet);

    native boolean _getFlag(int aHandle, int aFlag);

    /**
     * Sets node flag.
     *
     * @param aFlag Flag to set/reset
     * @param aSet Set flag if true, else clears the flag
     */
    void setNodeFlag(int aFlag, boolean aSet) {
          // Node flags live in native memory, not in the Java iFlags field of Object3D, so
          // Object3D.setFlag and getFlag do not see them.
          _setFlag(iData.iHandle, aFlag, aSet);
    }

    /**
     * Return wheter node has a certain flag.
     *
     * @param aFlag Flag to check
     * @return True if this node has the given flag set true, false otherwise
     */
    boolean getNodeFlag(int aFlag) {
          return _getFlag(iData.iHandle, aFlag);
    }

    /* 
     * Set node parent, null if root
     * @param aParent Parent node or a null reference
     */
    void setParent(Node aParent) {
        iParent = aParent;
        // A null parent is sent to native code as handle 0, matching a root node.
        _setParent(iData.iHandle, aParent != null ? aParent.getNodeHandle() : 0);
    }

    void setChildren(Vector aChildren) {
        int size = aChildren.size();
        // Reuses the existing native buffer when it is big enough; for example three children and
        // then two keeps the three-slot buffer and tells native code the count is 2. Each slot
        // takes 4 bytes, one 32-bit handle.
        if(iChildDataCount < size) {
          iChildData = new MemoryProxy(size * 4); 
          iChildDataCount = size; 
        }
        // The array is registered with its new size before the per-index _setChild calls fill it.
        _setChildArray(iData.iHandle, iChildData.getHandle(), size); 
        for(int i = 0; i < size; ++i)
          _setChild(iData.iHandle, i, ((Node)aChildren.elementAt(i)).getNodeHandle()); 
    }

    private native void _setParent(int aHandle, int aParentHandle);
    private native void _setChildArray(int aHandle, int aChildArrayHandle, int aChildCount);
    private native void _setChild(int aHandle, int aIndex, int aChildHandle);

  
    /**
     * Enables or disables rendering of this node.
     * @param aEnable Enables rendering if true, disables if false
     * @see #isRenderingEnabled
     * @see #setPickingEnable
     * @see #isPickingEnabled
     */
    public void setRenderingEnable(boolean aEnable) {
        // The lock is the Graphics3D Class object. Every public method here and in Object3D locks
        // on it, so these calls from different threads run one at a time.
        synchronized (Graphics3D.class) {
            setNodeFlag(FLAG_RENDER, aEnable);
        }
    }

    /**
     * Returns true if rendering is enabled, false otherwise.
     * @return True if node is rendered, false otherwise
     * @see #setRenderingEnable
     */
    public boolean isRenderingEnabled() {
        synchronized (Graphics3D.class) {
            return getNodeFlag(FLAG_RENDER);
        }
    }
    
    /**
     * Enables or disables picking.
     * @param aEnable Enables pick testing if true, disables if false
     * @see #isPickingEnabled
     * @see #setRenderingEnable
     * @see #isRenderingEnabled
     */
    public void setPickingEnable(boolean aEnable) {
        synchronized (Graphics3D.class) {
            setNodeFlag(FLAG_PICK, aEnable);
        }
    }

    /**
     * Returns true if picking is enabled, false otherwise.
     * @return True if node is used with pick queries, false otherwise
     * @see #setPickingEnable
     */
    public boolean isPickingEnabled() {
        synchronized (Graphics3D.class) {
            return getNodeFlag(FLAG_PICK);
        }
    }

    private native void _setScope(int aHandle, int aScope);
    
    /**
     * Sets scope.
     * @param aScope Scope for which this node will be rendered
     * @see #getScope
     * @see Graphics3D#render(World)
     */
    public void setScope(int aScope) {
        synchronized (Graphics3D.class) {
            _setScope(iData.iHandle, aScope);
        }
    }

    private native int _getScope(int aHandle);

    /**
     * Returns scope.
     * @return scope index
     * @see #setScope
     */
    public int getScope() {
        synchronized (Graphics3D.class) {
            return _getScope(iData.iHandle);
        }
    }

    private native void _setAlphaFactor(int aHandle, float aAlphaFactor);

    /**
     * Sets alpha factor.
     * @param aAlphaFactor Transparency value assigned for this node [0.0, 1.0]
     * @see #getAlphaFactor
     */
    public void setAlphaFactor(float aAlphaFactor) {
        synchronized (Graphics3D.class) {
            // The negated comparisons also reject NaN, since every comparison with NaN is false;
            // 0.0 and 1.0 themselves pass.
            if (!(aAlphaFactor >= 0.f) || !(aAlphaFactor <= 1.f))
                throw new IllegalArgumentException("bad alpha factor");
            _setAlphaFactor(iData.iHandle, aAlphaFactor);
        }
    }

    private native float _getAlphaFactor(int aHandle);
    
    /**
     * Returns alpha factor.
     * @return Transparency value for this node
     * @see #setAlphaFactor
     */
    public float getAlphaFactor() {
        synchronized (Graphics3D.class) {
            return _getAlphaFactor(iData.iHandle);
        }
    }
    
    /**
     * Gets node parent
     * @return Parent of the node or a null reference if this is root
     */
    public Node getParent() {
        synchronized (Graphics3D.class) {
            // Returns the Java-side parent stored by setParent without asking native code.
            return iParent;
        }
    }

    private native boolean _getTransformTo(int aHandle, int aTargetHandle, int aTransformHandle, int aContext);

    /**
     * Calculates transform between two nodes.
     * The calculated transform converts coordinates from the
     * local coordinate system of this node to the local coordinate
     * system of another node in the scene graph.
     *
     * @param aTarget Target node for which the transform is calculated
     * @param aTransform Given object is appended with the calculated transform
     * @return False if transformation cannot be calculated, true if successful
     */
    public boolean getTransformTo(Node aTarget, Transform aTransform) {
        synchronized (Graphics3D.class) {
            // Both arguments are checked before any native work, so a null argument leaves
            // aTransform unchanged.
            if (aTarget == null)
                throw new NullPointerException("null target");
            if (aTransform == null)
                throw new NullPointerException("null Transform");
            // Passes the current rendering context. raiseException runs next, still inside the
            // lock, so it acts on the outcome of this call before another locked call can start,
            // and only then is the native result returned.
            boolean ret = _getTransformTo(iData.iHandle, aTarget.iData.iHandle, aTransform.getHandle(), Graphics3D.sContext.iHandle);
            Graphics3D.raiseException();
            return ret;
        }
    }

    private native void _align(int aHandle, int aReferenceHandle, int aContext);

    public final void align(Node aReference) {
        synchronized (Graphics3D.class) {
            // A null reference is sent as handle 0; the per-axis targets used here are the ones
            // stored by setAlignment.
            _align(iData.iHandle, (aReference != null ? aReference.iData.iHandle : 0), Graphics3D.sContext.iHandle);
            Graphics3D.raiseException();
        }
    }
    
    private native void _setAlignment(int aHandle, int aZRefHandle, int aZTarget, int aYRefHandle, int aYTarget);

    public void setAlignment(Node aZRef, int aZTarget, Node aYRef, int aYTarget) 
    {
        synchronized (Graphics3D.class) {
            // Each target must lie between NONE and Z_AXIS inclusive, which covers exactly the
            // five alignment constants since their values are consecutive.
            if (aZTarget<NONE || aZTarget>Z_AXIS || 
                aYTarget<NONE || aYTarget>Z_AXIS)
                throw new IllegalArgumentException("bad target");
        
            // The same reference and target for both axes is rejected unless the target is NONE;
            // because null equals null, setAlignment(null, ORIGIN, null, ORIGIN) throws while
            // setAlignment(null, NONE, null, NONE) passes.
            if (aZRef == aYRef && 
                aZTarget == aYTarget &&
                aZTarget != NONE)
                throw new IllegalArgumentException("bad alignment");
        
            if (aZRef == this || aYRef == this)
                throw new IllegalArgumentException("alignment to node itself");
        
            // The Java fields are stored so cloneInto and postClone can copy and remap them;
            // native code receives the handles, with 0 for null.
            iZReference = aZRef;
            iYReference = aYRef;
            _setAlignment(iData.iHandle, (aZRef != null? aZRef.iData.iHandle : 0), aZTarget, (aYRef != null? aYRef.iData.iHandle : 0), aYTarget);
        }
    }

    private native void _cloneInto(int aHandle, int aOtherHandle);

    void cloneInto(Object3D aObj) {
        // Object3D state is copied first; the alignment references are then shared with the copy
        // as they are, and postClone may later replace them.
        super.cloneInto(aObj);
        Node o = (Node) aObj;
        o.iZReference = iZReference;
        o.iYReference = iYReference;
        _cloneInto(iData.iHandle, o.iData.iHandle);
    }
  
    private native void _setAlignmentRefs(int aHandle, int aZRefHandle, int aYRefHandle);

    void postClone(Hashtable aHashTable) {
        boolean alsoSetNativeReferences = false;
        
        // aHashTable maps originals to copies. Only a reference whose target was duplicated in the
        // same pass is replaced, so a reference to a node outside the copied set keeps pointing at
        // the original.
        if (iYReference != null && aHashTable.containsKey(iYReference)) {
            iYReference = (Node)aHashTable.get(iYReference);
            alsoSetNativeReferences = true;
        }
        if (iZReference != null && aHashTable.containsKey(iZReference)) {
            iZReference = (Node)aHashTable.get(iZReference);
            alsoSetNativeReferences = true;
        }
        
        // Native references are rewritten only if at least one reference changed, and then both
        // current handles are sent, with 0 for null.
        if (alsoSetNativeReferences) {
            _setAlignmentRefs(iData.iHandle, (iZReference != null? ((Node) iZReference).iData.iHandle: 0), (iYReference != null? ((Node) iYReference).iData.iHandle: 0));
        }
    }

    public int getReferences(Object3D[] aReferences) {
        synchronized (Graphics3D.class) {
            // Animation tracks are listed first, then children in index order; with aReferences
            // null this only counts them. The base getChildCount returns 0, so a plain node
            // reports just its tracks.
            int index = super.getReferences(aReferences);
            int numChildren = getChildCount();
            for (int i = 0; i < numChildren; i++) {
               index = writeReference(aReferences, index, getChild(i));
            }
            return index;
        }
    }

    //-----------------------------------------------------------------------------
    // Animatable
    //-----------------------------------------------------------------------------
    
    boolean hasAnimationTarget(int aTarget) {
        // Adds alpha, pickability and visibility to the targets accepted by the superclass, so
        // addAnimationTrack accepts tracks for them on any node.
        return super.hasAnimationTarget(aTarget) || 
            aTarget == AnimationTrack.ALPHA ||
            aTarget == AnimationTrack.PICKABILITY ||
            aTarget == AnimationTrack.VISIBILITY;
    }
    
    private void updateSkinnedMeshes() {
          // Allocates a fresh native array sized for all current meshes, 4 bytes per handle, then
          // registers it and fills every slot in order.
          int size = getSkinnedMeshCount();
          iSkinnedMeshData = new MemoryProxy(size * 4); 
          _setSkinnedMeshArray(iData.iHandle, iSkinnedMeshData.getHandle(), size); 
          for(int i = 0; i < size; ++i)
            _setSkinnedMesh(iData.iHandle, i, iSkinnedMeshes[i].getSkinnedMeshHandle());
    }

    private native void _setSkinnedMeshArray(int aHandle, int aSkinnedMeshArrayHandle, int aSkinnedMeshCount);
    private native void _setSkinnedMesh(int aHandle, int aIndex, int aSkinnedMeshHandle);

    /**
     * Grows the two parallel arrays by one, keeping index i of iSkinnedMeshes paired with index i
     * of iBoneIndices. There is no duplicate check, so adding the same mesh twice gives two
     * entries.
     */
    final void addSkinnedMesh(SkinnedMesh aSkinnedMesh, int aBoneIndex) {
        SkinnedMesh[] sm;
        int[] bi;
        if(iSkinnedMeshes != null) {
          sm = new SkinnedMesh[iSkinnedMeshes.length + 1];
          bi = new int[sm.length];            
          System.arraycopy(iSkinnedMeshes, 0, sm, 0, iSkinnedMeshes.length);
          System.arraycopy(iBoneIndices, 0, bi, 0, iSkinnedMeshes.length);
          sm[iSkinnedMeshes.length] = aSkinnedMesh;
          bi[iSkinnedMeshes.length] = aBoneIndex;          
        } else {
          sm = new SkinnedMesh[] { aSkinnedMesh };
          bi = new int[] { aBoneIndex };
        }
        iSkinnedMeshes = sm;
        iBoneIndices = bi;  
        // The native array is rebuilt after the Java arrays are replaced, so both hold the same
        // meshes in the same order.
        updateSkinnedMeshes();
    }
    /**
     * Returns skinned mesh count
     */
    final int getSkinnedMeshCount() {
        // Before the first addSkinnedMesh the array is null, which counts as zero meshes.
        return (iSkinnedMeshes == null)? 0 : iSkinnedMeshes.length;
    }
    /**
     * Returns skinned mesh
     */
    final SkinnedMesh getSkinnedMesh(int aIndex) {
        // There is no range check here; valid indices are 0 to getSkinnedMeshCount() - 1, and the
        // same holds for getBoneIndex.
        return iSkinnedMeshes[aIndex];
    }
    /**
     * Returns bone index for a skinned mesh
     */
    final int getBoneIndex(int aIndex) {
        return iBoneIndices[aIndex];
    }
  
    /**
     * Returnes number of children for group, 0 for others
     */
    int getChildCount() {
        // Base nodes report no children, so getReferences never calls getChild for them.
        return 0;
    }
  
    /**
     * Returns child for group
     */
    Node getChild(int aIndex) {
        // Any index fails here, consistent with the zero count reported above.
        throw new IndexOutOfBoundsException("bad index");
    }
    
}
