/*
 * A scene-graph group that keeps an ordered list of child nodes, lets rays be picked against its
 * subtree, and copies its whole subtree on duplication. Every change to the list sets the child's
 * parent link, updates the count and passes the vector to setChildren. Public calls hold the lock
 * of the Graphics3D class. Both pick methods
 * build a temporary ray in this group's space and hand it to the world renderer. Duplication
 * copies children recursively, filling one Hashtable from each original to its clone, and
 * postClone then walks the copy with the full map.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Group extends Node {
	/**
	 * Holds children in insertion order until a removal moves the last child into the freed slot;
	 * only the first iChildCount entries are read.
	 */
	private final Vector iChildren;
	
	/**
	 * Kept equal to iChildren.size(); the loader constructor leaves it at its default of zero
	 * before adding children.
	 */
	private int iChildCount;
	
	private MemoryProxy iData;
	
	
	int getGroupHandle() {
		return iData.iHandle;
	}
	
	public Group() {
		iChildren = new Vector();
		iChildCount = 0;
		init();
	}
	
	private native void _init(int handle, int nodeHandle);
	
	/**
	 * Creates the handle that _init receives along with the node handle, then tags the object with
	 * TYPE_FLAG_GROUP, which cloneInto tests to recurse into subgroups.
	 */
	private void init() {
		iData = new MemoryProxy(4);
		_init(iData.iHandle, getNodeHandle());
		addType(TYPE_FLAG_GROUP);
	}
	
	Group(SectionInputStream aData, Loader aLoader) throws IOException {
		super(aData, aLoader);
		iChildren = new Vector();
		init();
		// Reads a length-prefixed list of object references; each child goes through addChild, so
		// it gets the same parent and cycle checks.
		int numChildren = Loader.readArrayLength(aData);
		for (int i = 0; i < numChildren; i++) {
			addChild((Node) aLoader.getObject3D(aData.readInt()));
		}
	}
	
	public void addChild(Node aChild) {
		// Scene graph access is serialized on the Graphics3D class
		synchronized (Graphics3D.class) {	
			if (aChild == null)		
				throw new NullPointerException("null child");
			if (aChild.getParent() != null)
				throw new IllegalArgumentException("node already has a parent");
			if (aChild.isOfType(TYPE_FLAG_WORLD))
				throw new IllegalArgumentException("cannot add World");
		
			// Walks from this group up to the root and fails if the child is this group or one of
			// its ancestors. Example: if A contains B, then B.addChild(A) finds A on the second
			// step.
			for (Node node = this; node != null; node = node.getParent()) {
				if (node == aChild)
					throw new IllegalArgumentException("would create cycle");
			}
		
			aChild.setParent(this);
			iChildren.addElement(aChild);
			setChildren(iChildren);
			iChildCount++;
		}
	}
	
	public void removeChild(Node aChild) {
		synchronized (Graphics3D.class) {	
			// A null or foreign node gives -1, and the call does nothing.
			int index = iChildren.indexOf(aChild);
			if (index != -1) {
				// A bone ancestor child is refused before anything changes.
				if (aChild.getNodeFlag(FLAG_BONE_ANCESTOR))
					throw new IllegalArgumentException("would break SkinnedMesh");
				aChild.setParent(null);
				// Move the last child into the freed slot
				iChildren.setElementAt(iChildren.elementAt(iChildCount - 1), index);
				// Order is not kept: removing A from [A,B,C] leaves [C,B]. Removing the last child
				// copies it onto itself and then drops it.
				iChildren.removeElementAt(iChildCount - 1);
				iChildCount--;	
				setChildren(iChildren);
			}
		}
	}
	
	public int getChildCount() {
		synchronized (Graphics3D.class) {
			return iChildCount;
		}
	}
	
	public Node getChild(int aIndex) {
		synchronized (Graphics3D.class) {
			if (aIndex < 0 || aIndex >= iChildCount)
				throw new IndexOutOfBoundsException("bad index");
			return (Node) iChildren.elementAt(aIndex);
		}
	}
	
	public boolean pick(int aScope, float aOx, float aOy, float aOz, float aDx, float aDy, float aDz, RayIntersection aRi) {
		synchronized (Graphics3D.class) {
			if (aDx == 0.0F && aDy == 0.0F && aDz == 0.0F)
				throw new IllegalArgumentException("zero ray direction");
			// A fresh ray is used on each call, and its direction is not normalized here.
			RayIntersection ray = new RayIntersection();
			ray.clear();
			ray.iOriginX = aOx;
			ray.iOriginY = aOy;
			ray.iOriginZ = aOz;
			ray.iDirectionX = aDx;
			ray.iDirectionY = aDy;
			ray.iDirectionZ = aDz;
			Graphics3D.getInstance().getWorldRenderer().pick(this, aScope, null, null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, ray);	
			if (ray.getIntersected() == null)
				return false;
			if (aRi != null)
				aRi.set(ray);
			ray.iNode = null;
			return true;
		}
	}
	
	public boolean pick(int aScope, float aX, float aY, Camera aCamera, RayIntersection aRi) {
		synchronized (Graphics3D.class) {
			if (aCamera == null)
				throw new NullPointerException("no camera");
			// The inverse projection goes into a shared static transform, which the lock keeps
			// from being changed in the meantime.
			aCamera.getProjection(Node.sTempTransform1);
			Node.sTempTransform1.invert();
		
			float pm[] = new float[16];
			Node.sTempTransform1.get(pm);
		
			// Unproject the viewport point onto the near and far planes
			float sx = aX * 2.0F - 1.0F;
			// Maps viewport coordinates in 0..1 to -1..1 with y flipped, so aX=0.25 gives sx=-0.5
			// and aY=0 gives sy=1.
			float sy = 1.0F - aY * 2.0F;
			// Applies the inverse projection to (sx,sy,0,1); subtracting or adding the z column
			// then gives the points at depth -1 (near) and +1 (far).
			float tx = pm[0] * sx + pm[1] * sy + pm[3];
			float ty = pm[4] * sx + pm[5] * sy + pm[7];
			float tz = pm[8] * sx + pm[9] * sy + pm[11];
			float tw = pm[12] * sx + pm[13] * sy + pm[15];
		
			float nw = tw - pm[14];
			// A zero w stays zero, which yields a zero point rather than a division by zero.
			if (nw != 0.0F)
				nw = 1.0F / nw;
			float cox = (tx - pm[2]) * nw;
			float coy = (ty - pm[6]) * nw;
			float coz = (tz - pm[10]) * nw;
		
			float fw = tw + pm[14];
			if (fw != 0.0F)
				fw = 1.0F / fw;
			// Direction is far point minus near point, unnormalized.
			float cdx = (tx + pm[2]) * fw - cox;
			float cdy = (ty + pm[6]) * fw - coy;
			float cdz = (tz + pm[10]) * fw - coz;
			// Fails when the camera and this group share no path in the graph.
			if (!aCamera.getTransformTo(this, Node.sTempTransform2))
				throw new IllegalStateException("unreachable camera");
		
			float mwm[] = new float[16];
			Node.sTempTransform2.get(mwm);
		
			// Transform the camera-space ray into this group's space
			RayIntersection ray = new RayIntersection();
			ray.clear();
			ray.iOriginX = mwm[0] * cox + mwm[1] * coy + mwm[2] * coz + mwm[3];
			ray.iOriginY = mwm[4] * cox + mwm[5] * coy + mwm[6] * coz + mwm[7];
			ray.iOriginZ = mwm[8] * cox + mwm[9] * coy + mwm[10] * coz + mwm[11];
			ray.iDirectionX = mwm[0] * cdx + mwm[1] * cdy + mwm[2] * cdz;
			ray.iDirectionY = mwm[4] * cdx + mwm[5] * cdy + mwm[6] * cdz;
			ray.iDirectionZ = mwm[8] * cdx + mwm[9] * cdy + mwm[10] * cdz;
		
			aCamera.getProjection(Node.sTempTransform1);
			// The camera-to-group transform is inverted, so it now maps this group's space back to
			// camera space for the renderer.
			Node.sTempTransform2.invert();
			Node.sTempTransform1.get(pm);
		
			// Depth and w of the near point and of the direction after projection, passed with sx
			// and sy to the renderer.
			float poz = pm[8] * cox + pm[9] * coy + pm[10] * coz + pm[11];
			float pow = pm[12] * cox + pm[13] * coy + pm[14] * coz + pm[15];
			float pdz = pm[8] * cdx + pm[9] * cdy + pm[10] * cdz;
			float pdw = pm[12] * cdx + pm[13] * cdy + pm[14] * cdz;
				
			Graphics3D.getInstance().getWorldRenderer().pick(this, aScope, Node.sTempTransform2, Node.sTempTransform1, sx, sy, poz, pow, pdz, pdw, ray);
			if (ray.getIntersected() == null)
				return false;
			if (aRi != null)
				aRi.set(ray);
			ray.iNode = null;
			return true;
		}
	}
	
	Object3D doDuplicate() {
		synchronized (Graphics3D.class) {	
			Object3D obj = new Group();
			cloneInto(obj);
			return obj;
		}
	}
	

	  Object3D duplicateInternal(Hashtable hash) { 
		  Object3D obj = new Group();
		  cloneInto(obj, hash);
	      return obj;
	  }
	  
	  /**
	   * Copies node state through the parent class's single-argument cloneInto. Subgroups recurse
	   * with the same map, and other children use duplicate(); each original-to-clone pair is
	   * recorded.
	   */
	  void cloneInto(Object3D aObj, Hashtable hash) {
		    super.cloneInto(aObj);
		    Group o = (Group)aObj;
		    int numChildren = iChildCount;
		    for(int i = 0; i < numChildren; i++) {
		      Object3D child = (Object3D)iChildren.elementAt(i);
		      Object childClone;
		      if(child.isOfType(TYPE_FLAG_GROUP))
		        childClone = ((Group)child).duplicateInternal(hash);
		      else
		        childClone = ((Node)child).duplicate();
		      o.addChild((Node)childClone);
		      hash.put(child, childClone);
		    }
		  }
	  
	  
	  /**
	   * Seeds the map with this group and its clone, and runs postClone only after the whole
	   * subtree is copied, so every pair is present.
	   */
	  void cloneInto(Object3D aObj) {
		    Hashtable hash = new Hashtable();
		    hash.put(this, aObj);
		    cloneInto(aObj, hash);
		    ((Group)aObj).postClone(hash);
		  }
		  
		  void postClone(Hashtable hash) {
		    super.postClone(hash);
		    int numChildren = iChildCount;
		    for(int i = 0; i < numChildren; i++)
		    {
		      Object3D child = (Object3D)iChildren.elementAt(i);
		      ((Node)child).postClone(hash);
		    }

		  }

	
}
