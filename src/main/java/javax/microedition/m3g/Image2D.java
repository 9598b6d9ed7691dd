/*
 * Holds a 2D image in one of five pixel formats and stores it as a grid of native textures, each
 * tile no larger than Graphics3D's maximum texture dimension. Every construction path (raw bytes,
 * indices plus palette, blank mutable image, loader stream or LCDUI image) ends in init. init
 * validates the input, expands any palette to 1024 bytes, splits the pixels into tiles, pads edge
 * tiles by clamping and creates each texture through the shared CommandWrapper. Mutable images
 * change later through set or setFromFrameBuffer, which mark mipmaps dirty until updateMipMaps
 * rebuilds the tiles.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Image2D extends Object3D {

	// External constants			
	public static final int ALPHA = 96;
	public static final int LUMINANCE = 97;
	public static final int LUMINANCE_ALPHA = 98;
	public static final int RGB = 99;
	public static final int RGBA = 100;

	// Private constants
	private static final int PALETTE_BYTES = 1024;
	/**
	 * Indexed by format - ALPHA, so ALPHA and LUMINANCE take 1 byte, LUMINANCE_ALPHA 2, RGB 3 and
	 * RGBA 4.
	 */
	private static final int[] BPP = {1,1,2,3,4}; // bytes per pixel
	/**
	 * Each call to init takes the next value for iID, starting at 1.
	 */
	private static int sNextID = 1; 
			
	// Internal state
	
	private int iFormat;
	private int iWidth, iHeight;	
	/**
	 * True exactly when init received no pixel array, so the image starts filled with 0xFF bytes
	 * and may be changed with set.
	 */
	private boolean iMutable;
	/**
	 * When true the pixel data holds one-byte palette indices, so getBPP returns 1 whatever the
	 * format.
	 */
	private boolean iPaletted;
	
	/**
	 * Tiles in row-major order: tile (x, y) is at x + y * iGridWidth.
	 */
	private TextureProxy iGridHandles[];
	/**
	 * Set after pixels are written into the tiles; cleared once updateMipMaps has rebuilt them.
	 */
	private boolean iMipMapsDirty;

	// Max texture size handling
	private int iGridWidth,iGridHeight;
	/**
	 * Sizes of the tiles in the last grid column and row; every other tile is maxTexDim on that
	 * side.
	 */
	private int iLastWidth,iLastHeight;

	// Identification
	private int iID;

	// Dirty flag
	private boolean iDirty;
	
public Image2D(int aFormat, int aWidth, int aHeight, byte[] aImage) {

	synchronized (Graphics3D.class)	{
		if (aImage == null) {
			throw new NullPointerException("null data");
		}
		init(aFormat,aWidth,aHeight,aImage,null);
	}
}

public Image2D(int aFormat, int aWidth, int aHeight, byte[] aImage, byte[] aPalette) {

	synchronized (Graphics3D.class)	{
		if (aImage == null) {
			throw new NullPointerException("null data");
		}
		if (aPalette == null) {
			throw new NullPointerException("null data");
		}
		init(aFormat,aWidth,aHeight,aImage,aPalette);
	}
}	

/**
 * Without pixel data init makes the image mutable and fills every tile with 0xFF.
 */
public Image2D(int aFormat, int aWidth, int aHeight) {

	synchronized (Graphics3D.class)	{
		init(aFormat,aWidth,aHeight,null,null);
	}
}
		
