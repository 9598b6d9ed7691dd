/*
 * Encodes rendering and resource commands into a CommandStream for native execution. Each command
 * method calls beginCommand with an id, writes a four-byte header whose first byte repeats that id
 * and whose other bytes carry small arguments, appends ints, floats and handles in a fixed order,
 * and closes with endCommand. The reader depends on that order, so fields must not be reordered or
 * dropped. The native copy methods move array data straight into memory handles, and
 * morphVertexBuffer combines them with a command by staging per-target data in a temporary buffer
 * before sending it.
 */
package javax.microedition.m3g;

/**
 * Stateless apart from the wrapped stream, the reused morph scratch array and the static
 * temporaries, all of which are shared by every caller of an instance.
 */
final class CommandWrapper {
  public static final byte STATE_FOG          = 0;
  public static final byte STATE_LIGHTING     = 1;
  public static final byte STATE_DITHER       = 2;
  public static final byte STATE_DEPTH_TEST   = 3;
  public static final byte STATE_MULTISAMPLE  = 4;
  
  /**
   * Format codes sent in texture command headers. translateFormat sends aFormat minus
   * Image2D.ALPHA, so Image2D.ALPHA becomes 0, and the other codes match only if the Image2D
   * constants follow this same consecutive order.
   */
  public static final byte FORMAT_ALPHA            = 0;
  public static final byte FORMAT_LUMINANCE        = 1;
  public static final byte FORMAT_LUMINANCE_ALPHA  = 2;
  public static final byte FORMAT_RGB              = 3;
  public static final byte FORMAT_RGBA             = 4;
  
  /**
   * Bit flags that can be ORed together, for example 0x03 for both color and depth buffers.
   */
  public static final byte FLAG_COLOR_BUFFER       = 0x01;
  public static final byte FLAG_DEPTH_BUFFER       = 0x02;

  private static final byte MESH_PICK_ALLOW_CCW    = 0x01; 
  private static final byte MESH_PICK_ALLOW_CW     = 0x02; 
  private static final byte MESH_PICK_SHADE_SMOOTH = 0x04; 
  
  // Used by morphVertexBuffer
  private static final byte MORPH_FLOAT_RESULTS  = 0x01;
  private static final byte MORPH_UNSIGNED_DATA  = 0x02;
  
  // Command ids
  private static final byte CMD_COPY_BLOCK             = 1;
  private static final byte CMD_CLEAR_COLOR            = 3;
  private static final byte CMD_ENABLE_STATE           = 8;
  private static final byte CMD_DISABLE_STATE          = 9;
  private static final byte CMD_VIEWPORT               = 16;
  private static final byte CMD_DEPTH_RANGE            = 17;
  private static final byte CMD_EXPAND_COLOR_ARRAY     = 18;
  private static final byte CMD_CREATE_TEXTURE         = 20;
  private static final byte CMD_TEXTURE_SUBIMAGE       = 22;
  private static final byte CMD_APPLY_ALPHA_FACTOR     = 25;
  private static final byte CMD_MORPH_ARRAY            = 26;
  private static final byte CMD_CALCULATE_MESH_PICK    = 27;
  private static final byte CMD_COPY_TEXTURE_SUBIMAGE  = 28;
  private static final byte CMD_CALCULATE_SPRITE_PICK  = 31;
  private static final byte CMD_READ_PIXELS            = 36;
  private static final byte CMD_SCISSOR                = 37;
  private static final byte CMD_FREE_MEMORY            = 38;
  private static final byte CMD_DELETE_TEXTURE         = 39;
  private static final byte CMD_READ_TEXTURE           = 41;
  private static final byte CMD_SET_MATRIX             = 48;

  
  private static final float[] sTempFloats = new float[6];  
  /**
   * Static, so every instance shares it; each call to init replaces it with a new Transform, and
   * it is null until the first init.
   */
  private static Transform sTempTransform = null;
  
  private final CommandStream iStream;
  /**
   * Scratch array for morphVertexBuffer. It grows to the largest target count seen and is never
   * shrunk, so it may be longer than the current count.
   */
  private int[] iMorphData;

  
  public CommandWrapper(CommandStream aStream) {
    iStream = aStream;
    iMorphData = null;
  }
  
  public int getContextHandle() { return iStream.getContextHandle(); }
  
  public void init() { 
    sTempTransform = new Transform();
  }
  
  public int allocateMemory(int aBytes, Object aOwner) { return iStream.allocateMemory(aBytes, aOwner); }

