/*
 * Deforms a mesh's positions and normals with a skeleton Group of bone nodes. Each constructor
 * runs init, which makes the skeleton this mesh's only child, binds a native data block and fills
 * the per-vertex bone data with -1. addTransform and the loader constructor go through
 * addTransformInternal, which checks a bone, finds or allocates its index, grows native storage
 * through allocateBoneAndVertexData, and registers a weighted vertex range with native calls
 * between a transform hash init and deinit. computeVertexBuffer then writes skinned positions and
 * normals into a separate renderable buffer, using bone and world transforms stored by
 * setBoneTransform. The synchronized blocks all lock the same Graphics3D Class object.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;

public class SkinnedMesh extends Mesh {
	
	// static variables
	private static int sBoneNativeStorageSize = 0;
	/**
	 * Bytes of native skinning data per vertex. It is fetched from Graphics3D once, together with
	 * the bone size, and 0 means not yet fetched.
	 */
	private static int sSkinningVertexSize = 0;
	/**
	 * Bone storage grows in blocks of five. Bones 0 to 4 fit the first block, and adding the sixth
	 * bone grows it to ten slots.
	 */
	final private static int BONE_STORAGE_INCREMENT = 5;
	/**
	 * Scratch transform shared by all instances. It is created lazily and holds one bone's at-rest
	 * transform during a single addTransformInternal call.
	 */
	static Transform sTempTransform = null;
	/**
	 * Receives the position scale and three bias values from getPositions; they are passed on to
	 * native skinning code.
	 */
	private static float[] sTempFloats = new float[4];
	
	// instance variables
	private Group iSkeleton;
	/**
	 * Highest vertex index covered by iVertexData, which holds iMaxIndexReference + 1 vertices. It
	 * is -1 when the vertex buffer is empty.
	 */
	private int iMaxIndexReference;
	private int iNumBones; // the total number of bones
	/**
	 * Output buffer for skinned vertices, so the source iVertexBuffer is only read.
	 */
	private VertexBuffer iRenderableBuffer;
	private MemoryProxy iBoneTransforms; // storage space for bones' transforms
	private Vector iBoneAtRestTransforms; // an array of float arrays containing the as-is transform of each bone
	private MemoryProxy iVertexData; // store bone indices and vertex weights
	/**
	 * Set by setBoneTransform when the bone index is -1, and passed to _skinMesh.
	 */
	private Transform iWorldTransform;
	/**
	 * 28-byte native block whose handle identifies this mesh in every native call.
	 */
	private MemoryProxy iData;

	/** {@inheritDoc}. */
	int getSkinnedMeshHandle() {
		return iData.iHandle;
	}
	
	public SkinnedMesh(VertexBuffer aVertices, IndexBuffer aSubmesh, Appearance aAppearance, Group aSkeleton) {
		super(aVertices, aSubmesh, aAppearance);
		synchronized (Graphics3D.class) {
		iBoneAtRestTransforms = new Vector();
		init(aSkeleton);
		}
	}
	
    public SkinnedMesh(VertexBuffer aVertices, IndexBuffer[] aSubmeshes, Appearance[] aAppearances, Group aSkeleton) {
		super(aVertices, aSubmeshes, aAppearances);
		synchronized (Graphics3D.class) {
    	iBoneAtRestTransforms = new Vector();
		init(aSkeleton);
		}
	}
	
    /**
     * Reads a skeleton reference, then a count of records holding bone reference, first vertex,
     * vertex count and weight, in that order. The weight is read last but passed second.
     */
    SkinnedMesh(SectionInputStream aData, Loader aLoader) throws IOException {
    	super(aData, aLoader);
    	init((Group)aLoader.getObject3D(aData.readInt())); // skeleton
    	
    	// load bone transforms here
    	int transformReferenceCount = Loader.readArrayLength(aData);
		// Rows are indexed by bone index and are filled only when a new bone is allocated. A bone
		// that appears in a later record reads its at-rest transform back from here.
		float[][] boneTransforms = new float[transformReferenceCount][];
		for (int i = 0; i < transformReferenceCount; i++) {
    		Node bone = (Node)aLoader.getObject3D(aData.readInt()); // bone
    		int firstVertex = aData.readInt();
    		int vertexCount = Loader.readArrayLength(aData);
        	int weight = aData.readInt();
        	// set first and last parameters to tell if we want to initialize/deinitialize the transform hash
        	boolean initHash = (i == 0); // initialize transform hash on the first iteration
        	// All records share one hash: it is initialized on the first and deinitialized on the
        	// last, and with a single record both flags are true.
        	boolean deinitHash = (i == transformReferenceCount - 1); // deinitialize transform hash on the last
        	// the sixth parameter tells if the previous bucket data needs to be reused. should be false during load.
        	addTransformInternal(bone, weight, firstVertex, vertexCount, initHash, false, deinitHash, boneTransforms);
    	} // for transformReferenceCount
		// On this path the field is null until now; loading uses the array, so
		// addTransformInternal never reads the Vector here. iNumBones gives the number of filled
		// rows.
		iBoneAtRestTransforms = new LoaderVector(boneTransforms, iNumBones);
		// load bone transforms here ends
    }
    
    
    private native void _init(int aDataHandle, int aMeshHandle);

    private void init(Group aSkeleton) {
        // 7 integers at 4 bytes each is 28 bytes. _init runs before the argument checks, so the
        // native block exists even when a check throws.
        iData = new MemoryProxy(7 * 4); // allocate for 7 integers in the native side
		_init(iData.iHandle, getMeshHandle());
        addType(TYPE_FLAG_SKINNEDMESH);
    	if (aSkeleton == null) {
    		throw new NullPointerException("null skeleton");
    	}
    	// The skeleton must be detached, because it becomes this mesh's only child through
    	// setParent and setChildren.
    	if (aSkeleton.getParent() != null) {
    		throw new IllegalArgumentException("skeleton already has a parent");
    	}
    	if (aSkeleton.isOfType(TYPE_FLAG_WORLD)) {
    		throw new IllegalArgumentException("skeleton cannot be World");
    	}
        iRenderableBuffer = new VertexBuffer();
        iWorldTransform = new Transform();
    	aSkeleton.setParent(this);
		iSkeleton = aSkeleton;
		Vector children = new Vector();
		if (iSkeleton != null) {
			children.addElement(iSkeleton);
		}
		setChildren(children);
		// Flag 16 marks nodes on the path to bones. cloneSkeletonRecursiveTo descends only into
		// flagged nodes, so the root needs it for the walk to start.
		iSkeleton.setNodeFlag(FLAG_BONE_ANCESTOR, true);
		if (sBoneNativeStorageSize == 0) {
			sBoneNativeStorageSize = Graphics3D.get().getBoneStructSize();
		    sSkinningVertexSize = Graphics3D.get().getSkinningVertexSize();
		}

	    // Starts with room for one block of five bones.
	    iBoneTransforms = new MemoryProxy(BONE_STORAGE_INCREMENT * sBoneNativeStorageSize);
	    iVertexData = new MemoryProxy(iVertexBuffer.getVertexCount() * sSkinningVertexSize);
	    iMaxIndexReference = iVertexBuffer.getVertexCount() - 1;
	    if (iMaxIndexReference >= 0) {
	    	// One short per two bytes. For example, 3 vertices at 8 bytes each give 12 shorts, all
	    	// set to -1 before any bone is added.
	    	short data[] = new short[((iMaxIndexReference + 1) * sSkinningVertexSize)/2];
	    	for (int i = 0; i < data.length; i++) {
	    		data[i] = -1;
	    	}
		    Graphics3D.getCommandWrapper().copyShorts(
	    			iVertexData, 
	    			0,
	    			0, (iMaxIndexReference + 1) * sSkinningVertexSize/2,
	    			data);
	    }
	    // -1 is the index setBoneTransform treats as the world transform rather than a bone slot.
	    addSkinnedMesh(this, -1);
    }
    
    public Group getSkeleton() {
    	synchronized (Graphics3D.class) {
    	return iSkeleton;
    	}
    }
    
    /**
     * Walks parents upward from the bone. It is true on reaching the skeleton (at once if the bone
     * is the skeleton) and false on reaching null.
     */
    private boolean checkBoneAncestors(Node aBone) {
    	Node current = aBone;
    	while (current != iSkeleton) {
    		if (current == null) {
    			return false;
    		}
    		current = current.getParent();
    	}
    	return true;
    }
    
    /**
     * Flags the bone and every ancestor up to this mesh. This needs the bone to lie under this
     * mesh, which the ancestor check or an earlier registration provides.
     */
    private void markBoneAncestors(Node aBone) {
    	Node current = aBone;
    	while (current != this) {
    		current.setNodeFlag(FLAG_BONE_ANCESTOR, true);
    		current = current.getParent();
    	}
    }
    
    
    /**
     * Returns this node's bone index for this mesh only if the stored at-rest transform equals
     * aAtRest in all 16 elements, so the same node in a different pose gets a new index. Returns
     * -1 otherwise.
     */
    private int getBoneIndex(Node aNode, Transform aAtRest) {
    	for (int i = 0; i < aNode.getSkinnedMeshCount(); i++) {
    		if (aNode.getSkinnedMesh(i) == this) {
    			int temp = aNode.getBoneIndex(i);
    			float[] atRest = aAtRest.getArray();
    			float[] prevBone = (float[])iBoneAtRestTransforms.elementAt(temp);
    			boolean transformsEqual = true;
    			for (int j = 0; j < 16; j ++) {
    				transformsEqual &= (atRest[j] == prevBone[j]);
    			}
    			if (transformsEqual) {
    				return temp;
    			}
    		}
    	}
    	return -1;
    }
    
    // allocates the required amount of storage for current bone count & vertex amount
    private int allocateBoneAndVertexData(boolean aNewBone, int aMaxIndex) {
    	Graphics3D.get(); // called for its side effect only
    	CommandWrapper wrapper = Graphics3D.getCommandWrapper();
    	
    	// The old blocks are kept so their contents can be copied into any replacement below.
    	MemoryProxy oldTransforms = iBoneTransforms;
    	MemoryProxy oldVertexData = iVertexData;

    	if (aNewBone) {
    		// Grows only when the count is a nonzero multiple of five. With 5 bones the new block
    		// holds 10; with 0, the block from init is used.
    		if (iNumBones % BONE_STORAGE_INCREMENT == 0 && iNumBones != 0) {
    			iBoneTransforms = new MemoryProxy((iNumBones + BONE_STORAGE_INCREMENT) * sBoneNativeStorageSize);
    		}	
    	}
    	// The tail is cleared from the old end, because existing entries are copied in below. For
    	// example, old max 9 and new max 14 clear 5 vertices starting at 10.
    	if (aMaxIndex > iMaxIndexReference) {
    		int memSize = 
    			((aMaxIndex + 1) * sSkinningVertexSize);
    		iVertexData = new MemoryProxy(memSize);
    		// clear the vertex storage
    		_clearVertexData(
		    	iVertexData.iHandle, 
		    	iMaxIndexReference + 1,
		    	aMaxIndex - iMaxIndexReference 
		    );
    	}
    	// Copies iNumBones bones, counted before the increment at the end.
    	if (oldTransforms != iBoneTransforms && oldTransforms != null) {
    		wrapper.copyMemory(iBoneTransforms, oldTransforms, (iNumBones * sBoneNativeStorageSize));
    	}
    	if (oldVertexData != iVertexData && oldVertexData != null) {
    		wrapper.copyMemory(iVertexData, oldVertexData, ((iMaxIndexReference + 1) * sSkinningVertexSize));
    	}
    	// Updated only after the copy, because the copy size uses the old maximum.
    	if (aMaxIndex > iMaxIndexReference) {
    		iMaxIndexReference = aMaxIndex;
    	}
    	if (aNewBone) {
    		// Returns the new bone's index, then counts it.
    		return iNumBones++;
    	} else {
    		return -1;
    	}
    } // allocateBoneAndVertexData
    
	private native void _clearVertexData(
    	int aVertexDataHandle, 
    	int aFirstVertex,
    	int aCount);

    /**
     * A single call both initializes and deinitializes the hash and keeps the existing per-vertex
     * data, unlike loading.
     */
    public void addTransform(Node aBone, int aWeight, int aFirstVertex, int aNumVertices) {
    	synchronized (Graphics3D.class) {
    	addTransformInternal(
    			aBone, 
    			aWeight, 
    			aFirstVertex, 
    			aNumVertices,
    			true,
    			true,
    			true,
    			null
    	);
    	}
    }
    
    private void addTransformInternal(
    		Node aBone, 
    		int aWeight, 
    		int aFirstVertex, 
    		int aNumVertices,
    		boolean aInitHash, /* initialize the transform lookup hash */
    		boolean aPreviousData, /* copy transforms from previous bucket */
    		boolean aDeinitHash, /* deinitialize the transform lookup hash */
    		float[][] aBoneTransformArray
    ) {
    	if (aBone == null) {
    		throw new NullPointerException("null bone");
    	}
    	if (aWeight <= 0) {
    		throw new IllegalArgumentException("bad weight");
    	}
    	if (aNumVertices <= 0) {
    		throw new IllegalArgumentException("non-positive vertex count");
    	}
    	// The range end must not pass 0xffff. The < 0 test catches int overflow of the sum; for
    	// example, first 65530 with count 10 gives 65540 and throws.
    	if (aFirstVertex < 0 || aFirstVertex + aNumVertices > 0xffff ||
    			aFirstVertex + aNumVertices < 0) {
    		throw new IndexOutOfBoundsException("vertex index range out of bounds");
    	}
    	// A non-null array marks the loader path.
    	boolean aLoading = (aBoneTransformArray != null);
    	Graphics3D.getInstance();
    	Graphics3D.getCommandWrapper();
    	sTempTransform = (sTempTransform == null ? new Transform() : sTempTransform);
    	boolean isOldBone = false;
    	int boneIndex = -1;
    	if (aLoading) {
    		// check if we loaded this bone before.
        	boolean found = false;
        	// While loading, a node already registered with this mesh reuses its index and stored
        	// transform, skipping the ancestor check and getTransformTo. Each node in the file
        	// therefore maps to one bone index.
        	for (int i = 0; i < aBone.getSkinnedMeshCount(); i++) {
        		if (aBone.getSkinnedMesh(i) == this) {
        			boneIndex = aBone.getBoneIndex(i);
        			sTempTransform.set(aBoneTransformArray[boneIndex]);
        			isOldBone = true;
        			break;
        		}
        	}
    	}
    	if (aBone != iSkeleton && !isOldBone) {
    		if (!checkBoneAncestors(aBone)) {
    			throw new IllegalArgumentException("bone is not in skeleton");
    		}
    	}
    	if (!isOldBone) {
    		// The at-rest transform is the transform from this mesh to the bone.
    		getTransformTo(aBone, sTempTransform);
    	}
    	if (!aLoading) {
    		// Outside loading, an index is reused only if the pose is identical.
    		boneIndex = getBoneIndex(aBone, sTempTransform);
    	}
    	int lastVertex = aFirstVertex + aNumVertices - 1;
    	boolean addedNew = false;
    	
    	if (boneIndex == -1) {
    		// make sure we have room
    		boneIndex = allocateBoneAndVertexData(true, lastVertex);
    		// add this transform to the list of recognized transforms for this SkinnedMesh
    		float[] atRestTrans = new float[16];
    		sTempTransform.get(atRestTrans);
    		if (aLoading) {
    			aBoneTransformArray[boneIndex] = atRestTrans;
    		} else {
    			iBoneAtRestTransforms.addElement(atRestTrans);
		    }
    		addedNew = true;
    	} else if (lastVertex > iMaxIndexReference) {
    		allocateBoneAndVertexData(false, lastVertex);
    	}

    	// 0 means success, 1 means a native memory error
    	int exceptionCode = 0;

    	if (aInitHash) {
    		exceptionCode = _initTransformHash(
    			iData.iHandle,
    			iVertexData.iHandle, 
    			iMaxIndexReference + 1,
    			aPreviousData);
    	}

    	if (exceptionCode == 0) {
    		// Writes the bone transform into its slot and assigns the weight to the vertex range.
    		// It is skipped if the hash init failed.
    		exceptionCode = _addBone(
    			iData.iHandle, 
    			iBoneTransforms.iHandle, 
    			boneIndex,
    			sTempTransform.getHandle(),
    			iVertexData.iHandle, 
    			aFirstVertex, 
    			lastVertex, 
    			aWeight);
    	}

    	if (exceptionCode == 0 && aDeinitHash) {
    		_deinitTransformHash(iData.iHandle);
    	}

    	if (exceptionCode == 1) {
    		// Rolls back only a new, non-loaded bone whose index is not a multiple of five. For
    		// example, index 6 is removed, while index 5, which came with a new block, stays
    		// counted.
    		if (addedNew && (iNumBones - 1) % BONE_STORAGE_INCREMENT != 0 && !aLoading) {
    			iBoneAtRestTransforms.removeElementAt(iBoneAtRestTransforms.size() - 1);
    			iNumBones --;
    		}
    		throw new OutOfMemoryError("Failed to allocate memory for native transform.");
    	}

    	// Only after success does the bone record this mesh and index, and its ancestors get flag
    	// 16.
    	if (addedNew) {
    		aBone.addSkinnedMesh(this, boneIndex);
    		markBoneAncestors(aBone);
    	}
    } // addTransformInternal
    
    private native int _addBone(int aDataHandle, int aBoneTransformsHandle, int aBoneIndex, 
        		int aTransformHandle,
        		int aVertexDataHandle, int aFirstVertex, int aLastVertex, int aWeight);
    
    private native int _initTransformHash(int aDataHandle,
    		int aVertexDataHandle, int aNumVertices, boolean aPreviousData);

    private native void _deinitTransformHash(int aDataHandle);
    
    /** {@inheritDoc}. */
    Object3D doDuplicate() {
    	synchronized (Graphics3D.class) {
        // Passes this mesh's own vertex buffer, index buffers and appearances, with a duplicated
        // skeleton. The new mesh has no bones until cloneInto copies them.
        SkinnedMesh result = new SkinnedMesh(iVertexBuffer, iIndexBuffers, iAppearances, (Group)iSkeleton.duplicate());
        cloneInto(result);
        return result;
    	}
    }
    
    /**
     * Walks source and target skeletons in parallel by child index, so both need the same shape.
     * Each source registration for aSourceMesh is copied onto the matching target node with the
     * same bone index.
     */
    private void cloneSkeletonRecursiveTo(Node aTarget, Node aSource, SkinnedMesh aTargetMesh, SkinnedMesh aSourceMesh) {
    	// only traverse nodes marked as bone ancestors
    	if (!aSource.getNodeFlag(FLAG_BONE_ANCESTOR)) {
    		return;
    	}
    	int numMeshes = aSource.getSkinnedMeshCount();
    	for (int i = 0; i < numMeshes; i++) {
    		if (aSource.getSkinnedMesh(i) == aSourceMesh) {
    			int boneIndex = aSource.getBoneIndex(i);
    			aTarget.addSkinnedMesh(aTargetMesh, boneIndex);
    		}
    	}
    	int numChildren = aSource.getChildCount();
    	for (int i = 0; i < numChildren; i++) {
    		cloneSkeletonRecursiveTo(aTarget.getChild(i), aSource.getChild(i), aTargetMesh, aSourceMesh);
    	}
    	
    }
    
    /** {@inheritDoc}. */
    void cloneInto(Object3D aObj) {
    	SkinnedMesh other = (SkinnedMesh)aObj;
    	// Native clone first; a result of 1 means a native memory failure.
    	int res = _nativeClone(other.iData.iHandle, iData.iHandle);
    	if (res == 1) {
    		throw new OutOfMemoryError();
    	}
    	super.cloneInto(aObj);

    	// Rounds up to whole blocks of five, with at least one block. For example, 7 bones give 2
    	// blocks, or 10 slots, and 0 bones give 5.
    	int boneStorage = iNumBones / BONE_STORAGE_INCREMENT;
    	if (iNumBones % BONE_STORAGE_INCREMENT > 0) {
    		boneStorage ++;
    	}
    	if (boneStorage == 0) { // there may not be any bones
    		boneStorage++;
    	}
    	boneStorage *= BONE_STORAGE_INCREMENT;
    	other.iBoneTransforms = 
    		new MemoryProxy(boneStorage * sBoneNativeStorageSize);

    	// When iMaxIndexReference is -1 this block is empty and nothing is copied.
    	other.iVertexData = new MemoryProxy((iMaxIndexReference + 1) * sSkinningVertexSize);

    	other.iNumBones = iNumBones;
    	other.iMaxIndexReference = iMaxIndexReference;

    	// setSize makes room for setElementAt below, which stores the same float arrays, so the
    	// clone and this mesh share them.
    	other.iBoneAtRestTransforms.setSize(other.iNumBones);
    	CommandWrapper wrapper = Graphics3D.getCommandWrapper();
    	if (other.iNumBones > 0) {
		    wrapper.copyMemory(
    				other.iBoneTransforms, 
    				iBoneTransforms,
    				other.iNumBones * sBoneNativeStorageSize);
    	}
    	if (other.iMaxIndexReference >= 0) {
		    wrapper.copyMemory(
    				other.iVertexData, 
    				iVertexData,
    				(other.iMaxIndexReference + 1) * sSkinningVertexSize);	 
    	}

    	// set the bone at rest transforms 
    	for (int i = 0; i < iBoneAtRestTransforms.size(); i ++) {
    		other.iBoneAtRestTransforms.setElementAt(iBoneAtRestTransforms.elementAt(i), i);
    	}
    	// Runs last, so the copied registrations point at bone slots that are already filled.
    	cloneSkeletonRecursiveTo(other.getSkeleton(), this.getSkeleton(), other, this);
    }

    native int _nativeClone(int aTargetHandle, int aSourceHandle);

    //=========================================================================

    boolean isConsistent(boolean aPick) {
        // do consistency check of the supertype first
    	if (!super.isConsistent(aPick)) {
    		return false;
    	}
    	/* each referenced index must be valid */
    	if (iVertexBuffer.getVertexCount() <= iMaxIndexReference) {
    		// Fails if the vertex buffer now has fewer vertices than the highest index referenced.
    		return false;
    	}
        return true;
    }

    //=========================================================================

    void computeVertexBuffer() {
        // the skinned mesh needs to create a new vertex buffer
        // to attach the skinned vertices and normals to the buffer

        if (iVertexBuffer.getVertexCount() != iRenderableBuffer.getVertexCount()) {
        	// must do this before any other operation 
            iRenderableBuffer.setVertexArray(null, 0);
            // Clearing the position and normal slots when counts differ forces them to be
            // reallocated below at the new size.
            iRenderableBuffer.setVertexArray(null, 2);
        }
        
		if (iRenderableBuffer.getVertexArray(0) == null) {
			// positions must be added here. size must be 3.
			int vertexCount = iVertexBuffer.getVertexCount();
			iRenderableBuffer.setVertexArray(new VertexArray(vertexCount, 3, 4, true), 0);
		}

		
		if (iVertexBuffer.getNormals() != null && iRenderableBuffer.getNormals() == null) {
			// normals must be handled here. size must be 3
			iRenderableBuffer.setVertexArray(new VertexArray(iVertexBuffer.getVertexCount(), 3, 2, true), 2);
		}
		
		// see if material is attached
		boolean normals = false;
		// Normals are skinned only if some appearance has a material and source normals exist;
		// otherwise 0 handles are passed.
		for (int i = 0; i < iAppearances.length; i++) {
			if (iAppearances[i] != null && iAppearances[i].getMaterial() != null) {
				normals = true;
			}
		}
		
		// do skinning here
		VertexArray srcVertices = iVertexBuffer.getPositions(sTempFloats);
		VertexArray srcNormals = iVertexBuffer.getVertexArray(2);
		VertexArray dstVertices = iRenderableBuffer.getVertexArray(0);
		VertexArray dstNormals = iRenderableBuffer.getVertexArray(2);
		
		normals = normals && srcNormals != null;
		
		_skinMesh(iData.iHandle, iBoneTransforms.iHandle, iVertexData.iHandle, iMaxIndexReference + 1,
				srcVertices.getVertexCount(),
				srcVertices.getHandle(),
				normals ? srcNormals.getHandle() : 0,
				dstVertices.getHandle(),
				normals ? dstNormals.getHandle() : 0,
				iWorldTransform.getHandle(),
				sTempFloats[0], sTempFloats[1], sTempFloats[2],sTempFloats[3]);
		
		// copy colors
		iRenderableBuffer.setDefaultColor(iVertexBuffer.getDefaultColor());
		// copy texturecoords etc
		iVertexBuffer.copyArrayAttributesInto(iRenderableBuffer, false);
		// attach all other references
		int numArrays = iRenderableBuffer.getVertexArrayCount();
		for (int i = 0; i < numArrays; i++) {
			// Slots 0 and 2 hold skinned output; every other slot shares the source array.
			if (i == 0 || i == 2) continue;
			iRenderableBuffer.setVertexArray(iVertexBuffer.getVertexArray(i), i);
		}
    	
    } // computeVertexBuffer
    
    native void _skinMesh(int aDataHandle, int aBoneTransformsHandle, int aVertexDataHandle, int aNumVertices,
    		int aSourceCount,
			int aSourceVerticesHandle,
			int aSourceNormalsHandle,
			int aDestVerticesHandle,
			int aDestNormalsHandle,
			int aWorldTransformHandle,
			float aValue0, float aValue1, float aValue2, float aValue3);
    
    // package private
    VertexBuffer getRenderableVertexBuffer() {
    	return iRenderableBuffer;
    }

    /**
     * Index -1 updates the world transform. Any other index is written to its native slot along
     * with the current position scale and bias.
     */
    final void setBoneTransform(int aBoneIndex, Transform aTransform) { 
    	if (aBoneIndex != -1) {
    		iVertexBuffer.getPositions(sTempFloats);
    		_setBoneTransform(iBoneTransforms.iHandle, aBoneIndex, aTransform.getHandle(),
        		sTempFloats[0], sTempFloats[1], sTempFloats[2], sTempFloats[3]);
    	} else {
        	iWorldTransform.set(aTransform);
        }
    }
    
    native void _setBoneTransform(int aBoneTransformsHandle, int aBoneIndex, int aTransformHandle, 
    		float aValue0, float aValue1, float aValue2, float aValue3);

    /**
     * Always false for skinned meshes.
     */
    boolean getUntransformedOBB(Transform aTransform) { return false; }

    // package private.
    int getChildCount() { return 1; }

    /**
     * The skeleton is the only child, so any index returns it.
     */
    Node getChild(int aIndex) { return iSkeleton; }

}