// Load
Image2D(SectionInputStream aData, Loader aLoader) throws IOException {

	// Reads, in order: format byte, mutable flag, width and height, then only for immutable images
	// the palette and pixel arrays.
	super(aData,aLoader);

	int format = aData.readUnsignedByte();
	boolean isMutable = Loader.readBoolean(aData);
	int width = aData.readInt();
	int height = aData.readInt();
	
	byte[] pixels = null;
	byte[] palette = null;
	
	// If image is immutable, read palette and pixels
	if (!isMutable) {

		// A mutable record's format and size are checked only later by init, which throws
		// IllegalArgumentException instead of IOException.
		if ((format < ALPHA) || (format > RGBA) || (width <= 0) || (height <= 0)) {
			throw new IOException("bad image");
		}
		
		int dataBPP = BPP[format - ALPHA];

		int paletteLength = Loader.readArrayLength(aData);
		
		// The palette may hold at most 256 entries; for RGB that is 768 bytes.
		if (paletteLength > 256 * dataBPP) {
			throw new IOException("bad palette");
		}
		
		if (paletteLength > 0) {
			palette = new byte[paletteLength];
			aData.readFully(palette,0,palette.length);
		}
		
		// Paletted data takes one index byte per pixel, so a 4x2 RGB image needs 24 bytes plain or
		// 8 with a palette; long arithmetic lets an oversized product be rejected.
		long expectedLength = (long)width * (long)height * ((palette == null) ? dataBPP : 1);
		int pixelLength = Loader.readArrayLength(aData);
		
		if (expectedLength > Integer.MAX_VALUE || pixelLength != expectedLength) {
			throw new IOException("bad data");
		}
		
		pixels = new byte[pixelLength];
		aData.readFully(pixels,0,pixels.length);
	}
	
	// Pixels are null for a mutable record, which init turns into a blank mutable image.
	init(format,width,height,pixels,palette);	
}

public Image2D(int aFormat, Object aImage) {

	synchronized (Graphics3D.class)	{
		if (aImage == null) {
			throw new NullPointerException("null image");
		}
		
		if ((aFormat < ALPHA) || (aFormat > RGBA)) {
			throw new IllegalArgumentException("bad format");
		}
		
		int bpp = BPP[aFormat - ALPHA];
		
		// Only LCDUI images are accepted; the pixels are converted into a new array, so the result
		// is immutable.
		if ((aImage instanceof javax.microedition.lcdui.Image)) {
			
			initFromLCDUIImage((javax.microedition.lcdui.Image)aImage,bpp,aFormat);
		}
		else {
			
			throw new IllegalArgumentException("unsupported image");
		}
	}
}
	
/**
 * Used only by doDuplicate; it skips init, so cloneInto must fill every field and tile.
 */
private Image2D() {
	
}

/**
 * Converts packed ARGB ints into aNumPixels pixels of aFormat, writing BPP bytes per pixel into
 * aTarget. Luminance is the plain mean of r, g and b: pure red (255, 0, 0) gives 85.
 */
private void convertPixels(byte[] aTarget,int[] aSource,int aFormat,int aNumPixels,boolean aHasAlpha) {

	int bytesPerPixel = BPP[aFormat - ALPHA];
		
	int si = 0;
	int di = 0;
	
	while (si < aNumPixels) {
		int argb = aSource[si];
							
		int a = (argb>>24) & 0xFF;
		int r = (argb>>16) & 0xFF;
		int g = (argb>> 8) & 0xFF;
		int b = (argb>> 0) & 0xFF;
							
		switch(aFormat) {
			case ALPHA:					
				// Without a source alpha channel, ALPHA images take the luminance as their alpha.
				aTarget[di + 0] = (aHasAlpha) ? (byte)a : (byte)((r + g + b)/3);
				break;
			case LUMINANCE:
				aTarget[di + 0] = (byte)((r + g + b)/3);						
				break;
			case LUMINANCE_ALPHA:		
				aTarget[di + 0] = (byte)((r + g + b)/3);
				// A source without alpha is treated as fully opaque.
				aTarget[di + 1] = (aHasAlpha) ? (byte)a : (byte)0xFF;
				break;
			case RGBA:						
			case RGB:						
				aTarget[di + 0] = (byte)r;
				aTarget[di + 1] = (byte)g;
				aTarget[di + 2] = (byte)b;	
				// RGB shares the copy of r, g and b with RGBA and stops before the alpha byte.
				if (aFormat == RGB)
					break;
				aTarget[di + 3] = (aHasAlpha) ? (byte)a : (byte)0xFF;
				break;
		}
				
		++si;
		di += bytesPerPixel;
	}			
}
		
