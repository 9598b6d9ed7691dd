/*
 * Abstract base for index buffers that holds an 8-byte native memory block, set up by _init in
 * both constructors, so the handle exists before subclass code runs. Subclasses supply triangle
 * count, data handle and maximum index.
 */
package javax.microedition.m3g;

import java.io.IOException;

public abstract class IndexBuffer extends Object3D {

	private MemoryProxy iData;
						
	private void init() {
		iData = new MemoryProxy(8);
		_init(iData.iHandle);
	}
		
	int getIndexBufferHandle() {
		return iData.iHandle;
	}
		
	private native void _init(int aHandle);
	
	/**
	 * Hands this buffer's handle, triangle count and data handle to native code together.
	 */
	void setData(int aTriangleCount,int aDataHandle) {
		_setData(iData.iHandle,aTriangleCount,aDataHandle);
	}		
		
	private native void _setData(int aHandle,int aTriangleCount,int aDataHandle);

	
	abstract int getTriangleCount();
	abstract int getDataHandle();
	abstract int getMaxIndex();
	
	int getHandle() {
		return iData.iHandle;
	}
	
	IndexBuffer() {
		init();
	}
	
	IndexBuffer(SectionInputStream aData,Loader aLoader) throws IOException {
		super(aData,aLoader);
		init();
	}	
	
	void cloneInto(Object3D aObj) {	
		super.cloneInto(aObj);		
	}
}
