/*
 * Wraps a native sprite: a 2D image drawn through a crop rectangle with an appearance, whose state
 * lives in native memory reached through iData's handle. Java keeps only the image and appearance
 * references, which serve the getters, getReferences and duplication. Public methods lock
 * Graphics3D.class around the native calls. Construction must allocate iData before any setter
 * runs, and must store iImage before setCrop reads its size. Drawing flows from render, which
 * builds a shared appearance, through renderImage, which splits the crop into texture-sized tiles,
 * to renderQuad, which draws each tile as one four-vertex strip from shared static buffers.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Sprite3D extends Node
{
    /**
     * Kept in Java so getImage and getReferences can return it, and so setCrop can pass the image
     * size to the native side.
     */
    private Image2D iImage;
    private Appearance iAppearance;

    /**
     * Owns the native sprite memory; every native call here receives its handle as the first
     * argument.
     */
    private MemoryProxy iData;

    public Sprite3D( boolean aScaled, Image2D aImage, Appearance aAppearance )
    {
        synchronized( Graphics3D.class )
        {
            init( aScaled, aImage, aAppearance );
        }
    }

    private native void _init(int aHandle, int nodeHandle, int aAppHandle);

    /**
     * iData must exist first, because _init, setScaled and setCrop (via setImage) all pass its
     * handle. A null appearance is sent to native code as handle 0. setImage throws
     * NullPointerException for a null image, but only after the native object has been created.
     */
    private void init( boolean aScaled, Image2D aImage, Appearance aAppearance )
    {
        iData = new MemoryProxy(48);

        _init(iData.getHandle(), getNodeHandle(),
              (aAppearance != null) ?aAppearance.getAppearanceHandle() :0);

        iAppearance = aAppearance;
        setScaled( aScaled );
        setImage( aImage );

        addType( TYPE_FLAG_SPRITE3D );
    }

    /**
     * Reads, after the Node data, an image reference, an appearance reference, the scaled flag and
     * four crop ints. init gives a default crop from the image, which the stored crop then
     * replaces.
     */
    Sprite3D( SectionInputStream aData, Loader aLoader )
    throws IOException
    {
        super( aData, aLoader );

        Image2D image = (Image2D) aLoader.getObject3D( aData.readInt() );
        Appearance appearance = (Appearance) aLoader.getObject3D( aData.readInt() );
        boolean scaled = Loader.readBoolean( aData );

        init(scaled, image, appearance);
        // Java evaluates the arguments left to right, so the four ints are read in x, y, width,
        // height order.
        setCrop( aData.readInt(), aData.readInt(), aData.readInt(), aData.readInt() );
    }

    private native void _setScaled(int aHandle, boolean aSet);

    /**
     * Takes no lock of its own; the public constructor calls it through init while holding
     * Graphics3D.class.
     */
    void setScaled( boolean aSet )
    {
        _setScaled(iData.iHandle, aSet);
    }

    private native boolean _isScaled(int aHandle);

    public boolean isScaled()
    {
        synchronized( Graphics3D.class )
        {
            return _isScaled(iData.iHandle);
        }
    }

    private native void _setAppearance(int aHandle, int aAppHandle);

    /**
     * Updates both the Java reference and the native handle, with null sent as 0, so getAppearance
     * and getReferences agree with what is drawn.
     */
    public void setAppearance( Appearance aAppearance )
    {
        synchronized( Graphics3D.class )
        {
            iAppearance = aAppearance;
            _setAppearance(iData.iHandle, (aAppearance != null)?
                           aAppearance.getAppearanceHandle() :0);
        }
    }

    public Appearance getAppearance()
    {
        synchronized( Graphics3D.class )
        {
            return iAppearance;
        }
    }

    /**
     * Replacing the image also resets the crop to the top-left corner, sized to the image but
     * clamped per axis to the largest allowed crop. For example, a 300x100 image with a limit of
     * 256 gets the crop (0, 0, 256, 100). iImage is assigned before setCrop because setCrop reads
     * its width and height.
     */
    public void setImage( Image2D aImage )
    {
        synchronized( Graphics3D.class )
        {
            if( aImage == null )
                throw new NullPointerException("null image");
            Graphics3D.getInstance(); // needs to be checked for the max crop value
            int maxCrop = Graphics3D.getMaxSpriteCropDimension();

            // use smaller of image dimension and max crop when setting the default crop
            int cropWidth = aImage.getWidth() < maxCrop ?aImage.getWidth() :maxCrop;
            int cropHeight = aImage.getHeight() < maxCrop ?aImage.getHeight() :maxCrop;

            iImage = aImage;

            setCrop( 0, 0, cropWidth, cropHeight );
        }
    }

    public Image2D getImage()
    {
        synchronized( Graphics3D.class )
        {
            return iImage;
        }
    }

    private native void _setCrop(int aHandle, int aX, int aY,
                                 int aW, int aH, int aIW, int aIH);

    /**
     * Width and height may be negative, but each must stay within plus or minus the limit. With a
     * limit of 256, -256 and 256 pass and 257 throws. X and Y are not range-checked here. iImage
     * must already be set.
     */
    public void setCrop( int aCropX, int aCropY, int aWidth, int aHeight )
    {
        synchronized( Graphics3D.class )
        {
            Graphics3D.getInstance(); // needs to be checked for the max crop value
            int maxCrop = Graphics3D.getMaxSpriteCropDimension();
            if( ( aWidth < -maxCrop ) || ( aWidth > maxCrop ) ||
                ( aHeight < -maxCrop ) || ( aHeight > maxCrop ) )
                throw new IllegalArgumentException("too large crop");

            _setCrop(iData.getHandle(), aCropX, aCropY, aWidth, aHeight,
                     iImage.getWidth(), iImage.getHeight());
        }
    }

    private native int _getCropX(int aHandle);

    private native int _getCropY(int aHandle);

    private native int _getCropWidth(int aHandle);

    private native int _getCropHeight(int aHandle);

    /**
     * Each crop getter reads the value back from native memory rather than from a Java copy.
     */
    public int getCropX()
    {
        synchronized( Graphics3D.class )
        {
            return _getCropX(iData.getHandle());
        }
    }

    public int getCropY()
    {
        synchronized( Graphics3D.class )
        {
            return _getCropY(iData.getHandle());
        }
    }

    public int getCropWidth()
    {
        synchronized( Graphics3D.class )
        {
            return _getCropWidth(iData.getHandle());
        }
    }

    public int getCropHeight()
    {
        synchronized( Graphics3D.class )
        {
            return _getCropHeight(iData.getHandle());
        }
    }

    private native int _getImageCropX(int aHandle);

    private native int _getImageCropY(int aHandle);

    private native int _getImageCropWidth(int aHandle);

    private native int _getImageCropHeight(int aHandle);

    /**
     * Package-private and unlocked; render reads these image crop values from native code to
     * decide what to draw.
     */
    final int getImageCropX()
    {
        return _getImageCropX(iData.iHandle);
    }
    final int getImageCropY()
    {
        return _getImageCropY(iData.iHandle);
    }
    final int getImageCropWidth()
    {
        return _getImageCropWidth(iData.iHandle);
    }
    final int getImageCropHeight()
    {
        return _getImageCropHeight(iData.iHandle);
    }

    /**
     * The new sprite gets a default crop from setImage, and cloneInto then copies the Node state
     * and the native sprite data over it.
     */
    Object3D doDuplicate()
    {
        synchronized( Graphics3D.class )
        {
            Object3D obj = new Sprite3D(isScaled(), iImage, iAppearance);
            cloneInto( obj );

            return obj;
        }
    }

    private native void _cloneInto(int aHandle, int aObjHandle);

    /**
     * The Node part is copied before the native sprite data; aObj must be a Sprite3D or the cast
     * throws.
     */
    void cloneInto( Object3D aObj )
    {
        super.cloneInto( aObj );

        Sprite3D o = (Sprite3D) aObj;
        _cloneInto( iData.iHandle, o.iData.iHandle );
    }

    /**
     * Appends the image and then the appearance after the Node's references, and returns the
     * updated index.
     */
    public int getReferences( Object3D[] aReferences )
    {
        synchronized( Graphics3D.class )
        {
            int index = super.getReferences( aReferences );

            index = Object3D.writeReference( aReferences, index, iImage );
            index = Object3D.writeReference( aReferences, index, iAppearance );

            return index;
        }
    }

    boolean hasAnimationTarget( int aTarget )
    {
        return super.hasAnimationTarget( aTarget ) || aTarget == AnimationTrack.CROP;
    }

    private native void _calculateTransform(int aHandle,
                                            int aSpriteToWorldHandle, int aWorldToCameraHandle,
                                            int aProjectionHandle, int aViewportWidth,
                                            int aViewportHeight, int aTransformHandle);

    /**
     * Native code writes the result through aResult's handle, and updateData is called afterwards
     * on aResult.
     */
    final void calculateTransform( Transform aSpriteToWorld, Transform aWorldToCamera,
                                   Transform aProjection, int aViewWidth, int aViewHeight,
                                   Transform aResult )
    {
        _calculateTransform(iData.iHandle, aSpriteToWorld.getTransformHandle(),
                            aWorldToCamera.getTransformHandle(), aProjection.getTransformHandle(),
                            aViewWidth, aViewHeight, aResult.getTransformHandle());
        aResult.updateData();
    }

    // renders the sprite using the given transform
    final void render( Graphics3D aGraphics, Transform aTransform )
    {
        // Nothing is drawn when either crop dimension is zero or negative, or when the sprite has
        // no appearance.
        int cx = getImageCropX();
        int cy = getImageCropY();
        int cw = getImageCropWidth();
        int ch = getImageCropHeight();
        if( cw <= 0 || ch <= 0 || iAppearance == null )
            return;

        // set compositing and texturing parameters into internal appearance
        if( sRenderAppearance == null )
        {
            // Built once and shared by every sprite: a clamped texture, no culling, flat shading
            // and no perspective correction.
            Appearance app = new Appearance();

            Texture2D texture = new Texture2D();
            app.setTexture( 0, texture );
            texture.setWrapping( Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP );

            PolygonMode pm = new PolygonMode();
            app.setPolygonMode( pm );
            pm.setCulling( PolygonMode.CULL_NONE );
            pm.setShading( PolygonMode.SHADE_FLAT );
            pm.setPerspectiveCorrectionEnable( false );

            sRenderAppearance = app;
        }

        // Because the appearance is shared, each call copies this sprite's compositing mode and
        // fog over whatever the last sprite left.
        sRenderAppearance.setCompositingMode( iAppearance.getCompositingMode() );
        sRenderAppearance.setFog( iAppearance.getFog() );

        Texture2D texture = sRenderAppearance.getTexture(0);
        texture.setFiltering( Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST );
        // Whether fog is present is passed through as aFixTransforms.
        renderImage( aGraphics, aTransform, sRenderAppearance, iImage, cx, cy, cw, ch,
                     iAppearance.getFog() != null );
    }

    final static void renderImage( Graphics3D aGraphics, Transform aTransform, Appearance aAppearance,
                                   Image2D aImage, int aCropX, int aCropY, int aCropWidth,
                                   int aCropHeight, boolean aFixTransforms )
    {
        Graphics3D.getInstance();
        int maxTexDim = Graphics3D.getMaxTextureDimension();

        // render each grid sub-image that overlaps the crop rectangle
        int iw = aImage.getWidth(), ih = aImage.getHeight();
        int gw = aImage.getGridWidth(), gh = aImage.getGridHeight();
        // Splits the crop start into an image-sized offset and a tile within it. With an image
        // width of 300, a maximum texture size of 256 and a crop X of -50, the offset is -300, the
        // remaining 250 gives tile 0, and startOfsX is -300.
        int startImageOfsX = EmulatedMath.divRoundDown( aCropX, iw ) * iw;
        int startImageOfsY = EmulatedMath.divRoundDown( aCropY, ih ) * ih;
        int startGridX = EmulatedMath.divRoundDown( aCropX - startImageOfsX, maxTexDim );
        int startGridY = EmulatedMath.divRoundDown( aCropY - startImageOfsY, maxTexDim );
        // Wraps the tile index into the range 0 to gw-1 even when it is negative; for example, -1
        // with gw 2 gives (-1+2)%2 = 1.
        startGridX = ((startGridX % gw) + gw) % gw;
        startGridY = ((startGridY % gh) + gh) % gh;
        int startOfsX = startGridX * maxTexDim + startImageOfsX;
        int startOfsY = startGridY * maxTexDim + startImageOfsY;

        int gridY = startGridY;
        // The step is one maximum texture size, except after the last grid tile, where it is the
        // leftover image size and the index wraps to 0. So the crop repeats the image: with width
        // 300 and size 256, offsets run -300, -44, 0, 256, 300.
        for ( int ofsY = startOfsY; ofsY < aCropY + aCropHeight;
              ofsY += ( gridY < gh - 1 )
              ?maxTexDim :( ih - gridY * maxTexDim ), gridY = ( gridY < gh - 1 ) ?gridY + 1 :0 )
        {
            int height = aImage.getSubHeight( gridY );
            // Clamps the tile's row span to the crop rectangle, so edge tiles are only partly
            // drawn.
            int startY = ofsY > aCropY ? ofsY :aCropY;
            int endY = ofsY + height < aCropY + aCropHeight ?
                       ofsY + height :aCropY + aCropHeight;

            int gridX = startGridX;
            for ( int ofsX = startOfsX; ofsX < aCropX + aCropWidth;
                  ofsX += ( gridX < gw - 1 ) ?maxTexDim :( iw - gridX * maxTexDim ),
                  gridX = ( gridX < gw - 1 ) ?gridX + 1 :0)
            {

                int width = aImage.getSubWidth( gridX );
                int startX = ofsX > aCropX ? ofsX :aCropX;
                int endX = ofsX + width < aCropX + aCropWidth ?
                           ofsX + width :aCropX + aCropWidth;

                // Binds the current grid tile as the shared texture's source before drawing its
                // quad.
                aAppearance.getTexture( 0 ).setSubImage( aImage, gridX, gridY );
                renderQuad( aGraphics, aTransform, aAppearance, startX, startY, endX, endY,
                            ofsX, ofsY, width, height, aFixTransforms );
            }
        }
        // remove temporary reference to avoid tying the image to local appearance
        aAppearance.getTexture( 0 ).setSubImage( null, 0, 0 );
    }

    /**
     * Texture coordinates are tile pixel offsets multiplied by maxTexDim / texture size, using
     * integer division, and the array scale of 1/maxTexDim maps them back. For example, size 256
     * and tile width 44 give scaleX 5, so an offset of 44 becomes 220 and then 220/256.
     */
    final static void renderQuad( Graphics3D aGraphics, Transform aTransform, Appearance aAppearance,
                                  int aX1, int aY1, int aX2, int aY2, int aOrigX, int aOrigY,
                                  int aTexWidth, int aTexHeight, boolean aFixTransforms )
    {
        Graphics3D.getInstance();
        int maxTexDim = Graphics3D.getMaxTextureDimension();
        int scaleX = maxTexDim / aTexWidth;
        int scaleY = maxTexDim / aTexHeight;
        int texX1 = ( aX1 - aOrigX ) * scaleX;
        int texY1 = ( aY1 - aOrigY ) * scaleY;
        int texX2 = ( aX2 - aOrigX ) * scaleX;
        int texY2 = ( aY2 - aOrigY ) * scaleY;

        // Allocated on the first call and reused: four vertices with short components, three for
        // positions and normals and two for texture coordinates.
        if( sVertexBuffer == null )
        {
            // allocate shared quad buffers
            VertexBuffer vertexBuf = new VertexBuffer();
            vertexBuf.setPositions( new VertexArray( 4, 3, 2 ), 1.0f, null );
            vertexBuf.setTexCoords( 0, new VertexArray( 4, 2, 2 ), 1.0f / maxTexDim, null );
            vertexBuf.setNormals( new VertexArray( 4, 3, 2 ) );
            // One strip of four vertices in the order (x1,y1), (x2,y1), (x1,y2), (x2,y2), which
            // gives two triangles covering the rectangle.
            IndexBuffer indexBuf = new TriangleStripArray( 0, new int[]{ 4 } );

            sVertexValues = new short[12];

            sVertexBuffer = vertexBuf;
            sIndexBuffer = indexBuf;
        }

        sVertexValues[0] = (short) aX1; sVertexValues[1] = (short) aY1; sVertexValues[2] = 0;
        sVertexValues[3] = (short) aX2; sVertexValues[4] = (short) aY1; sVertexValues[5] = 0;
        sVertexValues[6] = (short) aX1; sVertexValues[7] = (short) aY2; sVertexValues[8] = 0;
        sVertexValues[9] = (short) aX2; sVertexValues[10] = (short) aY2; sVertexValues[11] = 0;

        sVertexBuffer.getPositions( null ).set( 0, 4, sVertexValues );

        // Reuses the same array; only the first eight entries are set, because texture coordinates
        // have two components.
        sVertexValues[0] = (short) texX1; sVertexValues[1] = (short) texY1;
        sVertexValues[2] = (short) texX2; sVertexValues[3] = (short) texY1;
        sVertexValues[4] = (short) texX1; sVertexValues[5] = (short) texY2;
        sVertexValues[6] = (short) texX2; sVertexValues[7] = (short) texY2;

        sVertexBuffer.getTexCoords( 0, null ).set( 0, 4, sVertexValues );

        aGraphics.render( sVertexBuffer, sIndexBuffer, aAppearance, aTransform, -1, 1.0f,
                          true, aFixTransforms );
    }

    // persistent objects to avoid repeated local allocations
    static VertexBuffer sVertexBuffer = null;
    /**
     * Shared by every renderQuad call, along with sVertexValues, so concurrent rendering would
     * overwrite each other's data.
     */
    static IndexBuffer sIndexBuffer = null;
    private static short[] sVertexValues = null;

    // shared appearance used in rendering
    // NOTE: persistent appearance is not thread safe
    static Appearance sRenderAppearance = null;
}