private void initFromLCDUIImage(javax.microedition.lcdui.Image aImage,int aBytesPerPixel,int aFormat) {
	int width = aImage.getWidth();
	int height = aImage.getHeight();
	
	// Width and height are LCDUI image sizes, so both products are whole pixel counts of the
	// image.
	byte[] imageData = new byte[width * height * aBytesPerPixel];
	int[] rgbPixels = new int[width * height];		
	
	// Scan length equals width, so rows are packed with no gaps.
	aImage.getRGB(rgbPixels,0,width,0,0,width,height);
	// Only immutable LCDUI images are treated as carrying alpha; mutable ones get opaque or
	// luminance alpha in convertPixels.
	convertPixels(imageData,rgbPixels,aFormat,width * height,!aImage.isMutable());
	
	init(aFormat,width,height,imageData,null);
}
		
/**
 * Shared by all constructors: a null aImage makes a blank mutable image, a non-null aPalette means
 * aImage holds one index byte per pixel.
 */
private void init(int aFormat, int aWidth, int aHeight, byte[] aImage, byte[] aPalette) {
	
	// Check size
	if ((aWidth <= 0 || aHeight <= 0)) {
		throw new IllegalArgumentException("bad size");
	}
	
	// Check format
	if ((aFormat < ALPHA) || (aFormat > RGBA)) {
		throw new IllegalArgumentException("bad format");
	}
				
	int dataBPP = BPP[aFormat - ALPHA];

	// check size again
	if ((long)dataBPP * (long)aWidth * (long)aHeight > Integer.MAX_VALUE) {
		throw new IllegalArgumentException("bad size");
	}

	// Check data array 
	if (aImage != null && 
		aImage.length < (aWidth * aHeight * ((aPalette == null) ? dataBPP : 1))) {
		throw new IllegalArgumentException("bad data");
	}

	// Check palette array 
	if (aPalette != null && 
		(aPalette.length < (256 * dataBPP)) && (aPalette.length % dataBPP) != 0) {
		throw new IllegalArgumentException("bad palette");
	}
	
	iFormat = aFormat;
	iWidth = aWidth;
	iHeight = aHeight;
	iMutable = (aImage == null);
	iPaletted = (aPalette != null);
	iID = sNextID++;
	
	// Dirty
	iDirty = true;

	CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
	
	MemoryProxy paletteHandle = null;
	
	// Every palette entry is widened to four bytes with alpha last, so the 1024-byte table holds
	// 256 entries; entries past the given palette stay 0.
	if (aPalette != null) {
		byte[] data = new byte[PALETTE_BYTES];
		int di = 0;
		
		for (int si = 0; si < aPalette.length; si+=dataBPP) {
			// Stops a palette longer than 256 entries from running past the table.
			if (di >= PALETTE_BYTES)
				break;
			
			switch (aFormat) {
				case ALPHA:							
					data[di + 0] = (byte)0xFF;
					data[di + 1] = (byte)0xFF;
					data[di + 2] = (byte)0xFF;
					data[di + 3] = aPalette[si + 0];
					break;
				case LUMINANCE:
					data[di + 0] = aPalette[si + 0];
					data[di + 1] = aPalette[si + 0];
					data[di + 2] = aPalette[si + 0];								
					data[di + 3] = (byte)0xFF;
					break;
				case LUMINANCE_ALPHA:							
					data[di + 0] = aPalette[si + 0];
					data[di + 1] = aPalette[si + 0];
					data[di + 2] = aPalette[si + 0];				
					data[di + 3] = aPalette[si + 1];
					break;
				case RGB:							
					data[di + 0] = aPalette[si + 0];
					data[di + 1] = aPalette[si + 1];
					data[di + 2] = aPalette[si + 2];
					data[di + 3] = (byte)0xFF;
					break;
				case RGBA:							
					data[di + 0] = aPalette[si + 0];
					data[di + 1] = aPalette[si + 1];
					data[di + 2] = aPalette[si + 2];
					data[di + 3] = aPalette[si + 3];
					break;
			}		
			
			di += 4;
		}

		// Create palette	
		paletteHandle = new MemoryProxy(PALETTE_BYTES);
		wrapper.copyBytes(paletteHandle,0,0,PALETTE_BYTES,data);
	}			
	
	// Max texture size handling
	int maxTexDim = Graphics3D.getInstance().getMaxTextureDimension();
	// Tile counts round up: with maxTexDim 256 a width of 300 needs (300 + 255) / 256 = 2 columns.
	iGridWidth = (aWidth + maxTexDim - 1)/maxTexDim;
	iGridHeight = (aHeight + maxTexDim - 1)/maxTexDim;			

	// The argument is the width left for the last column: 300 + 256 - 2 * 256 = 44 for the example
	// above.
	iLastWidth = EmulatedMath.roundUpToTwoPow(aWidth + maxTexDim - (iGridWidth * maxTexDim));
	iLastHeight = EmulatedMath.roundUpToTwoPow(aHeight + maxTexDim - (iGridHeight * maxTexDim));					

	int bpp = getBPP();
	int bufferSize = 0;
	
	// Scratch space for edge tiles that extend past the image; a mutable image never copies
	// pixels, so it gets none.
	if (aImage != null) {	
		int rightSize = (iGridWidth * maxTexDim + iLastWidth - iWidth) * getSubHeight(0) * bpp;
		int bottomSize = getSubWidth(0) * (iGridHeight * maxTexDim + iLastHeight - iHeight) * bpp;
		bufferSize = (rightSize > bottomSize) ? rightSize : bottomSize;
	}
	
	byte[] buffer = (bufferSize == 0) ? null : new byte[bufferSize];

	// Create grid of textures
	iGridHandles = new TextureProxy[iGridWidth * iGridHeight];
	
	// Allocate enough space for texture data
	MemoryProxy tempData = new MemoryProxy(getDataSize(0,0));
	
	for (int y = 0; y < iGridHeight; y++) {	
		int ofsY = y * maxTexDim;
		int height = getSubHeight(y);
		
		for (int x = 0; x < iGridWidth; x++) {
			int ofsX = x * maxTexDim;
			int width = getSubWidth(x);
						
			int index = x + y * iGridWidth;
			// Index of the tile's top-left pixel in the source image, counted in pixels.
			int start = ofsX + ofsY * aWidth;
			
			// Simply create the texture
			iGridHandles[index] = new TextureProxy();
			
			// Fill texture data with 0xFF
			if (aImage == null) {
				// The whole tile's staging area, row padding included, is set to 0xFF bytes.
				int dataSize = getDataSize(x,y);
				byte[] temp = new byte[dataSize];
				for (int i = 0; i < dataSize; i++) {
					temp[i] = (byte)(-1);
				}
				wrapper.copyBytes(tempData,0,0,dataSize,temp);
			}
			else { 
				// A tile lying fully inside the image is copied straight from the source, using
				// the image width as row stride.
				if ((ofsX + width) <= iWidth && (ofsY + height) <= iHeight) {
					setSubImage(tempData,ofsX,ofsY,height,width,start,aWidth,aImage);
				}
				else { 
					// Otherwise the in-image part is copied and its last column and row repeated
					// to fill the tile, then copied with the tile width as stride.
					calculateClamped(iWidth - ofsX,iHeight - ofsY,width,height,aImage,buffer,start,aWidth,bpp);
					setSubImage(tempData,ofsX,ofsY,height,width,0,width,buffer);
				}
			}										
			// The palette memory is passed to every tile, so all tiles share one palette.
			wrapper.createTexture(
				iGridHandles[index],
				width,
				height,
				aFormat,
				tempData,
				paletteHandle);			
		}		
	}	

	iMipMapsDirty = false;
}

