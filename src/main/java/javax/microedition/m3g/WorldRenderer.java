/*
 * Turns a scene graph into draw or pick work: a native pass marks the nodes to process, then
 * gatherNodes walks the marked tree, accumulating transforms and alpha. It stores collected
 * meshes, sprites and lights in parallel arrays and queues each mesh submesh or sprite in one of
 * 254 layer lists. preprocessNodes registers lights, finalizes sprite transforms and prepares mesh
 * vertex buffers, after which renderLayers draws the queues from lowest to highest layer index, or
 * pickLayers tests them against a ray. Each public entry point calls clear and, in a finally
 * block, unmarks the tree and nulls the node slots, so the arrays are reused without retaining
 * nodes.
 */
package javax.microedition.m3g;

class WorldRenderer  {
	
	private static final int INIT_STACK_SIZE = 8;
	private static final int INIT_NODE_ARRAY_SIZE = 64;
	private static final int INIT_LAYER_ENTRY_ARRAY_SIZE = 64;
	/**
	 * Layer index is 2*(appearance layer + 63), plus 1 for blended appearances, so appearance
	 * layers -63 to 63 map to indices 0 to 253.
	 */
	private static final int LAYER_COUNT = 254;

	/**
	 * iTempTransform1 receives each sprite's computed transform in preprocessNodes;
	 * iTempTransform2 holds the frustum pre-multiplied into an identity.
	 */
	private final Transform iTempTransform1;
	private final Transform iTempTransform2;
	private final Graphics3D iGraphics;

	/**
	 * Accumulated transform per tree depth for gatherNodes; slot 0 holds the root transform set by
	 * each entry point, and the array doubles when the tree is deeper than its length.
	 */
	private Transform[] iTransformStack;
	/**
	 * Written by gatherNodes from the accumulated transform of a flagged node that is not a mesh,
	 * sprite or light; render(World) passes it to setCamera.
	 */
	private final Transform iCameraToWorld;
	
	// array used to store all nodes which may currently be rendered
	// includes all visible meshes, sprites, and lights
	// entries are nulled after rendering to avoid keeping hard node references
	private int iNodeCount;
	private Node[] iNodes;
	
	/**
	 * Parallel to iNodes by index; these Transform objects are kept and reused across calls, and
	 * only the node references are cleared.
	 */
	private Transform[] iNodeTransforms;
	private float[] iNodeAlphas;		// in-world absolute alpha factors
	
	private int iMinLayer, iMaxLayer;	// range of occupied layers
	
	// layer queues are stored as singly-linked lists stored in arrays
	private int iLayerEntryCount;
	/**
	 * Head entry index of each layer's list, -1 when empty; entries are prepended, so a list is
	 * walked newest first.
	 */
	private final int[] iLayerFirst;
	private int[] iLayerEntryNext;
	private int[] iLayerEntryNode;		// node array indices
	private int[] iLayerEntrySubmesh;	// submesh indices
	/**
	 * Scratch that renderLayers refills for each layer before reading it.
	 */
	private int[] iLayerEntryOrder;		// render order
	
	/**
	 * Sized on first use to 4 + 2 per texture unit: distance, normal x/y/z, then texture
	 * coordinates, as read back in pickLayers.
	 */
	private float[] iPickValues;
	
	/**
	 * Holds the native handle passed to the mark and unmark calls.
	 */
	MemoryProxy iData;
	
	public WorldRenderer(Graphics3D aGraphics) {
		iTempTransform1 = new Transform();
		iTempTransform2 = new Transform();
		iGraphics = aGraphics;
		iTransformStack = new Transform[INIT_STACK_SIZE];
		iTransformStack[0] = new Transform();
		iCameraToWorld = new Transform();
		iNodes = new Node[INIT_NODE_ARRAY_SIZE];
		iNodeTransforms = new Transform[iNodes.length];
		iNodeAlphas = new float[iNodes.length];
		// With iMinLayer left at 0, the first clear() resets every layer head to -1; otherwise the
		// zero-filled heads would look like lists starting at entry 0.
		iMaxLayer = LAYER_COUNT - 1;
		iLayerFirst = new int[LAYER_COUNT];
		iLayerEntryNext = new int[INIT_LAYER_ENTRY_ARRAY_SIZE];
		iLayerEntryNode = new int[iLayerEntryNext.length];
		iLayerEntrySubmesh = new int[iLayerEntryNext.length];
		iLayerEntryOrder = new int[iLayerEntryNext.length];
		
		iData = new MemoryProxy(104);
	}
	