  public void freeMemory(int aHandle) {
    // A zero handle has nothing to free, so no command is queued. deleteTexture has no such check
    // and sends the handle as given.
    if (aHandle == 0) return;
    iStream.beginCommand(CMD_FREE_MEMORY);
    iStream.putFourBytes(CMD_FREE_MEMORY, (byte)0, (byte)0, (byte)0);
    iStream.putInt(aHandle);
    iStream.endCommand();
  }
  
  public void deleteTexture(int aHandle) {
    iStream.beginCommand(CMD_DELETE_TEXTURE);
    iStream.putFourBytes(CMD_DELETE_TEXTURE, (byte)0, (byte)0, (byte)0);
    iStream.putInt(aHandle);
    iStream.endCommand();
  }
    
  /**
   * Each copies aSize elements of aData, starting at index aDataStart, into the memory behind
   * aTargetHandle at aTargetOffset, with no command record written through iStream here.
   */
  public native void _copyBytes(int aTargetHandle, int aTargetOffset, int aDataStart, int aSize, byte[] aData);
  public native void _copyShorts(int aTargetHandle, int aTargetOffset, int aDataStart, int aSize, short[] aData);
  public native void _copyInts(int aTargetHandle, int aTargetOffset, int aDataStart, int aSize, int[] aData);
  public native void _copyFloats(int aTargetHandle, int aTargetOffset, int aDataStart, int aSize, float[] aData);
  
  public void copyBytes(MemoryProxy aTarget, int aTargetOffset, int aDataStart, int aSize, byte[] aData) { 
    _copyBytes(aTarget.iHandle, aTargetOffset, aDataStart, aSize, aData);
  }

  public void copyShorts(MemoryProxy aTarget, int aTargetOffset, int aDataStart, int aSize, short[] aData) {  
    _copyShorts(aTarget.iHandle, aTargetOffset, aDataStart, aSize, aData); 
  }  

  public void copyMemory(MemoryProxy aTarget, MemoryProxy aSource, int aSize) { 
    _copyMemory(aTarget.iHandle, aSource.iHandle, aSize); 
  }
  
  private native void _copyMemory(int aTargetHandle, int aSourceHandle, int aSize);
  
  public void expandColorArray(MemoryProxy aSource, MemoryProxy aTarget, int aNumComponents, int aNumVertices) {
    iStream.beginCommand(CMD_EXPAND_COLOR_ARRAY);
    // The component count is narrowed to a byte in the header, so only values up to 127 arrive
    // unchanged.
    iStream.putFourBytes(CMD_EXPAND_COLOR_ARRAY, (byte)aNumComponents, (byte)0, (byte)0);
    iStream.putInt(aNumVertices);
    iStream.putHandle(aSource.getHandle(), aSource);
    iStream.putHandle(aTarget.getHandle(), aTarget);
    iStream.endCommand();
  }
  
  public void clearColor(int aColor) {
    iStream.beginCommand(CMD_CLEAR_COLOR);
    iStream.putFourBytes(CMD_CLEAR_COLOR, (byte)0, (byte)0, (byte)0);
    iStream.putInt(aColor);
    iStream.endCommand();
  }
    
  public void setMatrix(MemoryProxy aHandle, float[] aData) { 
    // The second argument 18 matches the words written: one header, one handle and sixteen floats.
    // aData needs at least 16 elements.
    iStream.beginCommand(CMD_SET_MATRIX, 18);
    iStream.putFourBytes(CMD_SET_MATRIX, (byte)0, (byte)0, (byte)0);
    iStream.putHandleFast(aHandle.getHandle(), aHandle);
    iStream.putFloats(aData, 0, 16);   // 4x4 matrix
    iStream.endCommand();
  }
  
  public int createTextureHandle(Object aOwner) { return iStream.genTextureHandle(aOwner); }
  
  public void createTexture(TextureProxy aTexHandle, int aWidth, int aHeight, int aFormat, MemoryProxy aDataHandle, MemoryProxy aPaletteHandle) {
    final byte format = translateFormat(aFormat);

    iStream.beginCommand(CMD_CREATE_TEXTURE);
    iStream.putFourBytes(CMD_CREATE_TEXTURE, format, (byte)0, (byte)0);
    iStream.putInt(aWidth);
    iStream.putInt(aHeight);
    iStream.putHandle(aTexHandle.getHandle(), aTexHandle);
    iStream.putHandle(aDataHandle.getHandle(), aDataHandle);
    // A null palette is sent as the integer 0 in the handle slot, so the record keeps the same
    // length either way.
    if (aPaletteHandle != null) {
      iStream.putHandle(aPaletteHandle.getHandle(), aPaletteHandle);
    } else {
      iStream.putInt(0);
    }
    iStream.endCommand(); 
    // Unlike the other commands, this one flushes the stream at once, so the texture is created
    // before the method returns.
    iStream.flush();
  }