/**
 * Bytes a tile occupies in staging memory, with each row padded by getDataWidth.
 */
private int getDataSize(int aX,int aY) {
	return getBPP() * getSubHeight(aY) * getDataWidth(aX);					
}

/**
 * Byte offset of pixel (aX, aY) inside the staging area of a tile in grid column aGridX.
 */
private int getDataOffset(int aGridX,int aGridY,int aX,int aY) {
	return getBPP() * (getDataWidth(aGridX) * aY + aX);
}

/**
 * Rounds the tile width up to a multiple of 4 pixels, so a width of 10 gives 12.
 */
private int getDataWidth(int aX) {
	return (getSubWidth(aX) + 3) & (~3);
}

/**
 * Copies aHeight rows of aLinePixels pixels into staging memory, advancing the source by
 * aSkipPixels pixels per row.
 */
private void setSubImage(MemoryProxy aDataHandle,int aX,int aY,int aHeight,int aLinePixels,int aStart,int aSkipPixels,byte[] aSource) {
	int maxTexDim = Graphics3D.getInstance().getMaxTextureDimension();
	int gridX = aX/maxTexDim;
	int gridY = aY/maxTexDim;
	// Position inside the tile; init passes tile origins, where both are 0.
	int dataX = aX % maxTexDim;
	int dataY = aY % maxTexDim;
	int bpp = getBPP();
	int offset = aStart * bpp;
	int offsetAdd = aSkipPixels * bpp;
	CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
	
	for (int i = 0; i < aHeight; i++) {
		int dataOffset = getDataOffset(gridX,gridY,dataX,dataY + i);
		wrapper.copyBytes(aDataHandle,dataOffset,offset,aLinePixels * bpp,aSource);
		offset += offsetAdd; 
	}
}

