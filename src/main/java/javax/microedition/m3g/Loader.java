/*
 * Loads scene objects from M3G or PNG data, given either a name (a resource or URL) or a byte
 * array. Both public load methods lock on Graphics3D.class and detect the format from the leading
 * signature bytes. A PNG becomes a single image built by PlatformSpecific. An M3G stream is parsed
 * by a fresh Loader instance: header section, optional external reference section, then object
 * sections, with every object entered in an index table. Objects resolve earlier entries through
 * getObject3D, which counts references, and entries never referenced are returned as roots. A
 * static name stack shared by nested loads resolves relative names and rejects cycles.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public class Loader {

    /**
     * Twelve-byte M3G signature. getFileType consumes exactly these bytes from the stream, which
     * is why doLoad subtracts this length from the header's total file size when it sets the
     * section size limit.
     */
    private static final byte[] FILE_IDENTIFIER = {
        (byte) 0xAB, 'J', 'S', 'R', '1', '8', '4',
        (byte) 0xBB, '\r', '\n', '\032', '\n'
    };

    /**
     * Eight-byte PNG signature. getFileType consumes exactly these bytes on a PNG match, so
     * readPngStream writes them back in front of the remaining data to rebuild the complete file.
     */
    private static final byte[] PNG_FILE_IDENTIFIER = {
        (byte) 0x89, 'P', 'N', 'G', '\r', '\n', '\032', '\n'
    };

    private static final String M3G_MIME_TYPE = "application/m3g";
    private static final String PNG_MIME_TYPE = "image/png";
    private static final String PNG_MIME_TYPE_X = "image/x-png";

    private static final int FILE_TYPE_UNKNOWN = -1;
    private static final int FILE_TYPE_M3G = 1;
    private static final int FILE_TYPE_PNG = 2;

    /**
     * Type tags read before each object's length. The header tag is expected only at the start of
     * the header section, and the external reference tag only in the external reference section;
     * processObjects rejects it with an error.
     */
    private static final int HEADER_OBJECT = 0;
    private static final int ANIMATION_CONTROLLER_OBJECT = 1;
    private static final int ANIMATION_TRACK_OBJECT = 2;
    private static final int APPEARANCE_OBJECT = 3;
    private static final int BACKGROUND_OBJECT = 4;
    private static final int CAMERA_OBJECT = 5;
    private static final int COMPOSITING_MODE_OBJECT = 6;
    private static final int FOG_OBJECT = 7;
    private static final int POLYGON_MODE_OBJECT = 8;
    private static final int GROUP_OBJECT = 9;
    private static final int IMAGE_2D_OBJECT = 10;
    private static final int TRIANGLE_STRIP_ARRAY_OBJECT = 11;
    private static final int LIGHT_OBJECT = 12;
    private static final int MATERIAL_OBJECT = 13;
    private static final int MESH_OBJECT = 14;
    private static final int MORPHING_MESH_OBJECT = 15;
    private static final int SKINNED_MESH_OBJECT = 16;
    private static final int TEXTURE_2D_OBJECT = 17;
    private static final int SPRITE_3D_OBJECT = 18;
    private static final int KEYFRAME_SEQUENCE_OBJECT = 19;
    private static final int VERTEX_ARRAY_OBJECT = 20;
    private static final int VERTEX_BUFFER_OBJECT = 21;
    private static final int WORLD_OBJECT = 22;
    private static final int EXT_REFERENCE_OBJECT = 0xFF;

    /**
     * Names of the files currently being loaded, innermost on top. The top entry is the context
     * for resolving relative names, and a name already present signals a cyclic reference.
     * load(byte[], int) pushes null, so names inside such data are used exactly as written. Access
     * is serialized by the Graphics3D.class lock held in both load methods.
     */
    private static final Stack sFileNameStack = new Stack();

    /**
     * Reused by every readUTFString call. Sharing it depends on the Graphics3D.class lock, because
     * doLoad, the only path into readUTFString, runs inside those synchronized blocks.
     */
    private static final StringBuffer sTempBuffer = new StringBuffer();

    private int iMajorVersion;
    private int iMinorVersion;
    private boolean iHasExternalReferences;
    /**
     * Header value that, minus the signature length, caps how many bytes the section stream may
     * read.
     */
    private int iTotalFileSize;
    private int iApproximateContentSize;
    private String iAuthoringField = "";

    /**
     * Index table of reference numbers. Slot 0 holds null, so reference 0 means no object. Slot 1
     * holds this loader, added for the header. External references and file objects follow in the
     * order they are read. iObjectRefCounts runs in parallel and records how often getObject3D
     * handed out each slot.
     */
    private final Vector iObjectReferences    = new Vector();
    private final Vector iObjectRefCounts;

    /**
     * Seeds slot 0 so that later slots line up with the reference numbers used in the file.
     */
    private Loader() {
        iObjectReferences.addElement(null);
        iObjectRefCounts = new Vector();
        iObjectRefCounts.addElement(new Integer(0));
    }

    private static boolean isAbsolute(String aName) {

        if (aName.indexOf(":/") > -1)
            return true;

        if (aName.startsWith("/"))
            return true;

        return false;
    }

    /**
     * Turns backslashes into slashes, then resolves a relative name against the directory of the
     * name on top of the stack. For example, with "/res/scene.m3g" on top, "tex\\wood.png" becomes
     * "/res/tex/wood.png". The name comes back unchanged when the stack is empty, when the top is
     * null (a byte array load), when the name is already absolute, or when the top name has no
     * '/'.
     */
    private static String getAbsoluteName(String aName) {

        aName = aName.replace('\\','/');

        if (sFileNameStack.empty())
            return aName;

        String prevName = (String)sFileNameStack.peek();

        if (prevName == null)
            return aName;

        if (isAbsolute(aName))
            return aName;

        // Make a relative name using the current name as context

       int pathEnd = prevName.lastIndexOf('/');
       if (pathEnd >= 0)
           return prevName.substring(0,pathEnd + 1).concat(aName);

       return aName;
    }

    /**
     * Reads the PNG colour type, which is the byte at offset 8 + 16 + 1 = 25: after the signature
     * come the IHDR length, type, width and height fields, then the bit depth byte. The data must
     * therefore hold at least 26 bytes. Palette images (type 3) are reported as RGB. Any other
     * type, such as a colour type of 5, is rejected.
     */
    private static int deducePngFormat(byte[] aData) throws IOException {

        if (aData.length < PNG_FILE_IDENTIFIER.length + 16 + 2)
            throw new IOException("PNG file too short");

        switch (aData[PNG_FILE_IDENTIFIER.length + 16 + 1]) {

            case 0:
                return Image2D.LUMINANCE;
            case 2:
                return Image2D.RGB;
            case 3:
                return Image2D.RGB; // RGB_INDEXED
            case 4:
                return Image2D.LUMINANCE_ALPHA;
            case 6:
                return Image2D.RGBA;
        }

        throw new IOException("unsupported PNG format");
    }

    /**
     * Expects the signature to have been consumed already. It writes the signature back and then
     * copies the rest of the stream one byte at a time until read returns -1. Errors from the
     * platform decoder are rethrown with their message wrapped.
     */
    private static Object3D[] readPngStream(InputStream aIn) throws IOException {

        ByteArrayOutputStream dataCollector = new ByteArrayOutputStream();

        dataCollector.write (PNG_FILE_IDENTIFIER, 0, PNG_FILE_IDENTIFIER.length);

        int lastByte = aIn.read();

        while (lastByte != -1) {

            dataCollector.write(lastByte);
            lastByte = aIn.read();
        }

        byte[] data = dataCollector.toByteArray();

        int format = deducePngFormat(data);

        try {
            return new Object3D[]{PlatformSpecific.readPNGImage(data, format)};
        } catch (IOException e) {
            throw new IOException("PNG read failed(" + e.getMessage() + ")");
        }
    }

    private static boolean canBeUri(String candidate) {
        return (candidate != null) && (candidate.indexOf("://") > -1);
    }

    /**
     * Consumes bytes while comparing them against both signatures at once. It stops after 8 bytes
     * on a full PNG match, after 12 bytes on a full M3G match, or after 12 bytes when neither
     * matches. The stream is left positioned just after the bytes it read.
     */
    private static int getFileType(InputStream in) throws IOException {

        int index = 0;
        boolean sigM3g = true;
        boolean sigPng = true;

        int curByte;

        while ( (curByte = in.read()) != -1) {

            // A byte beyond a signature's length is not compared with that signature, so a PNG
            // mismatch can only arise within the first 8 bytes.
            if ((index < FILE_IDENTIFIER.length) && FILE_IDENTIFIER[index] != (byte)curByte)
                sigM3g = false;

            if ((index < PNG_FILE_IDENTIFIER.length) && PNG_FILE_IDENTIFIER[index] != (byte)curByte)
                sigPng = false;

            index++;

            if (((index >= FILE_IDENTIFIER.length) && sigM3g) ||
                ((index >= PNG_FILE_IDENTIFIER.length) && sigPng) ||
                ((index >= FILE_IDENTIFIER.length) && (index >= PNG_FILE_IDENTIFIER.length)))
                break;
        }

        // curByte is -1 only when the stream ended before the loop could stop, meaning the data
        // was too short for either signature.
        if(curByte == -1)
            return FILE_TYPE_UNKNOWN;

        if (sigM3g)
            return FILE_TYPE_M3G;

        if (sigPng)
            return FILE_TYPE_PNG;

        return FILE_TYPE_UNKNOWN;
    }

    /**
     * Resolves the name, guards against cycles, opens a stream, checks the format and dispatches
     * to the PNG or M3G reader. Nested calls from processExternalReferences re-enter here while
     * the same lock is already held.
     */
    public static Object3D[] load(String aName) throws IOException {

        synchronized (Graphics3D.class) {

            if (aName == null) throw new NullPointerException("null URI string");
            if (aName.length() == 0) throw new IOException("empty URI string");

            aName = getAbsoluteName(aName);

            // Stack.search returns -1 only when the name is absent, so any name already being
            // loaded higher up the chain is rejected.
            if (sFileNameStack.search(aName) > -1) throw new IOException("cyclic external reference");

            InputStream in = null;
            int fileType = FILE_TYPE_UNKNOWN;

            Object3D[] result = null;

            // The push comes before the try block so that the finally block always pops exactly
            // the entry pushed here.
            sFileNameStack.push(aName);
            try {

                // Look for resource from the current JAR first

                in = Loader.class.getResourceAsStream(aName);

                // When no resource is found, a URL stream is opened, and the platform may report a
                // content type into contentStringBuf.
                if (in == null) { // Not found, open URL stream

                    StringBuffer contentStringBuf = new StringBuffer();
                    in = PlatformSpecific.openUrlInputStream(aName,contentStringBuf);


                    // Only the M3G and PNG MIME types, compared case-insensitively, set an
                    // expected type; any other reported type leaves it unknown.
                    if (contentStringBuf.length() > 0) {

                        String contentString = contentStringBuf.toString().toLowerCase();

                        if (contentString.equals(M3G_MIME_TYPE)) fileType = FILE_TYPE_M3G;
                        else if (contentString.equals(PNG_MIME_TYPE) || contentString.equals(PNG_MIME_TYPE_X)) fileType = FILE_TYPE_PNG;
                    }
                }

                if (in == null) throw new IOException("cannot open: " + aName);

                int realFileType = getFileType(in);

                // A type announced by the server must match the signature. With no announced type,
                // the signature alone decides.
                if ((fileType != realFileType) && (fileType != FILE_TYPE_UNKNOWN)) throw new IOException("bad format");

                fileType = realFileType;

                if (fileType == FILE_TYPE_PNG)
                    result = readPngStream(in);
                else if (fileType == FILE_TYPE_M3G)
                    result = new Loader().doLoad(in);
                else
                    throw new IOException("bad format");
            } finally {
                // Closing the stream and popping the name also happen when parsing throws, so the
                // stack stays balanced for the enclosing load.
                if (in != null) in.close();
                sFileNameStack.pop();
            }

            return result;
        }
    }

    /**
     * Parses the data from aOffset to the end of the array. The offset must point inside the
     * array, so a non-empty array is required.
     */
    public static Object3D[] load(byte[] aData, int aOffset) throws IOException {

        synchronized (Graphics3D.class) {

            if (aData == null) throw new NullPointerException("null array");
            if (aData.length <= 0) throw new IOException("empty data");
            if (aOffset < 0 || aOffset >= aData.length) throw new IOException("bad offset");

            // A null context makes relative names in external references resolve unchanged, and it
            // still lets the stack detect cycles among the named files.
            sFileNameStack.push(null);

            Object3D[] result = null;

            try {
                ByteArrayInputStream data = new ByteArrayInputStream(aData, aOffset, aData.length - aOffset);

                int fileType = getFileType(data);

                if (fileType == FILE_TYPE_PNG)
                    result = readPngStream(data);
                else if (fileType == FILE_TYPE_M3G)
                    result = new Loader().doLoad(data);
                else
                    throw new IOException("bad format");
            } finally {
                sFileNameStack.pop();
            }

            return result;
        }
    }

    /**
     * The order of steps is fixed: the header section first, then the size limit taken from the
     * header, then the external reference section if the header flags one, then object sections
     * until none remain.
     */
    private Object3D[] doLoad(InputStream aData) throws IOException {

        try {
            SectionInputStream sectionIn = new SectionInputStream(aData);

            if (!sectionIn.toNextSection(true)) throw new IOException("header section missing");
            processHeaderSectionObject(sectionIn);

            // The signature was consumed by getFileType before the section stream was created, so
            // its 12 bytes are subtracted from the total file size.
            sectionIn.setSizeLimit(iTotalFileSize - FILE_IDENTIFIER.length);

            if (iHasExternalReferences) {
                if (!sectionIn.toNextSection(false)) throw new IOException("indicated external references missing");
                processExternalReferences(sectionIn);
            }

            while (sectionIn.toNextSection(false))
                processObjects(sectionIn);

            // Build an array of root objects

            Vector rootObjects = new Vector();

            int numObjectRefs = iObjectReferences.size();

            // Starts at 2 to skip the null slot and the loader slot. Each entry whose count is
            // still 0 becomes a root, in index order; an external reference that no object uses is
            // returned as a root too.
            for (int i = 2 ; i < numObjectRefs ; i++) {

                if (((Integer)iObjectRefCounts.elementAt(i)).intValue() == 0)
                    rootObjects.addElement(iObjectReferences.elementAt(i));

            }

            int numRootObjects = rootObjects.size();
            Object3D[] res = new Object3D[numRootObjects];

            for (int i = 0 ; i < numRootObjects ; i++)
                res[i] = (Object3D)rootObjects.elementAt(i);

            return res;

        } catch (EOFException endOfFile) {
            throw new IOException("unexpected end of file");
        }
    }

    /**
     * Convert a UTF-8 encoded string to a Java UTF-16 string.
     * Reads up to and including the terminating zero byte, using a
     * shared StringBuffer.
     */
    private String readUTFString(SectionInputStream aData, int aByteSize) throws IOException {

        // The shared buffer is cleared because the previous string's characters would otherwise
        // remain.
        sTempBuffer.setLength(0);

        int chr;
        int bytesRead = 0;

        while (true) {

            chr = aData.readUnsignedByte();
            bytesRead++;
            if (chr != 0) {

                // Decodes 1-, 2- and 3-byte sequences. For example, 0xC3 0xA9 gives ((0xC3 & 0x1F)
                // << 6) | (0xA9 & 0x3F) = 0xC0 | 0x29 = 0xE9, which is 'é'.
                if (chr < 0x80) {
                    // 0xxxxxxx
                    sTempBuffer.append((char) chr);
                } else if ((chr & 0xE0) == 0xC0) {
                    // 110xxxxx
                    int chr2 = aData.readUnsignedByte();
                    bytesRead++;
                    if ((chr2 & 0xC0) != 0x80)
                        throw new IOException("bad UTF-8 string");
                    sTempBuffer.append((char) (((chr & 0x1F) << 6) | (chr2 & 0x3F)));

                } else if ((chr & 0xF0) == 0xE0) {
                    // 1110xxxx
                    int chr2 = aData.readUnsignedByte();
                    int chr3 = aData.readUnsignedByte();
                    bytesRead += 2;
                    if (((chr2 & 0xC0) != 0x80) || ((chr3 & 0xC0) != 0x80))
                        throw new IOException("bad UTF-8 string");
                    sTempBuffer.append((char) (((chr & 0x0F) << 12)
                            | ((chr2 & 0x3F) << 6) | (chr3 & 0x3F)));
                }
            } else {
                break;
            }
        }

        // The count includes the terminating zero byte, so "ab" must be declared as 3 bytes.
        if (bytesRead != aByteSize) throw new IOException("UTF-8 string too long/short");

        return sTempBuffer.toString();
    }

    /**
     * The new object takes the next reference number, which is the current table size, and starts
     * with a reference count of 0.
     */
    private void addObject3D(Object3D obj) {

        iObjectReferences.addElement(obj);
        iObjectRefCounts.addElement(new Integer(0));
    }

    /**
     * Validates and stores the header fields, then registers the loader itself so that the next
     * object receives reference number 2.
     */
    private void processHeaderSectionObject(SectionInputStream aHeader) throws IOException {

        // The section must begin with type tag 0.
        if (aHeader.read() != HEADER_OBJECT) throw new IOException("header object missing");

        int length = aHeader.readInt();

        if (length < 0) throw new IOException("bad header length");

        iMajorVersion = aHeader.read();
        iMinorVersion = aHeader.read();

        // Only version 1.0 is accepted.
        if (iMajorVersion != 1 || iMinorVersion != 0) throw new IOException("bad version number");

        iHasExternalReferences = readBoolean(aHeader);

        iTotalFileSize = aHeader.readInt();

        if (iTotalFileSize < 0) throw new IOException("negative total file size");

        iApproximateContentSize = aHeader.readInt();

        if (iApproximateContentSize < 0) throw new IOException("negative approx. content size");

        // The fixed fields take 11 bytes (two version bytes, a flag byte and two 4-byte sizes);
        // the remaining bytes of the object are the zero-terminated authoring string.
        iAuthoringField = readUTFString(aHeader,(length - 11));

        // Slot 1 is taken by the loader itself, and getObject3D refuses to hand it out because
        // valid references start at 2.
        iObjectReferences.addElement(this);
        iObjectRefCounts.addElement(new Integer(0));
    }

    /**
     * Reads reference entries until the section returns -1. Each non-empty entry loads the named
     * file and adds one slot, so external objects take the reference numbers that directly follow
     * the header. An entry of length 0 adds nothing.
     */
    private void processExternalReferences(SectionInputStream aExternalRefs) throws IOException {

        int type;

        do {
            type = aExternalRefs.read();

            if (type == EXT_REFERENCE_OBJECT) {

                int objectLength = aExternalRefs.readInt();

                if (objectLength < 0) throw new IOException("negative object length");

                if (objectLength > 0) {

                    String uri = readUTFString(aExternalRefs, objectLength);

                    if ((uri == null) ||
                        (uri.length() == 0) ||
                        (sFileNameStack.empty() && !canBeUri(uri)))
                        throw new IOException("bad external reference" + uri);

                    // The recursive load resolves the URI against the current file's name and
                    // throws if the URI is already being loaded.
                    Object3D[] refObject = load(uri);

                    if (refObject.length < 1)
                        throw new IOException("referenced file is empty");

                    // The first element returned by load, either the first root or the PNG image,
                    // becomes the referenced object.
                    addObject3D(load(uri)[0]);
                }

            } else if (type != -1)
                throw new IOException("bad object type in external references");

        } while (type != -1);
    }

    /**
     * Reads type/length pairs until the section reports -1. Each object's constructor reads its
     * own body from the stream and receives the loader so that it can resolve references through
     * getObject3D.
     */
    private void processObjects(SectionInputStream aObjects) throws IOException {

        // Constructors can signal bad content through runtime exceptions; these are turned into
        // IOExceptions so that callers see a single failure type.
        try { // Catch CCE's, IAE's etc.

            int objType;
            long objectLength = 0;
            int leftBefore = 0;

            do {

                objType = aObjects.read();

                if (objType != -1) {
                    objectLength = aObjects.readInt();

                    // Recorded so that the bytes the constructor consumes can be compared with the
                    // declared length.
                    leftBefore = aObjects.getSectionDataBytesLeft();
                }

                switch (objType) {

                    case -1:
                        break;

                    case EXT_REFERENCE_OBJECT:
                        throw new IOException("external reference in data section");

                    case ANIMATION_CONTROLLER_OBJECT:
                        addObject3D(new AnimationController(aObjects,this));
                        break;
                    case ANIMATION_TRACK_OBJECT:
                        addObject3D(new AnimationTrack(aObjects,this));
                        break;
                    case APPEARANCE_OBJECT:
                        addObject3D(new Appearance(aObjects,this));
                        break;
                    case BACKGROUND_OBJECT:
                        addObject3D(new Background(aObjects,this));
                        break;
                    case CAMERA_OBJECT:
                        addObject3D(new Camera(aObjects,this));
                        break;
                    case COMPOSITING_MODE_OBJECT:
                        addObject3D(new CompositingMode(aObjects,this));
                        break;
                    case FOG_OBJECT:
                        addObject3D(new Fog(aObjects,this));
                        break;
                    case POLYGON_MODE_OBJECT:
                        addObject3D(new PolygonMode(aObjects,this));
                        break;
                    case GROUP_OBJECT:
                        addObject3D(new Group(aObjects,this));
                        break;
                    case IMAGE_2D_OBJECT:
                        addObject3D(new Image2D(aObjects,this));
                        break;
                    case TRIANGLE_STRIP_ARRAY_OBJECT:
                        addObject3D(new TriangleStripArray(aObjects,this));
                        break;
                    case LIGHT_OBJECT:
                        addObject3D(new Light(aObjects,this));
                        break;
                    case MATERIAL_OBJECT:
                        addObject3D(new Material(aObjects,this));
                        break;
                    case MESH_OBJECT:
                        addObject3D(new Mesh(aObjects,this));
                        break;
                    case MORPHING_MESH_OBJECT:
                        addObject3D(new MorphingMesh(aObjects,this));
                        break;
                    case SKINNED_MESH_OBJECT:
                        addObject3D(new SkinnedMesh(aObjects,this));
                        break;
                    case TEXTURE_2D_OBJECT:
                        addObject3D(new Texture2D(aObjects,this));
                        break;
                    case SPRITE_3D_OBJECT:
                        addObject3D(new Sprite3D(aObjects,this));
                        break;
                    case KEYFRAME_SEQUENCE_OBJECT:
                        addObject3D(new KeyframeSequence(aObjects,this));
                        break;
                    case VERTEX_ARRAY_OBJECT:
                        addObject3D(new VertexArray(aObjects,this));
                        break;
                    case VERTEX_BUFFER_OBJECT:
                        addObject3D(new VertexBuffer(aObjects,this));
                        break;
                    case WORLD_OBJECT:
                        addObject3D(new World(aObjects,this));
                        break;
                    default:
                        throw new IOException("unknown object type");
                }

                // The constructor must consume exactly the declared length. For example, with 100
                // bytes left before and a declared length of 20, exactly 80 bytes must remain
                // afterwards.
                if ((objType != -1) &&
                    ((leftBefore - aObjects.getSectionDataBytesLeft()) != objectLength))
                    throw new IOException("wrong object length");

            }
            while (objType != -1);

        } catch (ClassCastException classCast) {

            throw new IOException("object of wrong type referenced");

        }
        catch (IllegalArgumentException illegalArgument) {

            throw new IOException("bad value read (" + illegalArgument.getMessage() + ")");

        }
        catch (IndexOutOfBoundsException outOfBounds) {

            throw new IOException("bad value read (" + outOfBounds.getMessage() + ")");

        }
        catch (NullPointerException nullPointer) {

            throw new IOException("bad value read (" + nullPointer.getMessage() + ")");

        }
    }

    /**
     * Reference 0 yields null. References 1 and any index not yet registered are rejected, so an
     * object can only point to entries read before it. Each successful lookup increments the
     * entry's count, which removes it from the set of roots.
     */
    final Object3D getObject3D(int aReference) throws IOException {

        if (aReference == 0) return null;

        if ((aReference < 2) || aReference >= iObjectReferences.size())
            throw new IOException("bad object reference index");

        Integer prevCount = (Integer)iObjectRefCounts.elementAt(aReference);
        iObjectRefCounts.setElementAt(new Integer(prevCount.intValue() + 1),aReference);

        return (Object3D)iObjectReferences.elementAt(aReference);
    }

    /**
     * A negative value is rejected, so callers can allocate arrays of the returned size directly.
     */
    static final int readArrayLength(SectionInputStream aData) throws IOException {

        int len = aData.readInt();
        if (len < 0) throw new IOException("negative array length");
        return len;
    }

    /**
     * Only the bytes 0 and 1 are valid; for example, a byte of 2 is rejected.
     */
    static final boolean readBoolean(SectionInputStream aData) throws IOException {

        int value = aData.readUnsignedByte();

        if (value > 1) throw new IOException("bad boolean value");

        return ((value == 1) ? true : false);
    }

    static final float readFloat(SectionInputStream aData) throws IOException {

        // The raw bits are checked before conversion. For example, 0x3F800000 (1.0) passes,
        // 0x7F800000 (infinity) fails the exponent test, and 0x00000001 has a zero exponent with a
        // non-zero mantissa and fails as a denormal.
        int valBits = aData.readInt();

        // Reject infinities, NaNs, negative zero and denormals
        if (((valBits & 0x7F800000) == 0x7F800000) ||
            (valBits == 0x80000000) ||
            (((valBits & 0x7F800000) == 0) && (valBits != 0)))
            throw new IOException("bad float: " + Integer.toHexString(valBits));

        return Float.intBitsToFloat(valBits);
    }

    /**
     * Packs the three bytes as 0xRRGGBB; for example, 0x12, 0x34, 0x56 give 0x123456.
     */
    static final int readColorRGB(SectionInputStream aData) throws IOException {

        int red = aData.readUnsignedByte();
        int green = aData.readUnsignedByte();
        int blue = aData.readUnsignedByte();

        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The colour bytes come first in the stream and the alpha byte last, but alpha lands in the
     * top byte of the result. Alpha 0x80 with 0x123456 gives 0x80123456, a negative int.
     */
    static final int readColorRGBA(SectionInputStream aData) throws IOException {

        final int rgb = readColorRGB(aData);

        final int alpha = aData.readUnsignedByte();

        return (alpha << 24) | rgb;
    }

    static final int readUnsignedShort(SectionInputStream aData) throws IOException {

        return aData.readUnsignedShort();
    }
}
