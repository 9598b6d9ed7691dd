/*
 * Provides a single, process-wide 3D rendering context that forwards drawing and state calls to
 * native code. getInstance builds it once: the constructor loads the native library, starts a
 * command stream and copies the native capability values into static fields. It then creates the
 * shared transforms, the default appearance and the two memory proxies whose handles native
 * `_init` keeps. Callers bind an Image2D or lcdui Graphics with bindTarget, then set the viewport,
 * camera and lights and call clear or render, and finish with releaseTarget, which copies buffered
 * pixels back to the target. Each public method locks the Graphics3D Class object, directly or
 * through the overload it delegates to. Native calls that can fail are followed by raiseException,
 * which turns the stored native error code into a Java exception.
 */
package javax.microedition.m3g;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
    /**
     * ANTIALIAS, DITHER and TRUE_COLOR are the only hint bits bindTarget accepts; any other bit in
     * the hints makes it throw IllegalArgumentException.
     */
    public static final int ANTIALIAS = 2;

    public static final int DITHER = 4;

    public static final int TRUE_COLOR = 8;

    // Indices into the property array filled in by the native side
    private static final int PROPERTY_SUPPORT_ANTIALIASING         = 0;
    private static final int PROPERTY_SUPPORT_TRUE_COLOR           = 1;
    private static final int PROPERTY_SUPPORT_DITHERING            = 2;
    private static final int PROPERTY_SUPPORT_MIPMAPPING           = 3;
    private static final int PROPERTY_SUPPORT_PERSPECTIVE_CORRECTION = 4;
    private static final int PROPERTY_SUPPORT_LOCAL_CAMERA_LIGHTING = 5;
    private static final int PROPERTY_MAX_LIGHTS                   = 6;
    private static final int PROPERTY_MAX_VIEWPORT_DIMENSION       = 7;
    private static final int PROPERTY_MAX_TEXTURE_DIMENSION        = 8;
    private static final int PROPERTY_MAX_SPRITE_CROP_DIMENSION    = 9;
    private static final int PROPERTY_NUM_TEXTURE_UNITS            = 10;
    private static final int PROPERTY_MAX_TRANSFORMS_PER_VERTEX    = 11;
    private static final int PROPERTY_BONE_STRUCT_SIZE             = 12;
    private static final int PROPERTY_SKINNING_VERTEX_SIZE         = 13;
    /**
     * Sizes the array the constructor passes to getProperties, so it must stay one above the
     * highest index listed above.
     */
    private static final int PROPERTY_COUNT                        = 14;

    /**
     * Bits OR-ed into sPropertyFlags by the constructor when the matching property entry is
     * non-zero; getProperties tests them to build its Boolean entries.
     */
    private static final int FLAG_SUPPORT_ANTIALIASING   = 1;
    private static final int FLAG_SUPPORT_TRUE_COLOR     = 2;
    private static final int FLAG_SUPPORT_DITHERING      = 4;
    private static final int FLAG_SUPPORT_MIPMAPPING     = 8;
    private static final int FLAG_SUPPORT_PERSPECTIVE_CORRECTION  = 16;
    private static final int FLAG_SUPPORT_LOCAL_CAMERA_LIGHTING   = 32;

    /**
     * Capability values copied from the native property array by each construction; the static
     * getters below return them as is, so they read 0 before the first instance exists.
     */
    private static int sMaxLights;
    private static int sMaxTextureDimension;
    private static int sMaxViewportDimension;
    private static int sMaxSpriteCropDimension;
    private static int sMaxTransformsPerVertex;
    private static int sNumTextureUnits;
    private static int sBoneStructSize;
    private static int sSkinningVertexSize;
    private static int sPropertyFlags;

    /**
     * The single instance; getInstance sets it and puts it back to null if any step of building it
     * throws.
     */
    private static Graphics3D sInstance;

    /**
     * Set once getInstance has built sInstance whole, so get can hand it out without the lock.
     */
    private static volatile boolean sInstanceBuilt;

    /**
     * Counts constructions and is passed to the command stream's initialize; the constructor keeps
     * it non-zero once incremented.
     */
    private static int sInstanceTimeStamp = 0;

    /**
     * These transforms and the default appearance are created in getInstance, and their handles go
     * to native `_init`, which uses the same objects as Java.
     */
    private Transform iTempTransform; // used only temporarily
    private Transform iIdentityTransform;
    private float[] iTempScaleBias;

    private Appearance iDefaultAppearance;

    /**
     * Doubles as the bound flag; setViewport does nothing while it is null.
     */
    private Object     iTarget;           // != null means bound
    private boolean    iGraphicsTarget;   // valid if iTarget != null
    /**
     * Set during bindTarget before the native bind and left unchanged by releaseTarget and by a
     * failed bind.
     */
    private Object     iLastTarget;

    /**
     * The command stream owns the native rendering context; the wrapper sends viewport, scissor,
     * depth range and clear colour commands through it and is reachable statically via
     * getCommandWrapper.
     */
    private CommandStream iCommandStream;
    CommandWrapper        iCommandWrapper;

    private WorldRenderer iWorldRenderer;

    /**
     * iLights can be longer than iNumLights because resetLights nulls entries without shrinking
     * the vector; only indices below iNumLights are valid for setLight.
     */
    private Vector     iLights;
    private int        iNumLights;
    private Camera     iCamera;
    /**
     * The depth range is kept here so bindTarget can send it again to each newly bound target.
     */
    private float      iNearDepth;
    private float      iFarDepth;

    /**
     * Filled in by native code through handles given to `_init`; getProjection refreshes
     * iProjection before returning it.
     */
    private Transform  iWorldToCamera;
    private Transform  iProjection;
    private Transform  iInverseProjection;

    /**
     * Size from the last setViewport made while a target was bound.
     */
    private int        iViewportWidth;
    private int        iViewportHeight;

    /**
     * Geometry captured at bind time: width and height are clamped, the offsets are the clip
     * origin and the translations come from the Graphics; all four offsets and translations are
     * zero for an Image2D.
     */
    private int        iBoundTargetFormat;
    private int        iWidth;
    private int        iHeight;
    private int        iXOffset;
    private int        iYOffset;
    private int        iXTranslation;
    private int        iYTranslation;

    private int[]      iBuffer;      // used for rendering buffered lcdui targets

    /**
     * True when rendering goes to a buffer that is copied back on release; always true for
     * Image2D, and for Graphics when the command stream bind returns anything other than 1.
     */
    private boolean    iBufferedTarget;

    private Material       iLatestMaterial;
    private CompositingMode iLatestCompMode;
    private PolygonMode    iLatestPolyMode;
    private Fog            iLatestFog;
    private float          iLatestAlpha;


    // Data and context
    static MemoryProxy sData    = null;
    /**
     * Like sData, created in getInstance; the iHandle of each is passed to native calls, and
     * `_getExceptionCode` reads the pending error from sContext.
     */
    static MemoryProxy sContext = null;
    /**
     * While this is still 0, getTempData asks the command stream to check the UI server before
     * returning it.
     */
    static int         sTempData = 0;

    /**
     * Builds the instance if needed through getInstance, then calls checkUIServer only while
     * sTempData is 0, and returns whatever sTempData holds afterwards.
     */
    static int getTempData()
    {
        if (sTempData == 0)
        {
            Graphics3D.getInstance().iCommandStream.checkUIServer();
        }
        return sTempData;
    }

    /**
     * Reads the pending native error code and returns when it is 0; otherwise it throws the
     * matching exception, for example code 4 gives ArithmeticException "singular projection", the
     * same as 3 and 5. Codes outside 1 to 15 fall through the switch and are ignored. It runs
     * right after a native call so the error surfaces in the public method that caused it.
     */
    static void raiseException()
    {
        int ex = _getExceptionCode(sContext.iHandle);
        if (ex == 0)
            return;

        // map the native exception code to a Java exception
        switch (ex)
        {
        case 1: throw new OutOfMemoryError(null);
        case 2: throw new ArithmeticException("singular transform");
        case 3: case 4: case 5: throw new ArithmeticException("singular projection");
        case 6: throw new IllegalArgumentException("projective transform specified for node");
        case 7: throw new IllegalStateException("no duration");
        case 8: throw new IllegalStateException("duration is too short");
        case 9: throw new IllegalStateException("decreasing times");
        case 10: throw new IllegalArgumentException("bad target");
        case 11: throw new IllegalArgumentException("bad sequence and target");
        case 12: throw new IllegalArgumentException("unreachable reference");
        case 13: throw new IllegalStateException("unreachable reference");
        case 14: throw new IllegalStateException("node is aligned to itself or descendant");
        case 15: throw new IllegalStateException("no camera");
        }
    }

    /**
     * Returns the native error code stored in the context the handle refers to, 0 when there is
     * none.
     */
    private static native int _getExceptionCode(int aData);


    static final int getM3GTimeStamp()
    {
        // time stamp is non-zero only once the platform has been initialized
        return (PlatformSpecific.isInitialized() ? sInstanceTimeStamp : 0);
    }


    /**
     * These three getters return values set by the last construction; they are instance methods
     * but read static fields.
     */
    final int getBoneStructSize()
    {
        return sBoneStructSize;
    }

    final int getSkinningVertexSize()
    {
        return sSkinningVertexSize;
    }

    final int getMaxTransformsPerVertex()
    {
        return sMaxTransformsPerVertex;
    }

    /**
     * Goes through get(), so it creates the instance first when none exists.
     */
    static final CommandWrapper getCommandWrapper()
    {
        return Graphics3D.get().iCommandWrapper;
    }

    /**
     * Returns null when no instance has been built, without creating one.
     */
    static final Graphics3D getRawInstance()
    {
        return sInstance;
    }

    /**
     * Returns the existing instance without taking the lock once it is built, and otherwise falls
     * back to the locked getInstance, which waits for a construction in progress.
     */
    static final Graphics3D get()
    {
        if (sInstance == null || !sInstanceBuilt)
            return Graphics3D.getInstance();
        else
            return sInstance;
    }


    /**
     * Order matters here: the native library is loaded before any native call, the time stamp is
     * bumped before the command stream is initialized with it, and the properties are read before
     * the wrapper is built. sPropertyFlags is only OR-ed, never cleared, so a bit set by an
     * earlier construction stays set.
     */
    private Graphics3D()
    {
        PlatformSpecific.loadNativeLibrary();

        ++sInstanceTimeStamp;
        // If the counter ever steps from -1 to 0 it is set to 1, so a constructed instance never
        // gets time stamp 0.
        if (sInstanceTimeStamp == 0)
            sInstanceTimeStamp = 1;

        iCommandStream = new CommandStream();
        iCommandStream.initialize(sInstanceTimeStamp);

        // The array is PROPERTY_COUNT long and is indexed by the PROPERTY_ constants, one slot per
        // native value.
        int a[] = new int[PROPERTY_COUNT];
        iCommandStream.getProperties(a);

        sBoneStructSize = a[PROPERTY_BONE_STRUCT_SIZE];
        sSkinningVertexSize = a[PROPERTY_SKINNING_VERTEX_SIZE];
        sMaxLights = a[PROPERTY_MAX_LIGHTS];
        sMaxTextureDimension = a[PROPERTY_MAX_TEXTURE_DIMENSION];
        // A fixed value, not read from the property array.
        sMaxSpriteCropDimension = 256;
        sMaxViewportDimension = a[PROPERTY_MAX_VIEWPORT_DIMENSION];
        sNumTextureUnits = a[PROPERTY_NUM_TEXTURE_UNITS];
        sMaxTransformsPerVertex = a[PROPERTY_MAX_TRANSFORMS_PER_VERTEX];

        if (a[PROPERTY_SUPPORT_ANTIALIASING] != 0)
            sPropertyFlags |= FLAG_SUPPORT_ANTIALIASING;

        if (a[PROPERTY_SUPPORT_TRUE_COLOR] != 0)
            sPropertyFlags |= FLAG_SUPPORT_TRUE_COLOR;

        if (a[PROPERTY_SUPPORT_DITHERING] != 0)
            sPropertyFlags |= FLAG_SUPPORT_DITHERING;

        if (a[PROPERTY_SUPPORT_MIPMAPPING] != 0)
            sPropertyFlags |= FLAG_SUPPORT_MIPMAPPING;

        if (a[PROPERTY_SUPPORT_PERSPECTIVE_CORRECTION] != 0)
            sPropertyFlags |= FLAG_SUPPORT_PERSPECTIVE_CORRECTION;

        if (a[PROPERTY_SUPPORT_LOCAL_CAMERA_LIGHTING] != 0)
            sPropertyFlags |= FLAG_SUPPORT_LOCAL_CAMERA_LIGHTING;

        iCommandWrapper = new CommandWrapper(iCommandStream);
    }

    /**
     * The lock is the Graphics3D Class object, the same monitor every public method uses. Inside,
     * the instance is built once.
     * If any step throws, including the final setCamera, the finally block resets sInstance so the
     * next call starts over, and the exception propagates. Static values already set by the
     * constructor are not reset.
     */
    public static final Graphics3D getInstance()
    {
        synchronized (Graphics3D.class)
        {
            if (sInstance == null)
            {
                boolean ok = false;
                try
                {
                    sInstance = new Graphics3D();
                    // The wrapper is initialized only after the constructor has returned and
                    // sInstance has been assigned.
                    sInstance.iCommandWrapper.init();
                    sInstance.iDefaultAppearance = new Appearance();
                    sInstance.iDefaultAppearance.setPolygonMode(new PolygonMode());
                    sInstance.iDefaultAppearance.setCompositingMode(new CompositingMode());
                    sInstance.iWorldRenderer = new WorldRenderer(sInstance);
                    sInstance.iLights = new Vector();
                    sInstance.iWorldToCamera = new Transform();
                    sInstance.iProjection = new Transform();
                    sInstance.iInverseProjection = new Transform();
                    sInstance.iTempTransform = new Transform();
                    sInstance.iIdentityTransform = new Transform();

                    sInstance.iTempScaleBias = new float[4];
                    sInstance.iLatestAlpha = -1.0f;

                    sInstance.iNearDepth = 0.0f;
                    sInstance.iFarDepth = 1.0f;

                    // create the MemoryProxy Java->C interface class
                    sData = new MemoryProxy(140);
                    sContext = new MemoryProxy(4);

                    // init the proxies
                    sInstance.init();

                    // sInstance is already assigned here, so this call clears the native camera on
                    // the new instance; an exception from its raiseException aborts the whole
                    // construction.
                    sInstance.setCamera(null, null);
                    ok = true;
                    sInstanceBuilt = true;
                }
                finally
                {
                    if (!ok)
                        sInstance = null;
                }
            }
            return sInstance;
        }
    }

    /**
     * Hands native code the handles of the proxy, the transforms and the default appearance, so
     * values native writes, such as the projection, appear in the Java objects. It must run after
     * all of them exist, which getInstance ensures.
     */
    private void init()
    {
        _init(sData.iHandle, iTempTransform.getHandle(), iIdentityTransform.getHandle(), iDefaultAppearance.getHandle(),
              iWorldToCamera.getHandle(), iProjection.getHandle(), iInverseProjection.getHandle(),
              sContext.iHandle);
    }

    private native void _init(int aData, int aTempTransform, int aIdentityTransform, int aDefaultAppearance,
                              int aWorldToCamera, int aProjection, int aInverseProjection, int aContext);

    /**
     * Preconditions are no bound target, a non-null target and hints made only of the three public
     * bits: hints 6 (DITHER|ANTIALIAS) pass, while 1 throws "bad hints". The type-specific bind
     * sets the geometry and viewport, then the stored depth range is sent and the native bind runs
     * with the buffered flag. If anything after the assignment throws, the finally block releases
     * the stream and clears the target so a later bindTarget can succeed.
     */
    public void bindTarget(Object aTarget, boolean aDepthBuffer, int aHints)
    {
        synchronized (Graphics3D.class)
        {
            if (iTarget != null)
                throw new IllegalStateException("target exists");

            if (aTarget == null)
                throw new NullPointerException("null target");

            if ((aHints & ~(DITHER | TRUE_COLOR | ANTIALIAS)) != 0)
                throw new IllegalArgumentException("bad hints");

            // Assigned before the type-specific bind because setViewport, which that bind calls,
            // returns without effect while iTarget is null.
            iTarget = aTarget;

            boolean ok = false;
            try
            {
                if (aTarget instanceof Image2D)
                {
                    iGraphicsTarget = false;
                    bindTargetImage2D((Image2D)aTarget, aHints);
                }
                else if (aTarget instanceof javax.microedition.lcdui.Graphics)
                {
                    iGraphicsTarget = true;
                    bindTargetLcduiGraphics((javax.microedition.lcdui.Graphics)aTarget, aHints);
                }
                else
                {
                    iGraphicsTarget = false;
                    throw new IllegalArgumentException("bad target");
                }

                // Sends the range stored by setDepthRange, even one set while no target was bound.
                iCommandWrapper.depthRange(iNearDepth, iFarDepth);

                iLastTarget = iTarget;
                iCommandStream.checkUIServer();

                _bindTarget(sData.iHandle, aDepthBuffer, iBufferedTarget,
                            iCommandStream.getContextHandle());
                ok = true;
            }
            finally
            {
                if (!ok)
                {
                    iCommandStream.releaseTarget(null, null);
                    iTarget = null;
                    iGraphicsTarget = false;
                }
            }
        }
    }

    private native void _bindTarget(int aData, boolean aDepthBuffer, boolean aBufferedTarget,
                                    int aM3GStreamHandle);

    /**
     * Defaults to a depth buffer and no hints.
     */
    public void bindTarget(Object aTarget)
    {
        bindTarget(aTarget, true, 0);
    }

    /**
     * Throws when nothing is bound. The finally block clears iTarget even if the copy back to the
     * target throws, so the context can be bound again; iGraphicsTarget is left as is and is only
     * read while a target is bound.
     */
    public void releaseTarget()
    {
        synchronized (Graphics3D.class)
        {
            if (iTarget == null)
                throw new IllegalStateException("no target");

            try
            {
                if (iTarget instanceof Image2D)
                    releaseTargetImage2D((Image2D)iTarget);
                else if (iTarget instanceof javax.microedition.lcdui.Graphics)
                    releaseTargetLcduiGraphics((javax.microedition.lcdui.Graphics)iTarget);
            }
            finally
            {
                iTarget = null;
            }
        }
    }

    // Clamps a target dimension to the range [0, sMaxViewportDimension]
    private int clampViewportDimension(int aDimension)
    {
        // With a maximum of 1024, for instance, 1500 becomes 1024 and -5 becomes 0.
        if (aDimension < 0)
            return 0;
        if (aDimension > sMaxViewportDimension)
            return sMaxViewportDimension;

        return aDimension;
    }

    /**
     * Accepts only mutable RGB or RGBA images; the image is always a buffered target with zero
     * offsets and translations, and the command stream binds it by image ID rather than by
     * Graphics.
     */
    private void bindTargetImage2D(Image2D aTarget, int aHints)
    {
        if (!aTarget.isMutable())
            throw new IllegalArgumentException("immutable image");

        if (aTarget.getFormat() != Image2D.RGB && aTarget.getFormat() != Image2D.RGBA)
            throw new IllegalArgumentException("bad image format");

        iBoundTargetFormat = aTarget.getFormat();
        iBufferedTarget = true;
        iWidth = clampViewportDimension(aTarget.getWidth());
        iHeight = clampViewportDimension(aTarget.getHeight());
        iXTranslation = 0;
        iYTranslation = 0;
        iXOffset = 0;
        iYOffset = 0;

        // A return of -2 means out of memory and any other negative value is a failure; 0 leads to
        // the clear below, as does a dirty image.
        int ret = iCommandStream.bindTarget(null, aTarget.getID(), aHints, iWidth, iHeight);

        if (ret == -2)
            throw new OutOfMemoryError();
        if (ret < 0)
            throw new RuntimeException("bindTarget failed");

        // Set viewport to whole target
        setViewport(0, 0, iWidth, iHeight);

        // Clear the target when it was just created or the image is dirty
        if ((ret == 0) || aTarget.isDirty())
        {
            // The background's image is the target image itself, and it is drawn through this
            // context, which is already bound.
            Background bg = new Background();
            bg.setImage(aTarget);
            bg.render(this);
        }
    }

    /**
     * Copies the frame buffer into the image first; the finally block releases the stream even if
     * that copy throws.
     */
    private void releaseTargetImage2D(Image2D aTarget)
    {
        try
        {
            aTarget.setFromFrameBuffer();
        }
        finally
        {
            iCommandStream.releaseTarget(null, null);
        }
    }

    /**
     * The render area is the Graphics clip rectangle, clamped, with the clip origin as offset and
     * the Graphics translation kept for the viewport and scissor. A return of 1 means direct
     * rendering and other non-negative values mean buffered. A zero-size clip skips both viewport
     * and buffer, and clear and render then return early. The buffer is reused when its length
     * matches, so a 176x208 clip allocates 36608 ints and a later 208x176 clip reuses them.
     */
    private void bindTargetLcduiGraphics(Graphics aGraphics, int aHints)
    {
        iBoundTargetFormat = Image2D.RGB;
        iWidth = clampViewportDimension(aGraphics.getClipWidth());
        iHeight = clampViewportDimension(aGraphics.getClipHeight());
        iXOffset = aGraphics.getClipX();
        iYOffset = aGraphics.getClipY();
        iXTranslation = aGraphics.getTranslateX();
        iYTranslation = aGraphics.getTranslateY();

        int ret = iCommandStream.bindTarget(aGraphics, 0, aHints, iWidth, iHeight);

        if (ret == -1)
            throw new RuntimeException("critical failure with code " + ret);
        if (ret == -2)
            throw new OutOfMemoryError();

        iBufferedTarget = (ret != 1);

        if ((iWidth != 0) && (iHeight != 0)) {
            // Set viewport to the clip area of the target
            setViewport(iXOffset, iYOffset,
                    iWidth, iHeight);

            // A buffered target needs a buffer matching the current clip size
            if (iBufferedTarget && ((iBuffer == null) || (iBuffer.length != iWidth*iHeight)))
            {
                // iWidth*iHeight is non-zero here
                iBuffer = new int[iWidth*iHeight];
            }
        }
    }

    /**
     * For a buffered target the stream release receives iBuffer, and drawRGB then copies it to the
     * clip rectangle. For example a clip at (10,20) of size 100x50 draws 5000 ints whose rows are
     * 100 ints apart; with processAlpha false the alpha bytes are not used.
     */
    private void releaseTargetLcduiGraphics(Graphics aGraphics)
    {
        iCommandStream.releaseTarget(iBufferedTarget ? iBuffer : null, aGraphics);

        if (!iBufferedTarget)
            return;

        if ((iWidth == 0) || (iHeight == 0))
            return;

        // Copy the rendered buffer into the clip area of the Graphics
        aGraphics.drawRGB(iBuffer, 0, iWidth, iXOffset, iYOffset, iWidth, iHeight, false);
    }

    /**
     * The size must be from 1 to the maximum viewport dimension even with no target bound, but
     * without a target nothing is stored or sent. Buffered targets start at the clip origin, so
     * coordinates are shifted by the offsets: viewport (10,20) with clip origin (10,20) becomes
     * (0,0). Direct targets are shifted by the Graphics translation instead, and the scissor is
     * limited to the clip rectangle.
     */
    public void setViewport(int aX, int aY, int aWidth, int aHeight)
    {
        synchronized (Graphics3D.class)
        {
            if (aWidth <= 0 || aWidth > sMaxViewportDimension || aHeight <= 0 || aHeight > sMaxViewportDimension)
                throw new IllegalArgumentException("bad viewport");

            if (iTarget == null)
                return;

            iViewportWidth  = aWidth;
            iViewportHeight = aHeight;

            if (iBufferedTarget)
            {
                iCommandWrapper.viewport(aX - iXOffset, aY - iYOffset, aWidth, aHeight);
                iCommandWrapper.scissor(aX - iXOffset, aY - iYOffset, aWidth, aHeight);
            }
            else
            {
                iCommandWrapper.viewport(aX + iXTranslation, aY + iYTranslation, aWidth, aHeight);

                // Intersect the viewport with the clip area of the graphics for the scissor
                int scissorX = aX > iXOffset ? aX : iXOffset;
                int scissorY = aY > iYOffset ? aY : iYOffset;

                // what remains of the width and height on the right (wp) or bottom (b)
                // of the drawing rectangle if it measured from scissorX or scissorY and
                // not from aX and aY

                int scissorWPLeft = aX + aWidth - scissorX;
                int scissorWLeft = (iXOffset + iWidth) - scissorX;
                int scissorHPBottom = aY + aHeight - scissorY;
                int scissorHBottom = (iYOffset + iHeight) - scissorY;

                int scissorWidth = scissorWPLeft < scissorWLeft ? scissorWPLeft : scissorWLeft;
                int scissorHeight = scissorHPBottom < scissorHBottom ? scissorHPBottom : scissorHBottom;

                // clip negative scissorWidth & scissorHeight to zero
                if (scissorWidth < 0) {
                    scissorWidth = 0;
                }
                if (scissorHeight < 0){
                    scissorHeight = 0;
                }

                // In the lcdui case, scissoring is done in absolute coordinates, so translate by getTranslate() to get them
                iCommandWrapper.scissor(scissorX + iXTranslation, scissorY + iYTranslation, scissorWidth, scissorHeight);
            }
        }
    }

    private native void _setViewport(int aData, int aX, int aY, int aWidth, int aHeight,
                                     int aM3GStreamHandle);

    /**
     * Both ends must lie in [0,1]; near above far is accepted. The range is always stored but only
     * sent when a target is bound, and bindTarget sends it later.
     */
    public void setDepthRange(float aNear, float aFar)
    {
        synchronized (Graphics3D.class)
        {
            if (aNear < 0.0f || aNear > 1.0f || aFar < 0.0f || aFar > 1.0f)
                throw new IllegalArgumentException("bad range");

            iNearDepth = aNear;
            iFarDepth = aFar;

            if (iTarget == null)
                return;

            iCommandWrapper.depthRange(aNear, aFar);
        }
    }

    /**
     * Throws without a target, and when the background image's format differs from the bound
     * format, which is RGB for Graphics targets and the image's own format for Image2D. An empty
     * target returns after these checks. A null background clears colour to 0 and depth.
     */
    public void clear(Background aBackground)
    {
        synchronized (Graphics3D.class)
        {
            if (iTarget == null)
                throw new IllegalStateException("no target");

            if (aBackground != null &&
                aBackground.getImage() != null &&
                aBackground.getImage().getFormat() != getBoundTargetFormat())
                throw new IllegalArgumentException("bad image format");

            if((iWidth == 0) || (iHeight == 0))
            {
                // nothing to clear in an empty target
                return;
            }

            if (aBackground != null)
                aBackground.render(this);
            else
                clear(0, true, true);
        }
    }

    /**
     * Builds a mask with bit 1 for colour and bit 2 for depth, for example 3 for both or 2 for
     * depth only; the clear colour is sent before the native clear. With neither buffer requested
     * no native call is made. The Graphics object is passed only when the bound target is a
     * Graphics.
     */
    final void clear(int aColor, boolean aColorBuffer, boolean aDepthBuffer)
    {
        int          clearMask = 0;

        if (aColorBuffer)
        {
            iCommandWrapper.clearColor(aColor);
            clearMask |= 1;
        }
        if (aDepthBuffer)
            clearMask |= 2;

        if (clearMask != 0)
        {
            iCommandStream.checkUIServer();
            _clear(sData.iHandle, clearMask,
                   iGraphicsTarget ? iTarget : null,
                   iCommandStream.getContextHandle());
        }
    }

    private native void _clear(int               aData,
                               int               aClearMask,
                               Object            aGraphicsTarget,
                               int               aM3GStreamHandle);


    final boolean hasTarget()
    {
        return iTarget != null;
    }

    /**
     * Only takes the lock; all checks and drawing are left to the world renderer.
     */
    public void render(World aWorld)
    {
        synchronized (Graphics3D.class)
        {
            iWorldRenderer.render(aWorld);
        }
    }

    public void render(Node aNode, Transform aTransform)
    {
        synchronized (Graphics3D.class)
        {
            iWorldRenderer.render(aNode, aTransform);
        }
    }

    /**
     * Uses a scope of -1, which as an int has every bit set.
     */
    public void render(VertexBuffer aVertices,
                       IndexBuffer  aTriangles,
                       Appearance   aAppearance,
                       Transform    aTransform)
    {
        render(aVertices, aTriangles, aAppearance, aTransform, -1);
    }

    /**
     * Checks run in a fixed order: target, camera, vertex buffer and its positions, index buffer,
     * appearance, normals when a material is set, then texture coordinates for each unit below
     * sNumTextureUnits. A texture on unit 1 with no coordinates there throws "null texcoords for
     * unit 1". An index of 4 with 4 vertices throws "bad IndexBuffer".
     */
    public void render(VertexBuffer aVertices,
                       IndexBuffer  aTriangles,
                       Appearance   aAppearance,
                       Transform    aTransform,
                       int          aScope)
    {
        synchronized (Graphics3D.class)
        {
            if (iTarget == null)
                throw new IllegalStateException("no target");

            if (iCamera == null)
                throw new IllegalStateException("no camera");

            if (aVertices == null)
                throw new NullPointerException("null VertexBuffer");

            if (aVertices.getPositions(null) == null)
                throw new IllegalStateException("null vertex positions");

            if (aTriangles == null)
                throw new NullPointerException("null IndexBuffer");

            if (aAppearance == null)
                throw new NullPointerException("null Apperance");

            if((aAppearance.getMaterial() != null) && (aVertices.getNormals() == null))
            {
                throw new IllegalStateException("no normals for lighting");
            }

            for (int i = 0; i < sNumTextureUnits; i++)
            {
                if (aVertices.getTexCoords(i, null) == null &&
                    aAppearance.getTexture(i) != null)
                {
                    throw new IllegalStateException("null texcoords for unit " + i);
                }
            }

            if (aTriangles.getMaxIndex() >= aVertices.getVertexCount())
                throw new IllegalStateException("bad IndexBuffer");

            // A camera whose projection is not valid skips drawing without an error.
            if (iCamera != null && !iCamera.isProjectionValid())
                return;

            render(aVertices, aTriangles, aAppearance, aTransform, aScope,
                   1.0f, false, false);
        }
    }

    // Internal variant with extra parameters not in the public API
    final void render(VertexBuffer aVertices,
                      IndexBuffer  aTriangles,
                      Appearance   aAppearance,
                      Transform    aTransform,
                      int          aScope,
                      float        aAlphaFactor,
                      boolean      aScreenSpace,
                      boolean      aFixTransforms)
    {
        // Skips everything for a zero-size target and, when alpha blending is active, for a zero
        // alpha factor; otherwise it passes both the proxy context and the stream context handles
        // to native, with handle 0 for a null transform.
        if ((iWidth == 0) || (iHeight == 0))
        {
            // nothing to render into an empty target
            return;
        }

        if (aAlphaFactor == 0.0f && aAppearance != null && aAppearance.alphaBlendActive())
            return;

        iCommandStream.checkUIServer();

        _render(sData.iHandle, aVertices.getHandle(), aTriangles.getHandle(), aAppearance.getHandle(),
                aTransform != null ? aTransform.getHandle() : 0, aScope, aAlphaFactor,
                aScreenSpace, aFixTransforms, sContext.iHandle,
                (iGraphicsTarget ? iTarget : null), iCommandStream.getContextHandle());

        // Converts any error the native render stored, for example code 15 "no camera", into an
        // exception.
        raiseException();
    }

    private native void _render(int aData, int aVertices, int aTriangles,
                                int aAppearance, int aTransform, int aScope, float aAlpha, boolean aScreenSpace, boolean aFixTransforms,
                                int aOldContext, Object aGraphicsTarget, int aNewContext);


    final WorldRenderer getWorldRenderer()
    {
        return iWorldRenderer;
    }

    /**
     * The native call and raiseException run before iCamera is assigned, so when native code
     * rejects the camera, for example with a singular projection, the previous camera stays. A
     * null camera or transform is passed as handle 0.
     */
    public void setCamera(Camera aCamera, Transform aTransform)
    {
        synchronized (Graphics3D.class)
        {
            _setCamera(sData.iHandle, aCamera != null ? aCamera.getCameraHandle(): 0,
                       aTransform != null ? aTransform.getHandle() : 0, sContext.iHandle);
            raiseException();

            iCamera = aCamera;
        }
    }

    private native void _setCamera(int aData, int aCamera, int aTransform, int aContext);

    final Camera getCamera()
    {
        return iCamera;
    }

    final Transform getWorldToCamera()
    {
        return iWorldToCamera;
    }

    /**
     * Native code recomputes the projection into iProjection through the handle given at `_init`;
     * the returned object is the field itself, not a copy.
     */
    final Transform getProjection()
    {
        _getProjection(sData.iHandle, sContext.iHandle);
        raiseException();
        return iProjection;
    }

    private native void _getProjection(int aData, int aContext);


    /**
     * Applies the world-to-camera transform first and the refreshed projection second, both
     * through preMultiply, which changes aTransform in place.
     */
    final void preMultiplyFrustum(Transform aTransform)
    {
        aTransform.preMultiply(iWorldToCamera);
        aTransform.preMultiply(getProjection());
    }

    final int getViewportWidth()
    {
        return iViewportWidth;
    }

    final int getViewportHeight()
    {
        return iViewportHeight;
    }

    /**
     * The index must be below the number of lights added since the last reset; a null light is
     * passed as handle 0 and stored as null.
     */
    public void setLight(int aIndex, Light aLight, Transform aTransform)
    {
        synchronized (Graphics3D.class)
        {
            if (aIndex < 0 || aIndex >= iNumLights)
                throw new IndexOutOfBoundsException("bad light index");

            iCommandStream.checkUIServer();

            _setLight(sData.iHandle, aIndex,
                      aLight != null ? aLight.getLightHandle() : 0,
                      aTransform != null ? aTransform.getHandle() : 0,
                      iCommandStream.getContextHandle());

            iLights.setElementAt(aLight, aIndex);
        }
    }

    private native void _setLight(int aData, int aIndex, int aLight, int aTransform,
                                  int aM3GStreamHandle);

    /**
     * A native return of 1 means out of memory, and then nothing is recorded. The vector grows
     * only when every slot is in use: after resetLights removed 3 lights the size is still 3, so
     * the next light goes into slot 0 and index 0 is returned.
     */
    public int addLight(Light aLight, Transform aTransform)
    {
        synchronized (Graphics3D.class)
        {
            if (aLight == null)
                throw new NullPointerException("null light");

            iCommandStream.checkUIServer();

            int ret = _addLight(sData.iHandle, aLight.getLightHandle(),
                                aTransform != null ?
                                aTransform.getHandle() : 0,
                                iCommandStream.getContextHandle());

            if (ret == 1)
                throw new OutOfMemoryError();

            if (iNumLights >= iLights.size())
                iLights.addElement(aLight);

            ++iNumLights;
            iLights.setElementAt(aLight, iNumLights-1);
            return iNumLights-1;
        }
    }

    private native int _addLight(int aData, int aLight, int aTransform, int aM3GStreamHandle);

    /**
     * Nulls the stored references and zeroes the count but keeps the vector's size, so later
     * addLight calls reuse its slots.
     */
    public void resetLights()
    {
        synchronized (Graphics3D.class)
        {
            iCommandStream.checkUIServer();
            _resetLights(sData.iHandle, iCommandStream.getContextHandle());

            for (int i = 0; i < iNumLights; ++i)
                iLights.setElementAt(null, i);
            iNumLights = 0;
        }
    }

    private native void _resetLights(int aData, int aM3GStreamHandle);

    /**
     * Calls getInstance first so the static values are set; nested locking works because Java
     * monitors are re-entrant. Each call returns a new Hashtable of Boolean and Integer values.
     */
    public static final Hashtable getProperties()
    {
        synchronized (Graphics3D.class)
        {
            // make sure the static property values have been initialized
            getInstance();
            Hashtable      props = new Hashtable();
            props.put("supportAntialiasing",new Boolean((sPropertyFlags & FLAG_SUPPORT_ANTIALIASING) != 0));
            props.put("supportTrueColor",    new Boolean((sPropertyFlags & FLAG_SUPPORT_TRUE_COLOR) != 0));
            props.put("supportDithering",    new Boolean((sPropertyFlags & FLAG_SUPPORT_DITHERING) != 0));
            props.put("supportMipmapping",   new Boolean((sPropertyFlags & FLAG_SUPPORT_MIPMAPPING) != 0));
            props.put("supportPerspectiveCorrection",   new Boolean((sPropertyFlags & FLAG_SUPPORT_PERSPECTIVE_CORRECTION) != 0));
            props.put("supportLocalCameraLighting",new Boolean((sPropertyFlags & FLAG_SUPPORT_LOCAL_CAMERA_LIGHTING) != 0));
            props.put("maxLights",           new Integer(sMaxLights));
            props.put("maxViewportDimension",new Integer(sMaxViewportDimension));
            props.put("maxTextureDimension", new Integer(sMaxTextureDimension));
            props.put("maxSpriteCropDimension", new Integer(sMaxSpriteCropDimension));
            props.put("numTextureUnits",     new Integer(sNumTextureUnits));
            props.put("maxTransformsPerVertex", new Integer(sMaxTransformsPerVertex));

            return props;
        }
    }

    /**
     * RGB for Graphics targets, the image format for Image2D; the value stays after releaseTarget.
     */
    final int getBoundTargetFormat()
    {
        return iBoundTargetFormat;
    }

    static final int getMaxTextureDimension()
    {
        return sMaxTextureDimension;
    }

    static final int getMaxSpriteCropDimension()
    {
        return sMaxSpriteCropDimension;
    }

    static final int getNumTextureUnits()
    {
        return sNumTextureUnits;
    }

}
