/*
 * Holds per-vertex data of 2 to 4 components, each 1 or 2 bytes, for up to 65535 vertices in
 * native memory reached through MemoryProxy handles. A 24-byte proxy holds the native array object
 * set up by _init. A second proxy holds the vertex data, and _setData links the two with vertex
 * count, GL type, component count and stride. Data enters through the public set methods or the
 * loader constructor, which decodes raw or delta-encoded components and then calls set. Each set
 * clears the bounding-box flag, so getOBB recomputes lazily. makeColorArray re-lays the data with
 * five slots per vertex, after which stride and size follow iNumComponentsInMemory.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class VertexArray extends Object3D
{
    /**
     * Set once iAABB matches the current vertex data; cleared by initialize and every set call.
     */
    static final int FLAG_AABB_COMPUTED = 1;
    static final int FLAG_VERTEX_ARRAY_MAX = 2;

    /**
     * OpenGL ES type constants reported to native code through getESType.
     */
    private static final int GL_BYTE            = 0x1400;
    private static final int GL_SHORT           = 0x1402;
    private static final int GL_FLOAT           = 0x1406;

    private int         iNumVertices;
    /**
     * iNumComponentsInMemory is the count actually stored per vertex; it equals iNumComponents
     * until makeColorArray sets it to 5.
     */
    private int         iNumComponents, iNumComponentsInMemory;
    private int         iComponentSize;
    private MemoryProxy iVertexData;
    /**
     * Last alpha factor applied to the data; starts at 1.0 so applyAlphaFactor can skip repeated
     * values.
     */
    private float       iCurrentAlphaFactor;
    /**
     * Six shorts whose first three start at the largest short and last three at the smallest, a
     * box ready for a running minimum and maximum.
     */
    private short[]     iAABB;
    /**
     * Native array object handle, distinct from iVertexData, which holds the components.
     */
    private MemoryProxy iData;

    private native void _init(int aHandle);
    private native void _setData(int aHandle,
                                 int aDataHandle, int aNumVertices,
                                 int aEsType,
                                 int aNumComponents, int aStride);

    /**
     * Returns the native object handle, not the vertex data handle that getDataHandle returns.
     */
    int getHandle()
    {
        return iData.iHandle;
    }


    /**
     * Component size is checked here, and vertex and component counts in initialize.
     */
    public VertexArray(int aNumVertices,
                       int aNumComponents,
                       int aComponentSize)
    {
        synchronized (Graphics3D.class)
        {
            if (aComponentSize < 1 || aComponentSize > 2) {
                throw new IllegalArgumentException("bad component size");
            }

            init();
            initialize(aNumVertices, aNumComponents, aComponentSize);
        }
    }

    /**
     * Skips the component-size check and the lock; the boolean only selects this overload.
     */
    VertexArray(int aNumVertices,
                int aNumComponents,
                int aComponentSize,
                boolean aBackDoorAccess)
    {
        init();
        initialize(aNumVertices, aNumComponents, aComponentSize);
    }

    /**
     * Reads component size, component count, encoding (0 raw, 1 delta) and vertex count before
     * sizing the array and loading its contents.
     */
    VertexArray(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);

        // Read the encoding parameters
        int componentSize   = aData.readUnsignedByte();
        int componentCount  = aData.readUnsignedByte();
        int encoding        = aData.readUnsignedByte();

        // Check the encoding, abort on bads
        if (encoding < 0 || encoding > 1) {
            throw new IOException("bad encoding");
        }

        int vertexCount = Loader.readUnsignedShort(aData);

        if (componentSize < 1 || componentSize > 2) {
            throw new IOException("bad component size");
        }

        init();
        initialize(vertexCount, componentCount, componentSize);

        // Initialize delta encoding state
        int[] accumulator = null;

        if (encoding == 1) {
            accumulator = new int[componentCount];
        }

        if (componentSize == 1) {
            loadByteVertices(vertexCount,
                             componentCount,
                             encoding,
                             aData);
        } else {
            loadShortVertices(vertexCount,
                              componentCount,
                              encoding,
                              aData);
        }
    }

    /**
     * Creates only the native object; cloneInto supplies the data and fields.
     */
    private VertexArray()
    {
        init();
    }

    /**
     * Must run before initialize, because _setData there needs the handle allocated here.
     */
    private void init()
    {
        iData = new MemoryProxy(24);
        _init(iData.iHandle);
    }

    private void initialize(int aNumVertices, int aNumComponents, int aComponentSize)
    {
        // The 65535 limit keeps vertex numbers within 16-bit index range.
        if (aNumVertices < 1 || aNumVertices > 65535) {
            throw new IllegalArgumentException("bad vertex count");
        }

        if (aNumComponents < 2 || aNumComponents > 4) {
            throw new IllegalArgumentException("bad component count");
        }

        this.iNumVertices  = aNumVertices;
        this.iNumComponents = aNumComponents;
        this.iComponentSize = aComponentSize;

        iNumComponentsInMemory = iNumComponents;

        iCurrentAlphaFactor = 1.0f;

        iAABB = new short[6];

        iAABB[0] = 0x7fff;
        iAABB[1] = 0x7fff;
        iAABB[2] = 0x7fff;
        iAABB[3] = (short)0x8000;
        iAABB[4] = (short)0x8000;
        iAABB[5] = (short)0x8000;

        setFlag(FLAG_AABB_COMPUTED, false);

        // For example, 100 vertices of 3 two-byte components give 600 bytes.
        int dataSize = aNumVertices * aNumComponents * aComponentSize;

        iVertexData         = new MemoryProxy(dataSize);
        _setData(iData.iHandle,
                 iVertexData.getHandle(), iNumVertices,
                 getESType(), iNumComponents, getStride());

        // Zero-fills the new buffer so vertices never written by set read as zero.
        byte[] zeros = new byte[dataSize];
        Graphics3D.getInstance().iCommandWrapper.copyBytes(iVertexData, 0, 0, dataSize, zeros);
    }

    /**
     * Computes the bounding box of the vertex data if it is not up to date.
     */
    private void validateBounds()
    {
        if (getFlag(FLAG_AABB_COMPUTED)) {
            return;
        }

        // Fills iAABB in place, stepping through the data by the current stride.
        Graphics3D.getInstance().iCommandWrapper.computeAABB(iAABB, iNumVertices, iComponentSize,
                                                             getStride(), iVertexData.getHandle());
        setFlag(FLAG_AABB_COMPUTED, true);
    }

    /**
     * With delta encoding, each component is the running sum of its stored bytes modulo 256;
     * stored 10, 250, 7 decode to 10, 4, 11.
     */
    private void loadByteVertices(int aVertexCount, int aComponentCount, int aEncoding, SectionInputStream aData)
        throws IOException
    {
        int[] accumulator = null;

        if (aEncoding == 1) {
            accumulator = new int[aComponentCount];
        }

        byte[] vertices = new byte[aVertexCount*aComponentCount];

        // When not using delta encoding the data can be read directly into
        // the array. Otherwise the data must be decoded and stored element-
        // wise.
        if (aEncoding != 0) {
            int byteIndex = 0;

            for (int i = 0; i < aVertexCount; ++i) {
                for (int component = 0; component < aComponentCount; ++component) {
                    accumulator[component] =
                            (accumulator[component] + aData.readUnsignedByte()) & 0xff;
                    vertices[byteIndex] = (byte)accumulator[component];
                    byteIndex++;
                }
            }
        } else {
            aData.readFully(vertices, 0, aComponentCount*aVertexCount);
        }

        set(0, aVertexCount, vertices);
    }

    /**
     * Delta values wrap modulo 65536; stored 65535 then 2 decode to 65535 then 1. Raw data is read
     * straight into the short array.
     */
    private void loadShortVertices(int aVertexCount, int aComponentCount, int aEncoding, SectionInputStream aData)
        throws IOException
    {
        int[] accumulator = null;

        if (aEncoding == 1) {
            accumulator = new int[aComponentCount];
        }

        short[] vertices = new short[aVertexCount*aComponentCount];
        int byteIndex = 0;

        if (aEncoding != 0) {
            for (int i = 0; i < aVertexCount; ++i) {
                for (int component = 0; component < aComponentCount; ++component) {
                    accumulator[component] =
                            (accumulator[component] + Loader.readUnsignedShort(aData)) & 0xffff;
                    vertices[byteIndex] = (short)accumulator[component];
                    byteIndex++;
                }
            }
        } else {
            aData.readShorts(vertices, aVertexCount*aComponentCount);
        }

        set(0, aVertexCount, vertices);
    }

    /**
     * A start vertex must be below the vertex count even when writing zero vertices, so set(count,
     * 0, a) throws. Bounds are invalidated before the zero-count return, so even an empty write
     * forces recomputation.
     */
    public void set(int aFirstVertex, int aNumVertices, byte[] aValues)
    {
        synchronized (Graphics3D.class)
        {
            if (aValues == null) {
                throw new NullPointerException("null array");
            }

            if (iComponentSize != 1) {
                throw new IllegalStateException("not a byte array");
            }

            if (aNumVertices < 0) {
                throw new IllegalArgumentException("bad vertex count");
            }

            if (aValues.length < aNumVertices*iNumComponents) {
                throw new IllegalArgumentException("too small array");
            }

            if (aFirstVertex < 0 || aFirstVertex >= iNumVertices ||
                    aNumVertices > iNumVertices ||
                    (aFirstVertex + aNumVertices) > iNumVertices) {
                throw new IndexOutOfBoundsException("bad index");
            }

            setFlag(FLAG_AABB_COMPUTED, false);

            if (aNumVertices == 0) {
                return;
            }


            // After makeColorArray the stored layout is wider than the caller's; each vertex is
            // widened and the extra slots repeat the last component, so r,g,b becomes r,g,b,b,b.
            if (iNumComponentsInMemory != iNumComponents) {

                byte[] aExpandedValues = new byte[
                                                      aNumVertices*iNumComponentsInMemory];


                for (int i = 0; i < aNumVertices; ++i) {
                    for (int j = 0; j < iNumComponentsInMemory; ++j)
                    {
                        int expIndex = i * iNumComponentsInMemory + j;
                        int origIndex = i * iNumComponents + Math.min(iNumComponents - 1, j);
                        aExpandedValues[expIndex] = aValues[origIndex];
                    }
                }



                // The destination offset uses the stored width, so vertex k starts at k times
                // iNumComponentsInMemory.
                Graphics3D.getInstance().iCommandWrapper.copyBytes(iVertexData, aFirstVertex*iNumComponentsInMemory, 0,
                        aNumVertices*iNumComponentsInMemory, aExpandedValues);



            } else {
                Graphics3D.getInstance().iCommandWrapper.copyBytes(iVertexData, aFirstVertex*iNumComponents, 0,
                        aNumVertices*iNumComponents, aValues);
            }
        }
    }

    /**
     * Unlike the byte version, this writes the caller's layout unchanged, using iNumComponents for
     * offsets.
     */
    public void set(int aFirstVertex, int aNumVertices, short[] aValues)
    {
        synchronized (Graphics3D.class)
        {
            if (aValues == null) {
                throw new NullPointerException("null array");
            }

            if (iComponentSize != 2) {
                throw new IllegalStateException("not a short array");
            }

            if (aNumVertices < 0) {
                throw new IllegalArgumentException("bad vertex count");
            }

            if (aValues.length < aNumVertices*iNumComponents) {
                throw new IllegalArgumentException("too small array");
            }

            if (aFirstVertex < 0 || aFirstVertex >= iNumVertices ||
                    aNumVertices > iNumVertices ||
                    (aFirstVertex + aNumVertices) > iNumVertices) {
                throw new IndexOutOfBoundsException("bad index");
            }

            setFlag(FLAG_AABB_COMPUTED, false);

            if (aNumVertices == 0) {
                return;
            }

            Graphics3D.getInstance().iCommandWrapper.copyShorts(iVertexData, aFirstVertex*iNumComponents, 0,
                    aNumVertices*iNumComponents, aValues);
        }
    }

    /**
     * Runs only once; the count is set to 5 before _setData so getStride reports the new layout,
     * then the wrapper expands the old data into the new buffer.
     */
    final void makeColorArray()
    {
        if (iNumComponentsInMemory != 5) {
            CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
            MemoryProxy oldData = iVertexData;

            iVertexData            = new MemoryProxy(iNumVertices*5);
            iNumComponentsInMemory = 5;

            _setData(iData.iHandle,
                     iVertexData.getHandle(), iNumVertices,
                     getESType(), iNumComponents, getStride());

            wrapper.expandColorArray(oldData, iVertexData, iNumComponents, iNumVertices);
        }
    }

    /**
     * Bytes in the stored layout, which grows after makeColorArray.
     */
    final int getDataSize()
    {
        return iNumVertices * iNumComponentsInMemory * iComponentSize;
    }

    final boolean isValidColorArray()
    {
        return iNumComponentsInMemory == 5;
    }

    /**
     * Calls the wrapper only when the factor differs from the last one applied.
     */
    final void applyAlphaFactor(float aAlphaFactor)
    {
        if (aAlphaFactor != iCurrentAlphaFactor) {
            Graphics3D.getInstance().iCommandWrapper.applyAlphaFactor(iVertexData, getVertexCount(), aAlphaFactor);
            iCurrentAlphaFactor = aAlphaFactor;
        }
    }

    final int getVertexCount()
    {
        return this.iNumVertices;
    }

    final int getComponentCount()
    {
        return this.iNumComponents;
    }

    final int getComponentSize()
    {
        return this.iComponentSize;
    }

    final int getDataHandle()
    {
        return iVertexData.getHandle();
    }

    /**
     * Stride in bytes; a one-byte color array after makeColorArray has stride 5.
     */
    final int getStride()
    {
        return this.iNumComponentsInMemory * iComponentSize;
    }

    final int getESType()
    {
        switch (iComponentSize) {
        case 2:
            return GL_SHORT;

        case 4:
            return GL_FLOAT;

        default:
            return GL_BYTE;
        }
    }

    /**
     * Returns the cached array itself, so changes by a caller alter the stored box.
     */
    final short[] getOBB()
    {
        validateBounds();
        return iAABB;
    }

    Object3D doDuplicate()
    {
        synchronized (Graphics3D.class)
        {
            Object3D obj = new VertexArray();
            cloneInto(obj);
            return obj;
        }
    }

    /**
     * Copies the scalar fields and box values, gives the clone its own data proxy sized to the
     * stored layout, links it to the clone's native object, then copies the bytes.
     */
    void cloneInto(Object3D aObj)
    {
        super.cloneInto(aObj);
        VertexArray c = (VertexArray) aObj;
        c.iNumVertices = iNumVertices;
        c.iNumComponents = iNumComponents;
        c.iNumComponentsInMemory = iNumComponentsInMemory;
        c.iComponentSize = iComponentSize;
        c.iCurrentAlphaFactor = iCurrentAlphaFactor;
        c.iAABB = new short[6];

        System.arraycopy(iAABB, 0, c.iAABB, 0, 6);

        CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
        c.iVertexData = new MemoryProxy(getDataSize());

        // Init into existing VertexArray
        c._setData(c.getHandle(),
                 c.iVertexData.getHandle(), c.iNumVertices,
                 c.getESType(), c.iNumComponents, c.getStride());

        wrapper.copyMemory(c.iVertexData, iVertexData, getDataSize());
    }

}