  public void textureSubImage(TextureProxy aTexHandle, int aFormat, int aTx, int aTy, int aWidth, int aHeight, int aOffset, int aBytes, byte[] aData) {
    final byte format = translateFormat(aFormat);

    iStream.beginCommand(CMD_TEXTURE_SUBIMAGE);
    iStream.putFourBytes(CMD_TEXTURE_SUBIMAGE, format, (byte)0, (byte)0);
    iStream.putInt(aTx);
    iStream.putInt(aTy);
    iStream.putInt(aWidth);
    iStream.putInt(aHeight);
    iStream.putHandle(aTexHandle.getHandle(), aTexHandle);
    iStream.putBytes(aData, aOffset, aBytes);
    iStream.endCommand();
  }

  public void copyTextureSubImage(TextureProxy aTexHandle, int aTx, int aTy, int aFx, int aFy, int aWidth, int aHeight) {
    iStream.beginCommand(CMD_COPY_TEXTURE_SUBIMAGE);
    iStream.putFourBytes(CMD_COPY_TEXTURE_SUBIMAGE, (byte)0, (byte)0, (byte)0);
    iStream.putInt(aTx);
    iStream.putInt(aTy);
    iStream.putInt(aFx);
    iStream.putInt(aFy);
    iStream.putInt(aWidth);
    iStream.putInt(aHeight);
    iStream.putHandle(aTexHandle.getHandle(), aTexHandle);
    iStream.endCommand();
  }

  public void readTexture(TextureProxy aTexHandle, int aWidth, int aHeight, int aFormat, MemoryProxy aDataHandle, MemoryProxy aPaletteHandle) {
    final byte format = translateFormat(aFormat);
    
    iStream.beginCommand(CMD_READ_TEXTURE);
    iStream.putFourBytes(CMD_READ_TEXTURE, format, (byte)0, (byte)0);
    iStream.putInt(aWidth);
    iStream.putInt(aHeight);
    iStream.putHandle(aTexHandle.getHandle(), aTexHandle);
    iStream.putHandle(aDataHandle.getHandle(), aDataHandle);
    // With no palette, a 0 handle is written and the owner passed is null.
    iStream.putHandle((aPaletteHandle == null) ? 0 : aPaletteHandle.getHandle(), aPaletteHandle);
    iStream.endCommand();
  }

  public void depthRange(float aNear, float aFar) {
    iStream.beginCommand(CMD_DEPTH_RANGE);
    iStream.putFourBytes(CMD_DEPTH_RANGE, (byte)0, (byte)0, (byte)0);
    iStream.putFloat(aNear);
    iStream.putFloat(aFar);
    iStream.endCommand();
  }
  
  public void viewport(int x, int y, int width, int height) {
    iStream.beginCommand(CMD_VIEWPORT);
    iStream.putFourBytes(CMD_VIEWPORT, (byte)0, (byte)0, (byte)0);
    iStream.putInt(x);
    iStream.putInt(y);
    iStream.putInt(width);
    iStream.putInt(height);
    iStream.endCommand();
  }
  
  public void scissor(int x, int y, int width, int height) {
    iStream.beginCommand(CMD_SCISSOR);
    iStream.putFourBytes(CMD_SCISSOR, (byte)0, (byte)0, (byte)0);
    iStream.putInt(x);
    iStream.putInt(y);
    iStream.putInt(width);
    iStream.putInt(height);
    iStream.endCommand();
  }
  
  public void applyAlphaFactor(MemoryProxy aData, int aNumVertices, float aAlpha) {
    // Scales a 0..1 factor to 0..255 and keeps the low eight bits. 1.0 gives 255, which is -1 as a
    // byte but still the bit pattern 0xFF. 0.5 gives 127.
    final int alpha = (byte)(aAlpha*255.0f);
    iStream.beginCommand(CMD_APPLY_ALPHA_FACTOR);
    iStream.putFourBytes(CMD_APPLY_ALPHA_FACTOR, (byte)alpha, (byte)0, (byte)0);
    iStream.putHandle(aData.getHandle(), aData);
    iStream.putInt(aNumVertices);
    iStream.endCommand();
  }