	/**
	 * Draws a whole World with its active camera and lights, clearing with the World's background.
	 * A camera with an invalid projection makes the call return without drawing, and a Background
	 * image whose format differs from the bound target is rejected before any marking.
	 */
	public void render(World aWorld) {
		if (aWorld == null) {
			throw new NullPointerException("null World");
		}
		if (!iGraphics.hasTarget()) {
			throw new IllegalStateException("no target");
		} else {
			Background bg = aWorld.getBackground();
			if (bg != null && bg.getImage() != null 
				&& bg.getImage().getFormat() != iGraphics.getBoundTargetFormat()) {
				throw new IllegalStateException("bad background image format");
			} else {
				Camera camera = aWorld.getActiveCamera();
				if (camera != null && !camera.isProjectionValid()) {
					return;
				} else {
					clear();
					try {
						// Marks with lights enabled and the camera's scope, or -1 when there is no
						// camera; the camera handle is passed to the native marking as well.
						markProcessable(aWorld, camera, true, 
							camera==null ? -1 : camera.getScope(), 
							false, false, true);
						// The camera counts as found only if its FLAG_VISITED, the flag gatherNodes
						// tests before visiting a node, is set after marking.
						boolean cameraFound = camera != null 
							&& camera._getFlag(camera.getNodeHandle(), Node.FLAG_VISITED);
						// The root starts at identity, so every stored transform is relative to
						// the World.
						iTransformStack[0].setIdentity();
						gatherNodes(aWorld, 0, 1f, false);
						// Consistency is checked before the camera test, so an inconsistent Mesh
						// throws before "no camera".
						checkConsistency(false);
						if (!cameraFound) {
							throw new IllegalStateException("no camera");
						} else {
							iGraphics.setCamera(camera, iCameraToWorld);
							iGraphics.resetLights();
							iTempTransform2.setIdentity();
							iGraphics.preMultiplyFrustum(iTempTransform2);
							preprocessNodes(iGraphics.getWorldToCamera(), 
								iGraphics.getProjection(), iTempTransform2, 
								iGraphics.getViewportWidth(), 
								iGraphics.getViewportHeight(),
								null);
							// The target is cleared only after all validation and preprocessing
							// succeeded; an exception before this point leaves it uncleared.
							iGraphics.clear(bg);
							renderLayers();
						}
					} finally {
						// Runs even when an exception is thrown, so marks never outlive the call
						// and no node references stay in iNodes.
						unmarkNodes(aWorld);
						for (int i = 0; i < iNodeCount; i++) {
							iNodes[i] = null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draws a node subtree with the camera already set on Graphics3D; there is no background
	 * clear, and a null transform places the subtree root at identity.
	 */
	public void render(Node aNode, Transform aTransform) {
		if (aNode == null) {
			throw new NullPointerException("null Node");
		}
		if (!aNode.isOfType(Object3D.TYPE_FLAG_GROUP | Object3D.TYPE_FLAG_MESH | Object3D.TYPE_FLAG_SPRITE3D)) {
			throw new IllegalArgumentException("node is not Sprite, Mesh or Group");
		} else if (!iGraphics.hasTarget()) {
			throw new IllegalStateException("no target");
		} else {
			Camera camera = iGraphics.getCamera();
			if (camera == null) {
				throw new IllegalStateException("no camera");
			} else if (!camera.isProjectionValid()) {
				return;
			} else {
				clear();
				try {
					markProcessable(aNode, null, false, camera.getScope(), false, false, true);
					if (aTransform == null) {
						iTransformStack[0].setIdentity();
					} else {
						iTransformStack[0].set(aTransform);
					}
					gatherNodes(aNode, 0, 1f, false);
					checkConsistency(false);
					iTempTransform2.setIdentity();
					iGraphics.preMultiplyFrustum(iTempTransform2);
					preprocessNodes(iGraphics.getWorldToCamera(), 
						iGraphics.getProjection(), iTempTransform2, 
						iGraphics.getViewportWidth(), 
						iGraphics.getViewportHeight(),
						null);
					renderLayers();
				} finally {
					unmarkNodes(aNode);
					for (int i = 0; i < iNodeCount; i++) {
						iNodes[i] = null;
					}
				}
			}
		}
	}
	
	/**
	 * Finds a ray hit among the meshes and sprites under aNode in aScope and writes it into aRi.
	 * aSx and aSy give the ray's screen position, and the z/w pairs give its origin and direction,
	 * which pickLayers uses to compute sprite distances.
	 */
	public void pick(Node aNode, int aScope, Transform aWorldToCamera, 
		Transform aProjection, float aSx, float aSy, 
		float aPOz, float aPOw, float aPDz, float aPDw,
		RayIntersection aRi) {
		clear();
		boolean haveTransforms = aWorldToCamera != null && aProjection != null;
		try {
			// Sprites are pickable only when both camera transforms are given, since
			// preprocessNodes builds their transforms from them.
			boolean pickSprites = haveTransforms;
			markProcessable(aNode, null, false, aScope, true, pickSprites, true);
			iTransformStack[0].setIdentity();
			gatherNodes(aNode, 0, 1f, true);
			checkConsistency(true);
			preprocessNodes(aWorldToCamera, aProjection, null, 1, 1, aRi);
			pickLayers(aSx, aSy, aPOz, aPOw, aPDz, aPDw, aRi);
		} finally {
			unmarkNodes(aNode);
			for (int i = 0; i < iNodeCount; i++) {
				iNodes[i] = null;
			}
		}
	}
	
	/**
	 * Resets only the layers used last time, then inverts the range (min 253, max 0) so it stays
	 * empty until addLayerEntry widens it; with no entries, renderLayers and pickLayers loop zero
	 * times.
	 */
	private void clear() {
		for (int i = iMinLayer; i <= iMaxLayer; i++) {
			iLayerFirst[i] = -1;
		}
		iNodeCount = 0;
		iLayerEntryCount = 0;
		iMinLayer = LAYER_COUNT-1;
		iMaxLayer = 0;
	}
	
	/**
	 * A null camera is passed to native marking as handle 0.
	 */
	private void markProcessable(Node aNode, Camera aCamera, boolean aLights, 
		int aScope, boolean aPick, boolean aPickSprites, boolean aParentEnabled) {
		_markProcessable(iData.iHandle, aNode.getNodeHandle(), 
			aCamera != null ? aCamera.getCameraHandle() : 0, 
			aLights, aScope, aPick, aPickSprites, aParentEnabled);
	}

	private native void _markProcessable(int aHandle, int aNodeHandle, int aCameraHandle, 
		boolean aLights, int aScope, boolean aPick, boolean aPickSprites, boolean aParentEnabled);
	
	/**
	 * Depth-first walk over nodes carrying FLAG_VISITED; an unflagged node is skipped with its
	 * subtree.
	 * Each node's transform is its composite transform pre-multiplied by the parent's accumulated
	 * one, and its alpha is the product along the path, e.g. parent 0.5 times own factor 0.5 gives
	 * 0.25.
	 */
	private void gatherNodes(Node aNode, int aDepth, float aParentAlpha, boolean aPick) {
		if (!aNode._getFlag(aNode.iData.iHandle, Node.FLAG_VISITED)) return;
		// Doubles the stack; new slots stay null until created on first use below.
		if (aDepth >= iTransformStack.length) {
			Transform[] oldStack = iTransformStack;
			iTransformStack = new Transform[iTransformStack.length << 1];
			System.arraycopy(oldStack, 0, iTransformStack, 0, oldStack.length);
		}
		if (iTransformStack[aDepth] == null) {
			iTransformStack[aDepth] = new Transform();
		}
		// Depth 0 keeps the caller's transform, so the root's own composite transform is not
		// applied.
		if (aDepth != 0) {
			aNode.getCompositeTransform(iTransformStack[aDepth]);
			iTransformStack[aDepth].preMultiply(iTransformStack[aDepth-1]);
		}
		float thisAlpha = aParentAlpha * aNode.getAlphaFactor();
		// Only nodes with FLAG_PROCESSABLE are collected; their children are visited either way.
		if (aNode._getFlag(aNode.iData.iHandle, Node.FLAG_PROCESSABLE)) {
			boolean add = false;
			if (aNode.isOfType(Object3D.TYPE_FLAG_MESH)) {
				Mesh mesh = (Mesh)aNode;
				int numSubmeshes = mesh.getSubmeshCount();
				for (int i = 0; i < numSubmeshes; i++) {
					Appearance app = mesh.getAppearance(i);
					if (app != null) {
						add = true;
						// iNodeCount is the slot this node takes below, so entries point at it
						// before it is stored; a mesh with no non-null appearance adds neither
						// entry nor slot.
						addLayerEntry(iNodeCount, i, aPick ? null : app);
					}
				}
			} else if (aNode.isOfType(Object3D.TYPE_FLAG_SPRITE3D)) {
				Appearance app = ((Sprite3D)aNode).getAppearance();
				if (app != null) {
					add = true;
					addLayerEntry(iNodeCount, 0, aPick ? null : app);
				}
			}
			else if (aNode.isOfType(Object3D.TYPE_FLAG_LIGHT)) {
				add = true;
			}
			else {
				iCameraToWorld.set(iTransformStack[aDepth]);
			}
			if (add) {
				// All three parallel arrays double together so their indices stay aligned.
				if (iNodeCount >= iNodes.length) {
					Node[] newNodes = new Node[iNodes.length << 1];
					Transform[] newTransforms = new Transform[newNodes.length];
					float[] newAlphas = new float[newNodes.length];
					System.arraycopy(iNodes, 0, newNodes, 0, iNodes.length);
					System.arraycopy(iNodeTransforms, 0, newTransforms, 0, iNodes.length);
					System.arraycopy(iNodeAlphas, 0, newAlphas, 0, iNodes.length);
					iNodes = newNodes;
					iNodeTransforms = newTransforms;
					iNodeAlphas = newAlphas;
				}
				// Transform objects survive between calls and are created only for slots never
				// used before.
				if (iNodeTransforms[iNodeCount] == null) {
					iNodeTransforms[iNodeCount] = new Transform();
				}
				iNodes[iNodeCount] = aNode;
				iNodeTransforms[iNodeCount].set(iTransformStack[aDepth]);
				iNodeAlphas[iNodeCount] = thisAlpha;
				iNodeCount++;
			}
		}
		// Bone transforms of skinned meshes bound to this node are set from its accumulated
		// transform, even when this node itself is not collected.
		int numSkinnedMeshes = aNode.getSkinnedMeshCount();
		for (int i = 0; i < numSkinnedMeshes; i++) {
			SkinnedMesh skinnedMesh = aNode.getSkinnedMesh(i);
			if (skinnedMesh._getFlag(skinnedMesh.getNodeHandle(), Node.FLAG_PROCESSABLE)) {
				skinnedMesh.setBoneTransform(aNode.getBoneIndex(i), iTransformStack[aDepth]);
			}
		}
		int numChildren = aNode.getChildCount();
		for (int i = 0; i < numChildren; i++) {
			gatherNodes(aNode.getChild(i), aDepth+1, thisAlpha, aPick);
		}
	}
	
	private void unmarkNodes(Node aNode) {
		_unmarkNodes(iData.iHandle, aNode.getNodeHandle());
	}
	
	private native void _unmarkNodes(int aHandle, int aNodeHandle);
	
	/**
	 * Prepends an entry to a layer list and widens the occupied range. Example: appearance layer 0
	 * gives index 126 when opaque and 127 when blending is not REPLACE, so within one appearance
	 * layer opaque entries come before blended ones. A null appearance, as passed when picking,
	 * always lands in 254-127-1 = 126.
	 */
	private void addLayerEntry(int aNode, int aSubmesh, Appearance aAppearance) {
		// Arrays double when full; existing entries keep their indices, so list links stay valid.
		if (iLayerEntryCount >= iLayerEntryNext.length) {
			int[] newNext = new int[iLayerEntryNext.length << 1];
			int[] newNode = new int[newNext.length];
			int[] newSubmesh = new int[newNext.length];
			int[] newOrder = new int[newNext.length];
			System.arraycopy(iLayerEntryNext, 0, newNext, 0, iLayerEntryCount);
			System.arraycopy(iLayerEntryNode, 0, newNode, 0, iLayerEntryCount);
			System.arraycopy(iLayerEntrySubmesh, 0, newSubmesh, 0, iLayerEntryCount);
			iLayerEntryNext = newNext;
			iLayerEntryNode = newNode;
			iLayerEntrySubmesh = newSubmesh;
			iLayerEntryOrder = newOrder;
		}
		int layer;
		if (aAppearance == null) {
			layer = LAYER_COUNT - LAYER_COUNT/2 - 1;
		} else if (aAppearance.getCompositingMode() != null 
			&& aAppearance.getCompositingMode().getBlending() != CompositingMode.REPLACE) {
		    layer = ((aAppearance.getLayer() + 63) << 1) + 1;
		} else {
			layer = (aAppearance.getLayer() + 63) << 1;
		}
		iMinLayer = layer < iMinLayer ? layer : iMinLayer;
		iMaxLayer = layer > iMaxLayer ? layer : iMaxLayer;
		iLayerEntryNext[iLayerEntryCount] = iLayerFirst[layer];
		iLayerEntryNode[iLayerEntryCount] = aNode;
		iLayerEntrySubmesh[iLayerEntryCount] = aSubmesh;
		iLayerFirst[layer] = iLayerEntryCount;
		iLayerEntryCount++;
	}
	
	/**
	 * Only meshes are checked, with aPick passed through to isConsistent.
	 */
	private void checkConsistency(boolean aPick) {
		for (int i = 0; i < iNodeCount; i++) {
			if (iNodes[i].isOfType(Object3D.TYPE_FLAG_MESH)) {
				if (!((Mesh)iNodes[i]).isConsistent(aPick)) {
					throw new IllegalStateException("inconsistent Mesh");
				}
			}
		}
	}
	
	/**
	 * Turns gathered world transforms into what rendering or picking needs: lights go to
	 * Graphics3D with their world transform, a sprite's slot is overwritten with the result of
	 * calculateTransform, and meshes get their vertex buffers computed. A skinned mesh's slot is
	 * reset to identity.
	 */
	private void preprocessNodes(Transform aWorldToCamera, Transform aProjection, 
		Transform aFrustum, int aViewportWidth, int aViewportHeight, RayIntersection aRi) {
		for (int i = 0; i < iNodeCount; i++) {
			if (iNodes[i].isOfType(Object3D.TYPE_FLAG_LIGHT)) {
				iGraphics.addLight((Light)iNodes[i], iNodeTransforms[i]);
			} else if (iNodes[i].isOfType(Object3D.TYPE_FLAG_SPRITE3D)) {
				((Sprite3D)iNodes[i]).calculateTransform(iNodeTransforms[i], 
					aWorldToCamera, aProjection, aViewportWidth, aViewportHeight,
					iTempTransform1);
				iNodeTransforms[i].set(iTempTransform1);
			} else {
				Mesh mesh = (Mesh)iNodes[i];
				mesh.computeVertexBuffer();
				if (iNodes[i].isOfType(Object3D.TYPE_FLAG_SKINNEDMESH)) {
					iNodeTransforms[i].setIdentity();
				}	
			}
		}
	}
	
	/**
	 * For each layer from lowest to highest index, first copies the entries whose node slot is set
	 * into iLayerEntryOrder, then draws them: meshes per submesh with the node's alpha and scope,
	 * anything else as a sprite.
	 */
	private void renderLayers() {
		for (int layer = iMinLayer; layer <= iMaxLayer; layer++) {
			int numEntries = 0;
			for (int entry = iLayerFirst[layer]; entry != -1; entry = iLayerEntryNext[entry]) {
				if (iNodes[iLayerEntryNode[entry]] != null) {
					iLayerEntryOrder[numEntries++] = entry;
				}
			}
			for (int i = 0; i < numEntries; i++) {
				int entry = iLayerEntryOrder[i];
				int nodeIndex = iLayerEntryNode[entry];
				int submeshIndex = iLayerEntrySubmesh[entry];
				Node node = iNodes[nodeIndex];
				if (node.isOfType(Object3D.TYPE_FLAG_MESH)) {
					Mesh mesh = (Mesh)node;
					iGraphics.render(mesh.getRenderableVertexBuffer(), 
						mesh.getIndexBuffer(submeshIndex),
						mesh.getAppearance(submeshIndex), iNodeTransforms[nodeIndex],
						mesh.getScope(), iNodeAlphas[nodeIndex], false, false);
				} else { // sprite
					((Sprite3D)node).render(iGraphics, iNodeTransforms[nodeIndex]);
				}
			}
		}
	}
	
	private static native void _calculateMeshPick(int aContextHandle, 
		int aVertexHandle, int aIndexHandle, float[] aRayOriginDirection, 
		int aTransformHandle, int aAppearanceHandle, int aID);
	
	/**
	 * Passes the six-float ray from aRi and the mesh handles to native code, tagged with the layer
	 * entry index aID so pickLayers can map a hit back to node and submesh.
	 */
	private void calculateMeshPick(int aID, 
		VertexBuffer aVertices, IndexBuffer aTriangles, Appearance aAppearance, 
		Transform aTransform, RayIntersection aRi) {
		
		float[] rayOriginDirection = new float[6];
		aRi.getRay(rayOriginDirection);
		CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
		_calculateMeshPick(wrapper.getContextHandle(), aVertices.getVertexBufferHandle(), 
			aTriangles.getIndexBufferHandle(), 
			rayOriginDirection, aTransform.getTransformHandle(), 
			aAppearance.getAppearanceHandle(), aID);
	}
	
	/**
	 * Tests every layer entry against the ray. Mesh submeshes and alpha-tested sprites are queued
	 * to native code, while sprites without an alpha test are resolved here; aRi keeps a hit only
	 * when setDistance accepts its distance.
	 */
	private void pickLayers(float aSx, float aSy, float aPOz, float aPOw, float aPDz, float aPDw,
		RayIntersection aRi) {
		
		CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
		
		boolean usesNative = false;
		for (int layer = iMinLayer; layer <= iMaxLayer; layer++) {
			for (int entry = iLayerFirst[layer]; entry != -1; entry = iLayerEntryNext[entry]) {
				int nodeIndex = iLayerEntryNode[entry];
				int submeshIndex = iLayerEntrySubmesh[entry];
				Node node = iNodes[nodeIndex];
				if (node != null && node.isOfType(Object3D.TYPE_FLAG_MESH)) {
					Mesh mesh = (Mesh)node;
					calculateMeshPick(entry,
						mesh.getRenderableVertexBuffer(), mesh.getIndexBuffer(submeshIndex),
						mesh.getAppearance(submeshIndex), iNodeTransforms[nodeIndex], aRi);
					usesNative = true;
				} else if (node != null && node.isOfType(Object3D.TYPE_FLAG_SPRITE3D)) {
					Sprite3D sprite = (Sprite3D)node;
					int cropX = sprite.getImageCropX();
					int cropY = sprite.getImageCropY();
					int cropW = sprite.getImageCropWidth();
					int cropH = sprite.getImageCropHeight();
					if (cropW <= 0 || cropH <= 0) {
						continue; // invisible sprite
					}
					// Solves for the texel position (tx, ty), with z fixed at 0, whose projected
					// x/w and y/w equal (aSx, aSy). Matrix rows 0, 1 and 3 give two linear
					// equations, solved by Cramer's rule; a zero determinant has no unique
					// solution, so the sprite is skipped.
					float[] mtx = iNodeTransforms[nodeIndex].getArray();
					float ax = mtx[0] - aSx*mtx[12];
					float ay = mtx[4] - aSy*mtx[12];
					float bx = mtx[1] - aSx*mtx[13];
					float by = mtx[5] - aSy*mtx[13];
					float cx = aSx*mtx[15] - mtx[3];
					float cy = aSy*mtx[15] - mtx[7];
					float det = ax*by - ay*bx;
					if (det != 0) {
						det = 1.f / det;
						float tx = (cx*by - cy*bx) * det;
						float ty = (ax*cy - ay*cx) * det;
						// The point must lie inside the crop rectangle, with left and top edges
						// inclusive and right and bottom edges exclusive.
						if (!(tx < cropX) && !(ty < cropY)
							&& !(tx >= (cropX+cropW)) && !(ty >= (cropY+cropH))) {
							// sz and sw are the hit point's z and w; dist is where the ray's (aPOz
							// + dist*aPDz)/(aPOw + dist*aPDw) equals sz/sw, and non-positive
							// distances are rejected.
							float sw = mtx[12]*tx + mtx[13]*ty + mtx[15];
							float sz = mtx[8]*tx + mtx[9]*ty + mtx[11];
							float denom = sz*aPDw - sw*aPDz;
							if (denom != 0) {
								float dist = (sw*aPOz - sz*aPOw) / denom;
								if (!(dist <= 0f)) {
									Image2D image = sprite.getImage();
									float texS = tx / image.getWidth();
									float texT = ty / image.getHeight();
									Appearance app = sprite.getAppearance();
									CompositingMode cmode = app.getCompositingMode();
									// Without an alpha threshold the hit is final here, with
									// normal (0,0,1) and texture coordinates tx/width, ty/height.
									if (cmode == null || cmode.getAlphaThreshold() == 0f) {
										if (aRi.setDistance(dist)) {
											aRi.iNode = sprite;
											aRi.iSubmesh = 0;
											aRi.iNormalX = 0f;
											aRi.iNormalY = 0f;
											aRi.iNormalZ = 1f;
											aRi.iTexCoords[0] = texS;
											aRi.iTexCoords[1] = texT;
										}
									} else {
										// Images are split into tiles of the maximum texture
										// dimension; e.g. with 256 and tx 300, tile 1 is used at
										// local 44, divided by that tile's width.
										int gridX = (int)tx/Graphics3D.getInstance().getMaxTextureDimension();
										int gridY = (int)ty/Graphics3D.getInstance().getMaxTextureDimension();
										TextureProxy textureProxy = image.getTextureProxy(gridX, gridY);
										wrapper.calculateSpritePick(entry, textureProxy, 
											(tx - gridX*Graphics3D.getInstance().getMaxTextureDimension()) / image.getSubWidth(gridX),
											(ty - gridY*Graphics3D.getInstance().getMaxTextureDimension()) / image.getSubHeight(gridY),
											cmode.getAlphaThreshold(), dist, texS, texT);
										usesNative = true;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// The native result fills iPickValues with distance, normal and texture coordinates; the
		// returned entry index, as passed when queuing, maps back to node and submesh.
		if (usesNative) {
			if (iPickValues == null) {
				iPickValues = new float[4+Graphics3D.getInstance().getNumTextureUnits()*2];
			}
			int entry = wrapper.getPickIntersection(iPickValues);
			if (entry != -1 && aRi.setDistance(iPickValues[0])) {
				aRi.iNode = iNodes[iLayerEntryNode[entry]];
				aRi.iSubmesh = iLayerEntrySubmesh[entry];
				aRi.iNormalX = iPickValues[1];
				aRi.iNormalY = iPickValues[2];
				aRi.iNormalZ = iPickValues[3];
				System.arraycopy(iPickValues, 4, 
					aRi.iTexCoords, 0, aRi.iTexCoords.length);
			}
		}
	}
}
