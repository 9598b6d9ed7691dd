/*
 * Holds the state common to every scene object: a user ID, a user object, Java-side flags and type
 * bits, and an ordered list of animation tracks copied into a native handle array. Public methods
 * lock on the Graphics3D class object. Track changes go through updateTrackData, which rewrites
 * the native array from the Vector so both keep the same order. getReferences and writeReference
 * report linked objects, either counting them with a null array or filling one, and find walks
 * those links depth first. cloneInto copies fields into an existing instance, while duplicate
 * delegates to doDuplicate.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the base class for all 3D objects.
 *
 */
public abstract class Object3D
{

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    /** 
     * Largest constant among object flags.
     * This is also used as base for object subtype flags.
     */
    static final int FLAG_OBJECT3D_MAX = 1;

    /**
     * This flag identifies whether the object is an instance of
     * the {@link Node} class.
     *
     */
    static final int TYPE_FLAG_NODE = 1;

    /**
     * This flag identifies whether the object is an instance of
     * the {@link Group} class.
     * 
     */
    static final int TYPE_FLAG_GROUP = 2;
    
    /**
     * This flag identifies whether the object is an instance of
     * the {@link Mesh}, {@link MorphingMesh} or {@link SkinnedMesh} class.
     * 
     */ 
    static final int TYPE_FLAG_MESH = 4;

    /**
     * This flag identifies whether the object is an instance of
     * the {@link Sprite3D} class.
     * 
     */ 
    static final int TYPE_FLAG_SPRITE3D = 8;
    
    /**
     * This flag identifies whether the object is an instance of
     * the {@link Camera} class.
     * 
     */ 
    static final int TYPE_FLAG_CAMERA = 16;
    
    /**
     * This flag identifies whether the object is an instance of
     * the {@link Light} class.
     * 
     */ 
    static final int TYPE_FLAG_LIGHT = 32;
    
    /**
     * This flag identifies whether the object is an instance of
     * the {@link SkinnedMesh} class.
     * 
     */
    static final int TYPE_FLAG_SKINNEDMESH = 64;
    
    /**
     * This flag identifies whether the object is an instance of
     * the {@link World} class.
     * 
     */
    static final int TYPE_FLAG_WORLD = 128;
    
    /**
     * Max bit flag used for object subtypes.
     */
    static final int TYPE_FLAG_MAX = 256;

    ///////////////////////////////////////////////////////////////////////////
    // Static members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Animation storage shared by all track types.
     */
    private static int sAnimationValueSize = 0;
    private static float[] sAnimationValue = null;
    private static float[] sAnimationAccumulator = null;

    ///////////////////////////////////////////////////////////////////////////
    // Instance Members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * User object set for this object
     */
    private Object iUserObject;

    /**
     * Object flags
     */
    int iFlags;

    /**
     * User ID for this particular object
     */
    private int iUserID;

    /**
     * Set of animation tracks animating this object
     */
    private final Vector iAnimationTracks;

    /**
     * Object type (see TYPE_FLAG_X from above)
     */
    private int iType;

    /**
     * Native memory data of this instance
     */
    private MemoryProxy iData;
    /**
     * Native array of track handles. It is null until the first addAnimationTrack, each add
     * replaces it with a buffer sized for the new count, and removals keep the larger buffer.
     */
    private MemoryProxy iTrackData;

    /**
     * Handle of the native block made in init; subclass setup code such as Node.init passes it to
     * its own native initialisation.
     */
    int getObject3DHandle() {
      return iData.iHandle;
    }

    private void init() {
      iTrackData = null;
      // The native object is created before any field is read from a stream, so tracks added
      // during loading already have a native owner.
      iData = new MemoryProxy(20);
      _init(iData.iHandle);
    }

    private native void _init(int aHandle);
    
    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates an object with no animation tracks.
     */
    Object3D()
    {
        // Starts with an empty track list; the native track array stays unset until a track is
        // added.
        iAnimationTracks = new Vector();
        init();
    }
    