/**
 * Writes the rows into the live texture of the tile holding (aX, aY), one single-row
 * textureSubImage call per row.
 */
private void setSubTexture(int aX,int aY,int aHeight,int aWidth,int aStart,int aSkipPixels,byte[] aSource) {
	int maxTexDim = Graphics3D.getInstance().getMaxTextureDimension();
	int gridX = aX/maxTexDim;
	int gridY = aY/maxTexDim;
	int dataX = aX % maxTexDim;
	int dataY = aY % maxTexDim;
	int bpp = getBPP();
	int offset = aStart * bpp;
	int offsetAdd = aSkipPixels * bpp;
	CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
	for (int i = 0; i < aHeight; i++) {		
		wrapper.textureSubImage(getTextureProxy(gridX,gridY),iFormat,dataX,dataY + i,aWidth,1,offset,aWidth * bpp,aSource);
		offset += offsetAdd;
	}
}

/**
 * Copies framebuffer pixels into each tile at its own image offset, then marks the mipmaps for
 * rebuild.
 */
final void setFromFrameBuffer() {
	CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
	
	for (int y = 0; y < iGridHeight; y++) {	
		int ofsY = y * Graphics3D.getInstance().getMaxTextureDimension();
		int height = getSubHeight(y);
		
		for (int x = 0; x < iGridWidth; x++) {
			int ofsX = x * Graphics3D.getInstance().getMaxTextureDimension();
			int width = getSubWidth(x);
							
			TextureProxy handle = iGridHandles[x + y * iGridWidth];
			wrapper.copyTextureSubImage(handle,0,0,ofsX,ofsY,width,height);				
			iMipMapsDirty = true;
		}
	}
	
	iDirty = false;
}

/**
 * Replaces a rectangle of a mutable image with packed rows of aWidth pixels and updates every tile
 * the rectangle overlaps.
 */
