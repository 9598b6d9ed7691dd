/*
 * Turns triangle strips, given either as consecutive indices from a start value or as an explicit
 * index array, into a flat triangle list of 16-bit indices held in native memory. Both public
 * constructors and the loader constructor pass into createIndices. It checks strip lengths and
 * index ranges, unrolls each strip into three indices per triangle with alternating winding, and
 * records the largest index. It then copies the shorts through the Graphics3D command wrapper into
 * a MemoryProxy and hands the handle to setData. Construction and duplication lock on the
 * Graphics3D class object.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class TriangleStripArray extends IndexBuffer
{
    private int         iTriangleCount;
    private MemoryProxy iData;
    private int         iMaxIndex;

    /**
     * Implicit form where strips take consecutive indices; for example, start 10 with lengths
     * {3,4} uses indices 10 through 16.
     */
    public TriangleStripArray(int aFirstIndex, int[] aStripLengths)
    {
        synchronized (Graphics3D.class)
        {
            createIndices(aFirstIndex, null, aStripLengths);
        }
    }

    public TriangleStripArray(int[] aIndices, int[] aStripLengths)
    {
        synchronized (Graphics3D.class)
        {
            // Checked here because createIndices reads a null index array as the implicit form.
            if (aIndices == null) {
                throw new NullPointerException("null index array");
            }

            createIndices(0, aIndices, aStripLengths);
        }
    }

    /**
     * Used only by doDuplicate, and cloneInto fills every field afterwards.
     */
    private TriangleStripArray()
    {

    }

    /**
     * Reads a representation byte whose low bits pick the index width and whose 128 bit selects
     * explicit indices, then the indices or start index, then the strip lengths as 32-bit ints.
     */
    TriangleStripArray(SectionInputStream aData, Loader aLoader) throws IOException
    {
        super(aData, aLoader);

        int indexRep = aData.readUnsignedByte();

        // Abort on bad index representation
        if ((indexRep & 127) > 2) {
            throw new IOException("bad encoding");
        }

        // Stays -1 for explicit indices; createIndices ignores the start index when an array is
        // given.
        int   startIndex = -1;
        int[] indices    = null;

        if ((indexRep & 128) != 0) {
            // Explicit indices
            int indexCount = Loader.readArrayLength(aData);
            indices = new int[indexCount];

            for (int i = 0; i < indexCount; ++i) {
                indices[i] = readEncodedIndex(aData, indexRep);
            }
        } else {
            // Implicit indices
            startIndex = readEncodedIndex(aData, indexRep);
        }

        // Read strip lengths
        int   lengthCount = Loader.readArrayLength(aData);
        int[] lengths     = new int[lengthCount];

        for (int i = 0; i < lengthCount; ++i) {
            lengths[i] = aData.readInt();
        }

        createIndices(startIndex, indices, lengths);
    }

    /**
     * The low two bits select the width: 1 reads an unsigned byte, 2 an unsigned short, and
     * anything else a 32-bit int.
     */
    private int readEncodedIndex(SectionInputStream aData, int aEncoding) throws IOException
    {
        int indexRep = aEncoding & 3;

        switch (indexRep) {
        case 1:
            return aData.readUnsignedByte();

        case 2:
            return aData.readUnsignedShort();

        default:
            return aData.readInt();
        }
    }

    private void createIndices(int aFirstIndex, int[] aIndices, int[] aStripLengths)
    {
        if (aStripLengths == null) {
            throw new NullPointerException("null array");
        }

        // Number of strips
        int numStrips = aStripLengths.length;
        // An empty strip list yields no triangles and is rejected.
        if (numStrips == 0) {
            throw new IllegalArgumentException("no strips");
        }

        int numIndices = 0;
        int numTriangles = 0;

        // Check strip sizes
        boolean tooManyIndices = false;

        for (int i = 0; i < numStrips; i++) {
            // A strip of n indices produces n - 2 triangles, so fewer than three indices makes no
            // triangle.
            if (aStripLengths[i] < 3)
                throw new IllegalArgumentException("too small strip");
            numIndices += aStripLengths[i];
            numTriangles += aStripLengths[i] - 2;

            // Lengths are at least 3, so a non-positive running sum means the int addition
            // wrapped; the flag stays set and is reported by either branch below.
            if (numIndices <=0) {
                tooManyIndices = true;
            }
        }

        if (aIndices != null) {
            // Explicit indices
            if (aIndices.length < numIndices || tooManyIndices) {
                throw new IllegalArgumentException("too small index array");
            }

            // Check each index within bounds
            for (int i = aIndices.length - 1; i >= 0; i--) {
                if (aIndices[i] < 0 || aIndices[i] > 0xffff) {
                    throw new IndexOutOfBoundsException("bad index");
                }
            }
        } else {
            // Implicit indices
            if (aFirstIndex < 0) {
                throw new IndexOutOfBoundsException("bad start index");
            }
            // The sum must not exceed 0xffff; start 65532 with one 3-index strip passes (indices
            // 65532..65534), while start 65533 throws; a non-positive sum catches int wrap.
            if ((aFirstIndex+numIndices) > 0xffff ||
                    (aFirstIndex+numIndices) <=0 || tooManyIndices) {
                throw new IndexOutOfBoundsException("too large index implied");
            }
        }


        // Allocate triangle list
        iMaxIndex = -1;
        // Indices above 32767 become negative shorts but keep their 16-bit pattern.
        short[] triangles = new short[numTriangles*3];

        // Parse stripped representation into triangle list
        int indexIndex = 0;
        int triangleIndex = 0;


        // Each strip starts over with its first two indices, and every further index closes a
        // triangle with the previous two; odd steps swap the first two, so strip 0,1,2,3 gives
        // (0,1,2) then (2,1,3).
        for (int si=0 ; si < numStrips ; si++) {
            // Each index read also updates the running maximum that getMaxIndex reports.
            int index0 = aIndices == null ? aFirstIndex + indexIndex : aIndices[indexIndex];
            if (index0 > iMaxIndex) {
                iMaxIndex = index0;
            }
            indexIndex++;

            int index1 = aIndices == null ? aFirstIndex + indexIndex : aIndices[indexIndex];
            if (index1 > iMaxIndex) {
                iMaxIndex = index1;
            }
            indexIndex++;

            int length = aStripLengths[si] - 2;

            for (int i = 0 ; i < length ; i++) {
                int index2 = aIndices == null ? aFirstIndex + indexIndex : aIndices[indexIndex];
                if (index2 > iMaxIndex) {
                    iMaxIndex = index2;
                }
                indexIndex++;

                if ((i & 1) == 1) {
                    // Odd index
                    triangles[triangleIndex++] = (short)index1;
                    triangles[triangleIndex++] = (short)index0;
                    triangles[triangleIndex++] = (short)index2;
                } else {
                    // Even index
                    triangles[triangleIndex++] = (short)index0;
                    triangles[triangleIndex++] = (short)index1;
                    triangles[triangleIndex++] = (short)index2;
                }

                // For next round
                index0 = index1;
                index1 = index2;
            }
        }


        CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;

        // Load data
        iTriangleCount = numTriangles;
        // Six bytes per triangle: three indices of two bytes each.
        iData          = new MemoryProxy(numTriangles*6);
        wrapper.copyShorts(iData, 0, 0, numTriangles*3, triangles);

        // Passes the index count, three per triangle, with the native handle to the inherited
        // setData.
        setData(numTriangles*3, iData.iHandle);
    }

    int getDataHandle()
    {
        return iData.iHandle;
    }

    /**
     * Size in bytes of the native triangle list.
     */
    final int getDataSize()
    {
        return iTriangleCount * 6;
    }

    /**
     * For start 10 with lengths {3,4} this is 16.
     */
    int getMaxIndex()
    {
        return iMaxIndex;
    }

    int getTriangleCount()
    {
        return iTriangleCount;
    }

    Object3D doDuplicate()
    {
        synchronized (Graphics3D.class)
        {
            Object3D obj = new TriangleStripArray();
            cloneInto(obj);
            return obj;
        }
    }

    /**
     * Gives the copy its own MemoryProxy filled from this one, so the two objects do not share
     * index memory.
     */
    void cloneInto(Object3D aObj)
    {
        super.cloneInto(aObj);
        TriangleStripArray c = (TriangleStripArray) aObj;
        c.iTriangleCount = iTriangleCount;
        c.iMaxIndex = iMaxIndex;

        CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
        c.iData = new MemoryProxy(getDataSize());

        wrapper.copyMemory(c.iData, iData, getDataSize());
        c.setData(c.iTriangleCount * 3, c.iData.iHandle);
    }

}