    /**
     * Initialize Object3D from loaded data, resolving ObjectReferences
     */
    Object3D(SectionInputStream aData, Loader aLoader) throws IOException
    {
        // Fields are read in stream order: user ID, then track references, then user parameters.
        init();
        iUserID = aData.readInt(); //(1)
        //(2) Animation tracks
        int count = Loader.readArrayLength(aData);
        iAnimationTracks = new Vector(count);
        for (int i=0; i<count; i++)
        {
            // Each referenced track goes through addAnimationTrack, so loaded data meets the same
            // target and component checks as an application call, and a bad track raises an
            // unchecked exception rather than IOException.
            Object3D o = aLoader.getObject3D(aData.readInt());
            addAnimationTrack((AnimationTrack)o);
        }
        //(3) User parameters
        count = Loader.readArrayLength(aData);

        // With no parameters the user object stays null; otherwise it becomes a Hashtable from
        // Integer IDs to raw byte arrays.
        if (count>0) 
            iUserObject = new Hashtable(count);
        
        for (int i=0; i<count; i++)
        {
            Integer id = new Integer(aData.readInt());
            // A repeated parameter ID fails the whole load instead of overwriting the earlier
            // value.
            if (((Hashtable)iUserObject).containsKey(id))
                throw new IOException("duplicate user parameter ID");
            int length = Loader.readArrayLength(aData);
            byte[] buffer = new byte[length];
            // readFully reads exactly length bytes; a zero length stores an empty array.
            aData.readFully(buffer, 0, length);
            ((Hashtable)iUserObject).put(id, buffer);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Instance Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sets user id for this particular instance. This is used
     * for easily identifying objects.
     * @param aUserID User id identifier number
     * @see #getUserID
     */
    public void setUserID(int aUserID)
    {
        // The lock is the same Graphics3D class object that Node uses, so calls on any Object3D
        // share one monitor.
        synchronized (Graphics3D.class)
        {
            iUserID = aUserID;
        }
    }

    /**
     * Gets user id.
     * @return User id identifier
     * @see #setUserID
     */
    public int getUserID()
    {
        synchronized (Graphics3D.class)
        {
            return iUserID;
        }
    }

    /**
     * Sets user object.
     * @param aObject User object
     * @see #getUserObject
     */
    public void setUserObject(Object aObject)
    {
        synchronized (Graphics3D.class)
        {
            iUserObject = aObject;
        }
    }

    /**
     * Gets user object.
     * @return User object
     * @see #setUserObject
     */
    public Object getUserObject()
    {
        synchronized (Graphics3D.class)
        {
            return iUserObject;
        }
    }

    /**
     * Finds this or some other object by using
     * its user ID identifier.
     * @param aUserID Identifier number to look for
     * @return {@link Object3D} found with the User ID, or null if not found
     * @see #setUserID
     * @see #getUserID
     */
    public Object3D find(int aUserID)
    {
        synchronized (Graphics3D.class)
        {
            // Checks this object first, then searches each referenced object in getReferences
            // order and stops at the first match, giving the first hit of a depth-first walk. For
            // example, if a track and a child of a node both carry the ID, the track is returned
            // because tracks are listed first.
            if (iUserID == aUserID)
                return this;
            Object3D result = null;
            // The first call with a null array only counts references, so the second call can fill
            // an array of exactly that size.
            int numReferences = getReferences(null);
            if (numReferences>0)
            {
                Object3D[] objArray = new Object3D[numReferences];
                getReferences(objArray);
                for (int i=0; i<numReferences && result==null; i++)
                    result = objArray[i].find(aUserID);
            }
            return result;
        }
    }

    private native void _setAnimationTrackArray(int aHandle, int aAnimationTracksArrayHandle, int aAnimationTrackCount);
    private native void _setAnimationTrack(int aHandle, int aIndex, int aAnimationTrackHandle);
    
    /**
     * Add new animation track to this object.
     * A track targeting a property that already has tracks is inserted
     * before the last of those tracks.
     *
     * @param aAnimationTrack New animation track referenced by this object
     * @see #removeAnimationTrack
     * @see #getAnimationTrack
     * @see #getAnimationTrackCount
     */
     public void addAnimationTrack(AnimationTrack aAnimationTrack)  {
        synchronized (Graphics3D.class)
        {
            int index = -1, i, numComps, numTracks;
            AnimationTrack track;

            // The null check and the target check run before the list is scanned, so a rejected
            // track leaves both the list and the native array unchanged.
            if (aAnimationTrack == null)
                throw new NullPointerException("null AnimationTrack");

            if (!hasAnimationTarget(aAnimationTrack.getTargetProperty()))
                throw new IllegalArgumentException("incompatible property (" +
                    aAnimationTrack.getTargetProperty() + ")");
            // can't have tracks with conflicting targets
            numComps = aAnimationTrack.getKeyframeSequence().getNumKeyframeComponents();
            numTracks = iAnimationTracks.size();
            // Scans every track: the same instance added twice is rejected, and a track for the
            // same property must have the same number of keyframe components; index ends at the
            // last matching track.
            for (i=0; i<numTracks; i++) 
            {
                track = (AnimationTrack)iAnimationTracks.elementAt(i);

                if (track == aAnimationTrack)
                    throw new IllegalArgumentException("AnimationTrack already added");
                // if both target the same property but differ in number of
                // components, throw an exception
                if (track.getTargetProperty()==aAnimationTrack.getTargetProperty()) 
                {
                    // Example: with tracks [A alpha, B alpha, C color], adding D for alpha ends
                    // the scan with index 1, and insertion at 1 gives [A, D, B, C]; with no match
                    // the track is appended.
                    index = i;  // last track targeting the same property
                    if (track.getKeyframeSequence().getNumKeyframeComponents()!=numComps)
                        throw new IllegalArgumentException("property conflict");
                }
            }

            // allocate new track buffer
            iTrackData = new MemoryProxy((numTracks + 1) * 4); // 32bit values

            // insert before the last track of the same property, else append
            iAnimationTracks.insertElementAt(aAnimationTrack, (index==-1? numTracks: index) );
            // The buffer was just reallocated for numTracks + 1 entries, so rewriting every slot
            // after the insertion fits exactly. After this, the shared sAnimationValueSize grows
            // to the largest component count of any track added to any object, and it never
            // shrinks.
            updateTrackData();

            // update global value size
            if (numComps>sAnimationValueSize) 
                sAnimationValueSize = numComps;
        }
    }
    
    private void updateTrackData() {
      // Skips native work when no track was ever added; otherwise the whole native array is
      // rewritten from the Vector, so the native order matches the Java order.
      if(iTrackData != null) {
          int numTracks = iAnimationTracks.size(); 
          _setAnimationTrackArray(iData.iHandle, iTrackData.iHandle, numTracks);
          for(int i = 0; i < numTracks; ++i) {
            AnimationTrack at = (AnimationTrack)iAnimationTracks.elementAt(i); 
            _setAnimationTrack(iData.iHandle, i, at.getAnimationTrackHandle());
          }
      }
    }

    /**
     * Returns a indexed animation track.
     * Animation track should be in the range of
     * [0,  getAnimationTrackCount())
     *
     * @param aIndex Index to animation tracks
     * @return AnimationTrack object found by the index
     * @see #addAnimationTrack
     * @see #removeAnimationTrack
     * @see #getAnimationTrackCount
     */
     public AnimationTrack getAnimationTrack(int aIndex) {        
        synchronized (Graphics3D.class)
        {
            // Valid indices are 0 to getAnimationTrackCount() - 1.
            if (!(aIndex>=0 && aIndex<iAnimationTracks.size()))
                throw new IndexOutOfBoundsException("bad index");
            return (AnimationTrack)iAnimationTracks.elementAt(aIndex);
        }
    }

    /**
     * Removes an animation track.
     * This removes an animation track by using an animation track
     * reference.
     *
     * @param aAnimationTrack AnimationTrack to remove
     * @see #addAnimationTrack
     * @see #getAnimationTrack
     * @see #getAnimationTrackCount
     */
     public void removeAnimationTrack(AnimationTrack aAnimationTrack) 
     {
        synchronized (Graphics3D.class)
        {
            if (aAnimationTrack == null)
                throw new NullPointerException("null AnimationTrack");
            // Removing a track that is not in the list changes nothing in Java, but the native
            // array is still rewritten; the existing buffer is large enough because the list never
            // grows here.
            iAnimationTracks.removeElement(aAnimationTrack);
            updateTrackData();
        }
    }

    /**
     * Gets the number of animation tracks this object has.
     *
     * @return Number of animation tracks
     * @see #addAnimationTrack
     * @see #removeAnimationTrack
     * @see #getAnimationTrack
     */
    public int getAnimationTrackCount() {
        synchronized (Graphics3D.class)
        {
            return iAnimationTracks.size();
        }
    }

    /** @see Object3D#animate
     */
    private native int _animate(int aHandle, int aWorldTime, int aAnimateTempData, int aContext);

    /**
     * Animates this object.
     * This causes all animation tracks referenced by
     * this object to update their targets using the given time value.
     * Tracks for which the target does not exist, are ignored.
     *<p>
     * All animation tracks belonging to a single
     * object are concurrent. This means that one animation track
     * cannot animate from the point of view of another track.
     * Values are changed to the animated targets only after all tracks
     * have evaluated the future values.
     * 
     * @param aTime Animation time. - Normally this is defined by an
     * animation controller instance.
     * @return Next possible time for an update
     * @see AnimationController
     * @see AnimationTrack#getTargetProperty
     */
     public final int animate(int aTime) {
         synchronized (Graphics3D.class)
         {
             // Native code receives the shared temporary data and context from Graphics3D;
             // raiseException follows inside the lock, before the next-update time is returned.
             int ret = _animate(iData.iHandle, aTime, Graphics3D.getTempData(), Graphics3D.sContext.iHandle);
             Graphics3D.raiseException();
             return ret;
         }
    }

    /**
     * Duplicates this {@link Object3D} instance.
     *
     * @return duplicate instance
     */
    Object3D doDuplicate() {
        // Base objects return null, so duplicate returns null unless a subclass overrides this.
        return null;
    }

    /**
     * Duplicates this {@link Object3D} instance.
     * @return duplicate instance
     */
    public final Object3D duplicate() {
        synchronized (Graphics3D.class)
        {
            return doDuplicate();
        }
    }

    private native void _cloneInto(int aHandle, int aOtherHandle);

    /**
     * Clones/duplicates this object into another <code>Object3D</code>
     * object.
     *
     * @param aObj another instance
     */
    void cloneInto(Object3D aObj) {
        // The user object and the track objects are shared with the copy, not copied. The copy's
        // own track list is cleared first, so it ends with exactly this object's tracks in the
        // same order.
        aObj.iUserObject = iUserObject;
        aObj.iFlags = iFlags;
        aObj.iUserID = iUserID;

        // clone animation tracks
        Vector tracks = iAnimationTracks;
        aObj.iAnimationTracks.setSize(0);
        int numTracks = tracks.size();
        for (int i=0; i<numTracks; i++)
            aObj.iAnimationTracks.addElement(tracks.elementAt(i));

        // Native state is copied last, after the Java fields. The copy then gets a track buffer
        // of its own, so a later change to either object's tracks leaves the other's alone.
        _cloneInto(iData.iHandle, aObj.iData.iHandle);
        if (numTracks > 0) {
            aObj.iTrackData = new MemoryProxy(numTracks * 4);
            aObj.updateTrackData();
        }
    }
    
    /**
     * Gets references to objects that this object is linked to.
     *
     * @param aReferences Array for referenced Object3D elements.
     * If the parameter is null, only return count of the references.
     * @return Number of references to other Object3D objects
     */
     public int getReferences(Object3D[] aReferences) {
        synchronized (Graphics3D.class)
        {
            // Only animation tracks are counted here; Node.getReferences calls this first and then
            // appends its children.
            int index = 0, i, numTracks;
            // animation tracks referenced by this object
            numTracks = iAnimationTracks.size();
            for (i=0; i<numTracks; i++)
                index = writeReference(aReferences, index, (Object3D)iAnimationTracks.elementAt(i));
            return index;
        }
    }

    /**
     * Returns next index after writing reference.
     * If parameter is null, returns only size of the array.
     */
    static final int writeReference
        (Object3D[] aReferences, int aIndex, Object3D aObject)
    {
        // A null object is skipped without using a slot, so the counting and filling passes return
        // the same count.
        if (aObject==null)
        {
            return aIndex;
        }
        if (aReferences!=null)
        {
            // Example: with an array of length 2, a third reference at index 2 throws instead of
            // writing past the end.
            if (aIndex>=aReferences.length)
                throw new IllegalArgumentException("too small array");
            aReferences[aIndex] = aObject;
        }
        return aIndex + 1;
    }

    /**
     * Sets object flags.
     *
     * @param aFlag Flag to set/reset
     * @param aSet If true sets the flag, else resets
     */
    final void setFlag(int aFlag, boolean aSet)
    {
        // Works only on the Java-side iFlags, and several bits may be passed at once.
        if (aSet)
            iFlags |= aFlag;
        else
            iFlags &= ~aFlag;
    }

    /**
     * Returns object flag.
     *
     * @param aFlag Flag to return
     * @return True if flag is true, false otherwise
     */
    final boolean getFlag(int aFlag)
    {
        // When several bits are passed, the result is true if at least one of them is set.
        return (iFlags & aFlag) != 0;
    }

    /**
     * Checks whether a particular target of animation exists in this
     * object.
     *
     * @param aTarget Target id of a property
     * @return True if property exists in this object
     */
    boolean hasAnimationTarget(int aTarget)
    {
        // No targets by default, so addAnimationTrack rejects every track unless a subclass widens
        // this, as Node does.
        return false;
    }
    
    final boolean isOfType(int aTypeFlag) {
      // Also true when any one of several passed bits matches.
      return (aTypeFlag & iType) != 0;
    }
    
    final void addType(int aTypeFlag)
    {
            // Type bits are only added, never cleared, so each constructor in a subclass chain can
            // add its own bit on top of its parent's.
            iType |= aTypeFlag;
    }

    /**
     * Sets animation target value.
     */
    void setAnimationTarget(int aTarget, float[] aValue, int aValueSize)
    {
        // does nothing by default
    }
    
}