public void set(int aX,int aY,int aWidth,int aHeight,byte[] aImage) {
	synchronized (Graphics3D.class)	{
		if (aImage == null) {
			throw new NullPointerException("null data");
		}
		
		if (!iMutable) 	{
			throw new IllegalStateException("immutable image");
		}
		
		if (aX < 0 || aY < 0 || (aWidth <= 0) || (aHeight <= 0) || 
			(aX + aWidth) > iWidth || (aY + aHeight) > iHeight)	{
			throw new IllegalArgumentException("bad rectangle");
		}
		
		if (aImage.length < (aWidth * aHeight * BPP[iFormat - ALPHA])) {
			throw new IllegalArgumentException("bad data");
		}
		
		// Write the rectangle into all affected grid textures
		int maxTexDim = Graphics3D.getInstance().getMaxTextureDimension();
		
		// Grid range of tiles overlapped: with maxTexDim 256, x = 200 and width 100 cover columns
		// 0 through (300 + 255) / 256 - 1 = 1.
		int gridStartX = aX/maxTexDim;
		int gridStartY = aY/maxTexDim;
		int gridEndX = (aX + aWidth + maxTexDim - 1)/maxTexDim;
		int gridEndY = (aY + aHeight + maxTexDim - 1)/maxTexDim;
				
		CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
		
		for (int y = gridStartY; y < gridEndY; y++) {
			
			int ofsY = y * maxTexDim;
			int height = getSubHeight(y);
			// Intersects the rectangle with this tile's rows: the later start and earlier end.
			int startY = (ofsY > aY) ? ofsY : aY;
			int endY = (ofsY + height < (aY + aHeight)) ? ofsY + height : aY + aHeight;
			
			for (int x = gridStartX; x < gridEndX; x++) {

				int ofsX = x * maxTexDim;
				int width = getSubWidth(x);
				int startX = (ofsX > aX) ? ofsX : aX;
				int endX = (ofsX + width < (aX + aWidth)) ? ofsX + width : aX + aWidth;										
				
				iGridHandles[x + y * iGridWidth].getHandle();
				// Pixel index in aImage of the intersection's top-left corner.
				int start = (startX - aX) + (startY - aY) * aWidth;
				
				// Parts that reach neither the right nor the bottom image edge are written without
				// padding.
				if (endX != iWidth && endY != iHeight) {
				
					// Write back
					setSubTexture(startX,startY,endY-startY,endX-startX,start,aWidth,aImage);
				}
				else {
					
					// Prevent clamp in updated areas
					int cEndX = (endX == iWidth) ? (ofsX + width) : endX;
					int cEndY = (endY == iHeight) ? (ofsY + height) : endY;
							
					int bpp = getBPP();		
					byte[] buffer = new byte[(cEndX - startX)*(cEndY-startY)*bpp];					

					// The source part is endX - startX by endY - startY; the buffer is filled to
					// the stretched size by repeating its last column and row.
					calculateClamped(endX-startX,endY-startY,cEndX-startX,cEndY-startY,aImage,buffer,start,aWidth,bpp);
										
					// Write back
					setSubTexture(startX,startY,cEndY-startY,cEndX-startX,0,cEndX-startX,buffer);
				}									
			}
		}
		
		// Both flags are set so that the new pixels are picked up and mipmaps rebuilt later.
		iDirty = true;
		iMipMapsDirty = true;
	}
}
	
/**
 * Copies an aOutWidth x aOutHeight block of aBPP-byte pixels from aIn into packed aOut, starting
 * at pixel aStart with a row stride of aSkip. Columns past aInWidth and rows past aInHeight repeat
 * the last input column or row: with aInWidth 3 and aOutWidth 5, output columns 2, 3 and 4 copy
 * input column 2.
 */
private static void calculateClamped(int aInWidth,int aInHeight,int aOutWidth,int aOutHeight,byte[] aIn,byte[] aOut,int aStart,int aSkip,int aBPP) {

	int inLine = aStart * aBPP;		
	int skip = aSkip * aBPP;
	int outPos = 0;	
					
	for (int y = 0; y < aOutHeight; y++) {
	
		int inPos = inLine;
		
		for (int x = 0; x < aOutWidth; x++) {
					
			for (int c = 0; c < aBPP; c++) {
				aOut[outPos + c] = aIn[inPos + c];
			}
			
			outPos += aBPP;
			// The read position stops advancing at the last input column, which clamps the rest of
			// the row.
			if (x < (aInWidth - 1))
				inPos += aBPP;
		}
		
		if (y < (aInHeight - 1))
			inLine += skip;
	}
}

public boolean isMutable() {

	synchronized (Graphics3D.class)	{
		return iMutable;	
	}
}

