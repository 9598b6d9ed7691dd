/*
 * Wraps a native mesh object: one vertex buffer shared by one or more submeshes, each made of an
 * index buffer and an optional appearance. Every constructor first allocates the native mesh and
 * binds it to the node handle, then checks and stores its Java references, and finally calls
 * updateBuffers to push their native handles across. The public accessors lock on the Graphics3D
 * class object. Subclasses hook into rendering through computeVertexBuffer,
 * getRenderableVertexBuffer and getUntransformedOBB.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Mesh extends Node {
    /**
     * Kept as Java references so the objects behind the native handles stay reachable; index
     * buffers and appearances are parallel arrays of equal length.
     */
    final VertexBuffer iVertexBuffer;
    final IndexBuffer[] iIndexBuffers;
    final Appearance[] iAppearances;
    /**
     * Native storage of 8 bytes per submesh; it is allocated anew on each updateBuffers call, so
     * three submeshes take 24 bytes.
     */
    private MemoryProxy iSubmeshData;
    private MemoryProxy iData;

    public Mesh(VertexBuffer aVertices, IndexBuffer aSubmesh, Appearance aAppearance) {
        super();
        init();

        if (aVertices == null)
            throw new NullPointerException("null VertexBuffer");
        if (aSubmesh == null)
            throw new NullPointerException("null IndexBuffer");

        iVertexBuffer = aVertices;
        iIndexBuffers = new IndexBuffer[]{aSubmesh};
        iAppearances = new Appearance[]{aAppearance};

        updateBuffers();
    }

    /**
     * Must run before updateBuffers and before any subclass init, because both use iData's handle;
     * subclasses read it through getMeshHandle.
     */
    private void init() {
        iData = new MemoryProxy(24);
        _init(iData.iHandle, getNodeHandle());
        addType(TYPE_FLAG_MESH);
    }

    private native void _init(int aMeshHandle, int aNodeHandle);

    int getMeshHandle() {
        return iData.iHandle;
    }

    public Mesh(VertexBuffer aVertices, IndexBuffer[] aSubmeshes, Appearance[] aAppearances) {
        super();
        init();

        if (aVertices == null)
            throw new NullPointerException("null VertexBuffer");
        if (aSubmeshes == null)
            throw new NullPointerException("null submesh array");

        // An empty array is rejected. A null appearance array leaves every iAppearances slot null,
        // which updateBuffers sends to native code as handle 0.
        int numSubmeshes = aSubmeshes.length;

        if (numSubmeshes == 0)
            throw new IllegalArgumentException("no submeshes");

        for (int i = 0; i < numSubmeshes; ++i) {
            if (aSubmeshes[i] == null)
                throw new NullPointerException("null IndexBuffer");
        }

        if (aAppearances != null) {
            // Longer appearance arrays are allowed; only the first numSubmeshes entries are
            // copied.
            if (aAppearances.length < aSubmeshes.length)
                throw new IllegalArgumentException("too small appearance array");
        }

        iVertexBuffer = aVertices;
        iIndexBuffers = new IndexBuffer[numSubmeshes];
        iAppearances = new Appearance[numSubmeshes];

        // Copies are stored, so later writes to the caller's arrays do not change this mesh.
        System.arraycopy(aSubmeshes, 0, iIndexBuffers, 0, numSubmeshes);

        if (aAppearances != null)
            System.arraycopy(aAppearances, 0, iAppearances, 0, numSubmeshes);

        updateBuffers();
    }

    Mesh(SectionInputStream aData, Loader aLoader) throws IOException {
        super(aData, aLoader);
        init();

        // Each reference is an int read from the stream and resolved through the loader. A null
        // vertex buffer or index buffer is reported as an IOException, but a null appearance is
        // accepted.
        iVertexBuffer = (VertexBuffer)aLoader.getObject3D(aData.readInt());

        if (iVertexBuffer == null)
            throw new IOException("null VertexBuffer");

        int submeshCount = Loader.readArrayLength(aData);

        if (submeshCount == 0)
            throw new IOException("no submeshes");

        iIndexBuffers = new IndexBuffer[submeshCount];
        iAppearances = new Appearance[submeshCount];

        for (int i = 0; i < submeshCount; ++i) {
            iIndexBuffers[i] = (IndexBuffer)aLoader.getObject3D(aData.readInt());
            if (iIndexBuffers[i] == null)
                throw new IOException("null IndexBuffer");

            iAppearances[i] = (Appearance)aLoader.getObject3D(aData.readInt());
        }

        updateBuffers();
    }

    private native void _setVertexBuffer(int aMeshHandle, int aVertexBufferHandle);
    private native void _setSubmeshArray(int aMeshHandle, int aSubmeshCount, int aSubmeshDataHandle);
    private native void _setSubmesh(int aMeshHandle, int aIndex, int aIndexBufferHandle, int aAppearanceHandle);

    /**
     * Registers the vertex buffer, then sizes the native submesh table, then fills each slot. The
     * table must exist before _setSubmesh writes into it by index.
     */
    private void updateBuffers() {
        _setVertexBuffer(iData.iHandle, iVertexBuffer.getVertexBufferHandle());

        int numSubmeshes = iIndexBuffers.length;
        iSubmeshData = new MemoryProxy(8 * numSubmeshes);
        _setSubmeshArray(iData.iHandle, numSubmeshes, iSubmeshData.iHandle);

        for (int i = 0; i < numSubmeshes; ++i) {
            int appHandle = iAppearances[i] != null ? iAppearances[i].getAppearanceHandle() : 0;
            int indexBufferHandle = iIndexBuffers[i].getIndexBufferHandle();

            _setSubmesh(iData.iHandle, i, indexBufferHandle, appHandle);
        }
    }

    /**
     * Updates the Java array and the native slot together, so getAppearance and rendering agree.
     * Passing null sends handle 0.
     */
    public void setAppearance(int aIndex, Appearance aAppearance) {
        synchronized (Graphics3D.class) {
            if (aIndex < 0 || aIndex >= iIndexBuffers.length)
                throw new IndexOutOfBoundsException("bad index");

            iAppearances[aIndex] = aAppearance;
            int appHandle = aAppearance != null ? aAppearance.getAppearanceHandle() : 0;

            int indexBufferHandle = iIndexBuffers[aIndex].getIndexBufferHandle();

            _setSubmesh(iData.iHandle, aIndex, indexBufferHandle, appHandle);
        }
    }

    public Appearance getAppearance(int aIndex) {
        synchronized (Graphics3D.class) {
            if (aIndex < 0 || aIndex >= iIndexBuffers.length)
                throw new IndexOutOfBoundsException("bad index");

            return iAppearances[aIndex];
        }
    }

    public IndexBuffer getIndexBuffer(int aIndex) {
        synchronized (Graphics3D.class) {
            if (aIndex < 0 || aIndex >= iIndexBuffers.length)
                throw new IndexOutOfBoundsException("bad index");

            return iIndexBuffers[aIndex];
        }
    }

    public VertexBuffer getVertexBuffer() {
        synchronized (Graphics3D.class) {
            return iVertexBuffer;
        }
    }

    public int getSubmeshCount() {
        synchronized (Graphics3D.class) {
            return iIndexBuffers.length;
        }
    }

    Object3D doDuplicate() {
        synchronized (Graphics3D.class) {
            // The new mesh shares the same vertex, index and appearance objects; its constructor
            // copies the arrays. cloneInto then copies the remaining state.
            Object3D obj = new Mesh(iVertexBuffer, iIndexBuffers, iAppearances);
            cloneInto(obj);
            return obj;
        }
    }

    /**
     * Appends the vertex buffer, then each submesh's index buffer followed by its appearance,
     * starting at the index the parent returns. It returns the next free index.
     */
    public int getReferences(Object3D[] aReferences) {
        synchronized (Graphics3D.class) {
            int index = super.getReferences(aReferences);
            index = Object3D.writeReference(aReferences, index, iVertexBuffer);
            int numSubmeshes = iIndexBuffers.length;
            for (int i = 0; i < numSubmeshes; ++i) {
                index = Object3D.writeReference(aReferences, index, iIndexBuffers[i]);
                index = Object3D.writeReference(aReferences, index, iAppearances[i]);
            }
            return index;
        }
    }

    /**
     * False if any submesh indexes past the vertex count; with 10 vertices, a max index of 10
     * fails. It is also false if any non-null appearance is incompatible with the vertex buffer
     * for this pick mode.
     */
    boolean isConsistent(boolean aPick) {
        int numSubmeshes = iIndexBuffers.length;

        for (int i = 0; i < numSubmeshes; ++i) {
            if (iIndexBuffers[i].getMaxIndex() >= iVertexBuffer.getVertexCount())
                return false;
            if (iAppearances[i] != null) {
                if (!iVertexBuffer.isCompatibleWith(iAppearances[i], aPick))
                    return false;
            }
        }

        return true;
    }

    /**
     * A plain mesh renders its vertex buffer unchanged, so there is nothing to compute before
     * drawing.
     */
    void computeVertexBuffer() {

    }

    VertexBuffer getRenderableVertexBuffer() {
        return iVertexBuffer;
    }

    boolean getUntransformedOBB(Transform aTransform) {
        iVertexBuffer.getOBB(aTransform);
        return true;
    }

}
