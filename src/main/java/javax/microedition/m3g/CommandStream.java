/*
 * Queues rendering commands as ints in a Java-side buffer and hands them to a native context
 * through _processBuffer, alongside direct native calls for resource allocation, target binding
 * and queries. A caller opens a command with beginCommand, appends its arguments with the put
 * methods and closes it with endCommand, which flushes the buffer at once unless a flush is
 * already running. Methods that read native results (picking, vertex transforms, bounding boxes,
 * target release) flush first, so that queued commands are applied before the query. checkUIServer
 * lazily attaches the native context to the UI event server and re-attaches after destroyNotify
 * clears the handle. Finalization flushes and frees the native context while holding the
 * Graphics3D class lock.
 */
package javax.microedition.m3g;

import com.galrara.lcdjava.lang.ObjectExtensions;
import com.galrara.midp.runtime.ToolkitInvoker;
import com.galrara.midp.runtime.ToolkitObserver;
import com.galrara.util.NativeError;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CommandStream implements ToolkitObserver {
    private static final byte CMD_COPY_BLOCK = 0x01;
    private static final byte CMD_EXPAND_COLOR_ARRAY = 0x12;
    private static final byte CMD_COPY_MEMORY = 0x22;
    
    private static final byte CMD_RETURN = 0x78;
    private static final byte CMD_EXECUTE = 0x79;
    
    /**
     * Type tags passed to _allocateResource to choose a plain memory block or a texture.
     */
    private static final int M3G_MEMORY_ITEM = -1425843825;
    private static final int M3G_TEXTURE_ITEM = 312379354;
    
    /**
     * Status codes returned by the native calls; any code other than these first two becomes a
     * RuntimeException.
     */
    private static final int ERROR_NO_ERROR = 0;
    private static final int ERROR_OUT_OF_MEMORY = 5;
    private static final int ERROR_MATRIX_ERROR = 7;
    
    private static final int MIN_BUFFER_SIZE = 128;
    
    private static final int DATA_TYPE_BYTE = 0;
    private static final int DATA_TYPE_SHORT = 1;
    private static final int DATA_TYPE_INT = 2;
    private static final int DATA_TYPE_FLOAT = 3;    
    
    /**
     * Bytes per element, indexed by the DATA_TYPE_* values above.
     */
    private static final int [] ELEMENT_SIZE = {1, 2, 4, 4};    

    private int iContext;
    /**
     * Number of ints written to iBuffer so far, which is the next write position.
     */
    private int iBufferSize;
    /**
     * Start index of the open command in iBuffer, or -1 when no command is open.
     */
    private int iCurrentCommandIndex;
    private int iCurrentCommandSize;
    private int [] iBuffer = new int[512];
    private int iCurrentCommand;
    /**
     * Set only while flush runs, so that the endCommand inside writeReturn does not call flush
     * again.
     */
    private boolean iFlush;    
    private int iUIServerHandle;

    public CommandStream() {
        iCurrentCommandIndex = -1;
        ObjectExtensions.registerForFinalization(this);
    }
    
    /**
     * Runs its setup only while the handle is zero. It creates a 1x1 image to get a Graphics
     * handle for the native side, and binds the server under the toolkit lock. If any step throws,
     * the finally block detaches the native side and resets the handle, so the next call tries
     * again.
     */
    void checkUIServer() {
        if (0 == iUIServerHandle) {
            boolean valid = false;
            try {
                ToolkitInvoker invoker = ToolkitInvoker.getToolkitInvoker();
                Object toolkit = invoker.getToolkit();
                Image image = Image.createImage(1, 1);
                Graphics graphics = image.getGraphics();
                synchronized(toolkit) {
                    iUIServerHandle = invoker.getUIEventServerHandle();
                    int graphicsHandle = invoker.graphicsGetHandle(graphics);
                    NativeError.checkOOM(_setUIServer(iContext, iUIServerHandle, graphicsHandle));
                }
                Graphics3D.sTempData = getTempDataPtr();
                invoker.addObserver(toolkit, this);
                valid = true;
            } finally {
                if (!valid) {
                    _setUIServer(iContext, 0, 0);
                    iUIServerHandle = 0; 
                }
            }
        }
    }
    
    /**
     * Called when the toolkit goes away; clearing the handle makes the next checkUIServer call
     * register again.
     */
    public void destroyNotify() {
        iUIServerHandle = 0;
    }
    
    private static native int _setUIServer(int aContext,int aUIServerHandle,int aGraphicsHandle);

    public int getContextHandle() {
        return iContext;
    }
    
    public void initialize(int aTimeStamp) {
        // A returned context of 0 means the native side could not allocate it.
        iContext = _initialize(2048, aTimeStamp);
        if(iContext == 0) {
            throw new OutOfMemoryError();
        }
    }
    
    public void deinitialize() {
        // Pending commands are run before the context is destroyed, since they cannot be sent
        // afterwards.
        flush();
        _deinitialize(iContext);
        iContext = 0;
    }
    
    public int allocateMemory(int aBytes, Object aOwner) {
        int handle = _allocateResource(iContext, M3G_MEMORY_ITEM, aBytes, aOwner);
        if(handle == 0) {
            throw new OutOfMemoryError();
        }
        return handle;
    }
    
    /**
     * Textures need the UI server attached first; memory blocks from allocateMemory do not call
     * checkUIServer.
     */
    public int genTextureHandle(Object aOwner) {
        checkUIServer();
        int handle = _allocateResource(iContext, M3G_TEXTURE_ITEM, 0, aOwner);
        if(handle == 0) {
            throw new OutOfMemoryError();
        }        
        return handle;
    }
          
    public int getPickIntersection(float[] aValues) {
        flush();
        return _getPickIntersection(iContext, aValues);
    }
    
    /**
     * Appends a return marker and sends the whole buffer. The buffer is emptied before the status
     * is checked, so a failed batch is not sent a second time.
     */
    public void flush() {
        if (iBufferSize != 0) {
            checkUIServer();
            iFlush = true;
            writeReturn();
            int ret = _processBuffer(iContext, iBuffer, iBufferSize);            
            iBufferSize = 0;
            iFlush = false;
            
            if(ret == ERROR_OUT_OF_MEMORY) {
                throw new OutOfMemoryError();
            } else if(ret != ERROR_NO_ERROR) {
                throw new RuntimeException("critical failure with code " + ret);
            }
        }
    }
    
    /**
     * Two slots are reserved beyond the requested end so that a later unchecked write, such as the
     * return marker, still fits. The argument is an absolute end index: with iBufferSize 510 and 5
     * ints to add, 517 exceeds 512 and the earlier commands are processed.
     */
    private void ensureSpace(int aSize) {
        aSize += 2;
        if(iBuffer.length < aSize) {
            ensureSpaceInternal(aSize);
        }
    }
    
    // Processes the commands preceding the current one, then moves the
    // partially written current command to the start of the buffer.
    private void ensureSpaceInternal(int aSize) {
        int [] oldBuffer = iBuffer;
        int oldCommandIndex = iCurrentCommandIndex;
        int currentCommand = iBuffer[iCurrentCommandIndex];
        int currentBufferSize = iBufferSize;
        int oldCommand = iCurrentCommand;
        
        iBufferSize = iCurrentCommandIndex;
        
        iCurrentCommand = 0;
         
        iBuffer[iBufferSize++] = CMD_RETURN;
        checkUIServer();
        int ret = _processBuffer(iContext, iBuffer, iBufferSize);
        iBuffer[oldCommandIndex] = currentCommand;
        iBufferSize = currentBufferSize - oldCommandIndex;
        System.arraycopy(iBuffer, oldCommandIndex, iBuffer, 0, iBufferSize);
        iCurrentCommandIndex = 0;
        iCurrentCommand = oldCommand;
        // A command that alone outgrows the buffer gets a bigger one.
        if (iBuffer.length < aSize - oldCommandIndex) {
            iBuffer = new int[aSize - oldCommandIndex];
            System.arraycopy(oldBuffer, 0, iBuffer, 0, iBufferSize);
        }
        // The buffer is rebuilt before the error is thrown, so the open command remains intact.
        if(ret != ERROR_NO_ERROR) {
            throw new RuntimeException("critical failure with code " + ret);
        }
    }

    public void putInt(int aValue) {
        ensureSpace(iBufferSize+1);
        iBuffer[iBufferSize++] = aValue;
    }
    
    /**
     * The fast variants skip ensureSpace, so the caller must have reserved room through
     * beginCommand with a nonzero size.
     */
    public void putHandleFast(int aHandle, Object aObj) {
        putIntFast(aHandle);
    }

    public void putHandle(int aHandle, Object aObj) {
        putInt(aHandle);
    }
    
    public void putIntFast(int aValue) {
        iBuffer[iBufferSize++] = aValue;
    }
    
    public void putInts(int[] aArray, int aStart, int aSize) {
        ensureSpace(iBufferSize+aSize);
        System.arraycopy(aArray, aStart, iBuffer, iBufferSize, aSize);
        iBufferSize += aSize;
    }    
        
    public void putFloat(float aValue) {
        ensureSpace(iBufferSize+1);
        iBuffer[iBufferSize++] = Float.floatToIntBits(aValue);
    }
        
    /**
     * Floats are stored as their raw IEEE bit patterns, so the native side can reinterpret them
     * without any conversion.
     */
    public void putFloats(float[] aArray, int aStart, int aSize) {
        ensureSpace(iBufferSize + aSize);        
        
        for (int i = 0; i < aSize; i++) {
            iBuffer[iBufferSize++] = Float.floatToIntBits(aArray[aStart + i]);
        }
    }
    
    // Packs bytes little-endian, four to an int; the last int is zero-padded.
    public void putBytes(byte[] aArray, int aStart, int aSize) {
        ensureSpace(iBufferSize + (aSize + 3) / 4);
        int i;
        
        for ( i = 0; i <= aSize-4; i+=4) {
            iBuffer[iBufferSize++] =    ((aArray[aStart+i+3]&0xff)<<24) | ((aArray[aStart+i+2]&0xff)<<16) |
                                        ((aArray[aStart+i+1]&0xff)<<8)  | ((aArray[aStart+i+0]&0xff)<<0);
        }  
        
        int lastInt = 0;      
        switch(aSize&3) {
            case 3:    lastInt |= ((aArray[aStart+i+2]&0xff)<<16);
            case 2:    lastInt |= ((aArray[aStart+i+1]&0xff)<<8) ;
            case 1:    lastInt |= ((aArray[aStart+i+0]&0xff)<<0) ;
                       iBuffer[iBufferSize++] = lastInt;
            default:   break;
        }
    }
    
    /**
     * Shorts are packed two to an int, with the lower index in the low half. Example:
     * {0x1111,0x2222,0x3333} give 0x22221111 and then 0x00003333.
     */
    public void putShorts(short[] aArray, int aStart, int aSize) {
        ensureSpace(iBufferSize + (aSize + 1) / 2);
        
        for ( int i = 0; i <= aSize-2; i+=2) {
            iBuffer[iBufferSize++] = ((aArray[aStart+i+1]&0xffff)<<16) | ((aArray[aStart+i+0]&0xffff)<<0);
        }  
        
        if ((aSize&1) != 0) {
            iBuffer[iBufferSize++] = ((aArray[aStart+aSize-1]&0xffff)<<0);
        }
    }
    
    public void putFourBytes(byte aByte0, byte aByte1, byte aByte2, byte aByte3) {
        // aByte0 ends up in the lowest byte, matching the little-endian order used by putBytes.
        int u =  (aByte3<<24) | ((aByte2&0xff)<<16) | ((aByte1&0xff)<<8)  | (aByte0&0xff);
        putInt(u);
    }
    
    public void putFourBytesFast(byte aByte0, byte aByte1, byte aByte2, byte aByte3) {
        int u =  (aByte3<<24) | ((aByte2&0xff)<<16) | ((aByte1&0xff)<<8)  | (aByte0&0xff);
        putIntFast(u);
    }

    /**
     * Uses the fast write without a space check; it relies on the two-slot reserve kept by
     * ensureSpace.
     */
    private void writeReturn() {
        beginCommand(CMD_RETURN);
        putFourBytesFast(CMD_RETURN, (byte)0, (byte)0, (byte)0);
        endCommand();
    }

    /**
     * A size of 0 reserves nothing, so later writes must use the checked put methods.
     */
    public void beginCommand(int aCommand, int aCommandSize) {        
        iCurrentCommand = aCommand;
        iCurrentCommandIndex = iBufferSize;
        iCurrentCommandSize = aCommandSize;

        if (aCommandSize != 0) {
            ensureSpace(iBufferSize + aCommandSize);
        }
    }

    public void beginCommand(int aCommand) {
        beginCommand(aCommand, 0);
    }

    public void endCommand() {
        // Marks the command as closed, so iCurrentCommandIndex is -1 again until the next
        // beginCommand.
        iCurrentCommand = 0;
        iCurrentCommandIndex = -1;
        
        // Each completed command is processed right away, unless this endCommand is the one issued
        // by writeReturn during flush.
        if (!iFlush) {
            flush();
        }
    }
    
    public void transformVertexArray(int aTransform, VertexArray aVertexArray, float[] aResults, float aW) {
        // Flushes first so that the native vertex data reflects every queued command before the
        // transform reads it.
        flush();
        int ret = _transformVertexArray(iContext, aTransform, aVertexArray.getDataHandle(), aVertexArray.getVertexCount(), 
                                        aVertexArray.getComponentCount(), aVertexArray.getComponentSize(), aVertexArray.getStride(), 
                                        aResults, aW);
        if(ret == ERROR_OUT_OF_MEMORY) {
            throw new OutOfMemoryError();
        } else if(ret != ERROR_NO_ERROR) {
            throw new RuntimeException("critical failure with code "+ret);
        }
    }
    
    public void getProperties(int[] aProperties) {
        checkUIServer();
        int ret = _getProperties(iContext, aProperties);
        
        if(ret == ERROR_OUT_OF_MEMORY) {
            throw new OutOfMemoryError();
        } else if(ret != ERROR_NO_ERROR) {
            throw new RuntimeException("critical failure with code "+ret);
        }
    }
    
    /**
     * Syncs the toolkit and then holds its lock while taking the Graphics handle and binding. A
     * null target, or one that graphicsGetHandle rejects, is bound with handle 0; if there is no
     * toolkit, 0 is passed directly.
     */
    public int bindTarget(Object aTarget, int aTargetID, int aHints, int aWidth, int aHeight) {
        checkUIServer();
        ToolkitInvoker invoker = ToolkitInvoker.getToolkitInvoker();
        Object toolkit = invoker.getToolkit();
        if (null != toolkit) {
            invoker.toolkitSync(toolkit);
            synchronized(toolkit) {
                int handle = 0;
                try {
                    if (aTarget != null) {
                        handle = invoker.graphicsGetHandle(aTarget);
                    }
                } catch(Throwable e) {
                    //not an lcdui target
                }
                return _bindTarget(iContext, handle, aTargetID, aHints, aWidth, aHeight);
            }
        } else {
            return _bindTarget(iContext, 0, aTargetID, aHints, aWidth, aHeight);
        }
    }
    
    public void releaseTarget(int[] aBuffer, Object aGraphics) {
        int ret;
        // The finally block releases the target even when flush throws. In that case the flush
        // exception propagates and the status check below is skipped.
        try {
            flush();
        } finally {
            checkUIServer();
            ret = _releaseTarget(iContext, aBuffer, aGraphics);
        }
        if(ret == ERROR_OUT_OF_MEMORY) {
            throw new OutOfMemoryError();
        } else if(ret != ERROR_NO_ERROR) {
            throw new RuntimeException("critical failure with code "+ret);
        }        
    }
    
    public void computeAABB(short [] aAABB, int aVertexCount, int aComponentSize, int aStride, int aDataHandle) {
        flush();
        int ret = _computeAABB(iContext, aAABB, aVertexCount, aComponentSize, aStride, aDataHandle); 
        if (ret == ERROR_OUT_OF_MEMORY) {
            throw new OutOfMemoryError();
        } else if (ret != ERROR_NO_ERROR) {
            throw new RuntimeException("critical failure with code " + ret);
        }
    }
    
    /**
     * Also called from checkUIServer, which stores the result in Graphics3D.sTempData.
     */
    public int getTempDataPtr() {
        return _getTempDataPtr(iContext);
    }
    
    private static native int _initialize(int aBufferSize, int aTimeStamp);
    private static native void _deinitialize(int aContext);
    private static native int _getProperties(int aContext, int[] aProperties);
    private static native int _allocateResource(int aContext, int aType, int aBytes, Object aOwner);
    private static native int _getPickIntersection(int aContext, float [] aValues);
    private static native int _transformVertexArray(int aContext, int aTransform, int aDataHandle, 
                                                    int aVertexCount, int aComponentCount, int aComponentSize, int aStride, 
                                                    float []aResults, float aW);
    private static native int _bindTarget(int aContext, int aHandle, int aTargetID, int aHints, int aWidth, int aHeight);
    private static native int _releaseTarget(int aContext, int[] aBuffer, Object aGraphics);
    private static native int _processBuffer(int aContext, int [] aBuffer, int aSize);
    private static native int _computeAABB(int aContext, short [] aAABB, int aVertexCount, int aComponentSize, int aStride, int aDataHandle);
    private static native int _getTempDataPtr(int aContext);

    /**
     * Holds the Graphics3D class lock while flushing and destroying the context, so the two steps
     * run as one unit under that lock.
     */
    void registeredFinalize() {
        synchronized (Graphics3D.class) {
            deinitialize();
        }
    }
    
}