public int getFormat() {

	synchronized (Graphics3D.class)	{
		return iFormat;
	}
}

public int getWidth() {

	synchronized (Graphics3D.class)	{
		return iWidth;
	}
}

public int getHeight() {

	synchronized (Graphics3D.class)	{
		return iHeight;
	}
}

/**
 * Bytes per stored pixel: 1 for palette indices, otherwise the format's size.
 */
final int getBPP() {
	return (iPaletted) ? 1 : BPP[iFormat - ALPHA];
}

/**
 * Rebuilds each tile only when pixels changed since the last rebuild, reading it into scratch
 * memory and recreating the texture from it.
 */
void updateMipMaps() {
	if (iMipMapsDirty) {
		CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
		int dataSize = getDataSize(0,0);
		MemoryProxy data = new MemoryProxy(dataSize);
		for (int y = 0; y < iGridHeight; y++) {
			for (int x = 0; x < iGridWidth; x++) {
				int index = y * iGridWidth + x;
				int width = getSubWidth(x);
				int height = getSubHeight(y);
				wrapper.readTexture(iGridHandles[index],width,height,iFormat,data,null);
				// Recreated without a palette.
				wrapper.createTexture(iGridHandles[index],width,height,iFormat,data,null);
			}
		}
		iMipMapsDirty = false;
	}
}

Object3D doDuplicate() {

	synchronized (Graphics3D.class)	{
		Object3D obj = new Image2D();
		cloneInto(obj);
		return obj;
	}
}
	
/**
 * Only the fields assigned here carry over to the clone; mutable tiles are copied into new
 * textures so the two images can be changed apart, while immutable tiles share the same
 * TextureProxy objects.
 */
void cloneInto(Object3D aObj) {
	super.cloneInto(aObj);
	
	Image2D c = (Image2D)aObj;
	
	c.iFormat = iFormat;
	c.iWidth = iWidth;
	c.iHeight = iHeight;
	c.iMutable = iMutable;
	c.iPaletted = iPaletted;
	c.iID = sNextID++;
	c.iGridWidth = iGridWidth;
	c.iGridHeight = iGridHeight;
	c.iLastWidth = iLastWidth;
	c.iLastHeight = iLastHeight;		
	c.iGridHandles = new TextureProxy[iGridWidth * iGridHeight];
	
	CommandWrapper wrapper = Graphics3D.getInstance().iCommandWrapper;
	
	// Alloc some data for texture copies
	MemoryProxy data = (iMutable) ? new MemoryProxy(getDataSize(0,0)) : null;
	
	for (int y = 0; y < iGridHeight; y++) {
		for (int x = 0; x < iGridWidth; x++) {
			int index = y * iGridWidth + x;
			int width = getSubWidth(x);
			int height = getSubHeight(y);
			
			if (iMutable) {		
				c.iGridHandles[index] = new TextureProxy();	
				wrapper.readTexture(iGridHandles[index],width,height,iFormat,data,null);
				wrapper.createTexture(c.iGridHandles[index],width,height,iFormat,data,null);				
			}
			else {
				c.iGridHandles[index] = iGridHandles[index];
			}				
		}
	}
	
	if (iMutable) {
	}			
		
}

final boolean isDirty() {
	return iDirty;
}
	
final int getID() {
	return iID;
}

final int getGridWidth() {
	return iGridWidth;
}
	
final int getGridHeight() {
	return iGridHeight;
}
	
/**
 * Tile at grid column aX and row aY; both must lie inside the grid.
 */
final TextureProxy getTextureProxy(int aX,int aY) {
	return iGridHandles[aX + aY * iGridWidth];
}
	
/**
 * Width of grid column aX: iLastWidth for the last column, otherwise maxTexDim.
 */
final int getSubWidth(int aX) {
	return (aX == iGridWidth - 1) ? iLastWidth : Graphics3D.getInstance().getMaxTextureDimension();
}

final int getSubHeight(int aY) {
	return (aY == iGridHeight - 1) ? iLastHeight : Graphics3D.getInstance().getMaxTextureDimension();	
}

}