  /**
   * Morphs each vertex array of aBase toward aTargets with aWeights, writing into aResult.
   * aTargets must be non-empty, aWeights must hold at least aTargets.length floats, and aTempData
   * must hold 3 * aTargets.length entries.
   */
  public void morphVertexBuffer(VertexBuffer aResult, VertexBuffer aBase, VertexBuffer[] aTargets, float[] aWeights, MemoryProxy aTempData) {
    final int numArrays = aResult.getVertexArrayCount();
    final int numTargets = aTargets.length;

    // Resize cached morph data array if needed
    if ((iMorphData == null) || (iMorphData.length < numTargets)) {
      iMorphData = new int[numTargets];
    }

    for (int i = 0; i < numArrays; i++) {
      // Only the first target is checked. An array present there is then read from every target,
      // so all targets must share the same array layout.
      if (aTargets[0].getVertexArray(i) == null) continue;

      // Temp data layout: [target data handles] [target strides] [weights], numTargets entries each
      for (int j = 0; j < numTargets; j++) {
        iMorphData[j] = aTargets[j].getVertexArray(i).getDataHandle();
      }
      // The three copies fill the staging buffer. With 3 targets, handles go at offset 0, strides
      // at offset 3 and weights at offset 6.
      _copyInts(aTempData.iHandle, 0, 0, numTargets, iMorphData);

      for (int j = 0; j < numTargets; j++) {
        iMorphData[j] = aTargets[j].getVertexArray(i).getStride();
      }
      _copyInts(aTempData.iHandle, 1 * numTargets, 0, numTargets, iMorphData);
      _copyFloats(aTempData.iHandle, 2 * numTargets, 0, numTargets, aWeights);

      // Send command
      iStream.beginCommand(CMD_MORPH_ARRAY);
      // A result component size of 4 asks for float output; otherwise the flag byte starts at 0.
      byte flags = (aResult.getVertexArray(i).getComponentSize() == 4) ? (byte)MORPH_FLOAT_RESULTS : (byte)0;
      flags |= (i == 1) ? (byte)MORPH_UNSIGNED_DATA : 0;  // the second vertex array is morphed as unsigned data
      // The header packs the base array's component count and component size together with the
      // flags, each narrowed to one byte.
      iStream.putFourBytes(CMD_MORPH_ARRAY, (byte)aBase.getVertexArray(i).getComponentCount(), (byte)aBase.getVertexArray(i).getComponentSize(), (byte)flags);
      iStream.putInt(aBase.getVertexArray(i).getStride());
      iStream.putInt(aResult.getVertexArray(i).getStride());
      iStream.putInt(aBase.getVertexArray(i).getVertexCount());
      iStream.putHandle(aResult.getVertexArray(i).getDataHandle(), aResult.getVertexArray(i));
      iStream.putHandle(aBase.getVertexArray(i).getDataHandle(), aBase.getVertexArray(i));
      iStream.putInt(numTargets);
      // The command receives only the staging buffer handle and numTargets, so it reads target
      // handles, strides and weights from the layout filled above. Those copies must therefore
      // happen before this command is sent.
      iStream.putHandle(aTempData.getHandle(), aTempData);
      iStream.endCommand();

    }
  }

  public void calculateSpritePick(int aID, TextureProxy aSubTexHandle, float aSubTexS, float aSubTexT, 
          float aAlpha, float aDistance, float aTexS, float aTexT) {
    iStream.beginCommand(CMD_CALCULATE_SPRITE_PICK);
    iStream.putFourBytes(CMD_CALCULATE_SPRITE_PICK, (byte)0, (byte)0, (byte)0);
    iStream.putInt(aID);
    iStream.putHandle(aSubTexHandle.getHandle(), aSubTexHandle);
    iStream.putFloat(aSubTexS);
    iStream.putFloat(aSubTexT);
    iStream.putFloat(aAlpha);
    iStream.putFloat(aDistance);
    iStream.putFloat(aTexS);
    iStream.putFloat(aTexT);
    iStream.endCommand();
  }

  public int getPickIntersection(float[] aValues) {
    return iStream.getPickIntersection(aValues);
  }

  public void transformVertexArray(Transform aTransform, VertexArray aVertexArray, float[] aResults, boolean aWithW) {
    // The boolean becomes the w value applied to each vertex, 1.0f when true and 0.0f when false.
    iStream.transformVertexArray(aTransform.getDataHandle(), aVertexArray, aResults, aWithW ? 1.0f : 0.0f);
  }
  
  public void computeAABB(short[] aAABB, int aVertexCount, int aComponentSize, int aStride, int aDataHandle) {
    iStream.computeAABB(aAABB, aVertexCount, aComponentSize, aStride, aDataHandle);
  }
  
  private byte translateFormat(int aFormat) { return (byte)(aFormat - Image2D.ALPHA); }

}
