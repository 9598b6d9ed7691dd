/*
 * Binds a player's video output to either a caller's Canvas or a CustomItem created here, then
 * forwards geometry, visibility, full-screen and snapshot requests to native code through the
 * player's control handle. initDisplayMode must succeed exactly once before most other calls, and
 * checkState enforces this. In GUI mode, size requests resize the item instead of calling native.
 * A snapshot starts a native capture and waits on iThisLock until native code calls
 * notifyImageReadyCallBack with the image size, then copies the bytes into an array of that size.
 */
package com.galrara.mmapi.control;

import com.galrara.midp.runtime.Security;
import com.galrara.midp.runtime.ToolkitInvoker;
import com.galrara.mmapi.ControlImpl;
import com.galrara.mmapi.MMAPIConstants;
import com.galrara.mmapi.MMAPIUtils;
import com.galrara.mmapi.PlayerImpl;
import com.galrara.util.NativeError;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class VideoControlImpl extends ControlImpl implements VideoControl {

    /**
     * Set only after native display initialisation succeeds, so a failed initDisplayMode leaves
     * the control uninitialised and the call can be tried again.
     */
    private boolean iDisplayModeInitialised;

    /**
     * Holds the Canvas passed in direct mode, or the VideoItem created in GUI mode.
     */
    private Object iUIContainer;

    /**
     * Toolkit handle of the container, passed to native code so it knows where to render.
     */
    private int iUIContainerHandle;

    /**
     * Either USE_DIRECT_VIDEO or USE_GUI_PRIMITIVE, and meaningful only once
     * iDisplayModeInitialised is true.
     */
    private int iMode;

    /**
     * Written by the native callback under iThisLock and read by getSnapshot after its wait; a
     * negative value is treated as a native error code.
     */
    private int iDataSize;

    private final static String VIDEO_CONTROL_PERMISSION = "javax.microedition.media.control.VideoControl.getSnapshot";

    public VideoControlImpl(final PlayerImpl aPlayer) {
        super(aPlayer);
    }

    /**
     * Reserves space in a Form for the video. paint draws nothing itself, the minimum size comes
     * from native code, and the preferred size comes from setDisplaySize or else from the source
     * video dimensions.
     */
    private final static class VideoItem extends CustomItem {

        private int iContentWidth;

        private int iContentHeight;

        private final VideoControlImpl iVideoControl;

        VideoItem(final VideoControlImpl aVideoControl, final String aLabel) {
            super(aLabel);
            iVideoControl = aVideoControl;
            setLayout(LAYOUT_NEWLINE_BEFORE | LAYOUT_NEWLINE_AFTER);
        }

        protected void paint(final Graphics aGraphics, final int aWidth, final int aHeight) {
        }

        protected int getMinContentWidth() {
            return iVideoControl._getMinimumWidth(iVideoControl.iPlayer.getControlNativeHandle());
        }

        protected int getMinContentHeight() {
            return iVideoControl._getMinimumHeight(iVideoControl.iPlayer.getControlNativeHandle());
        }

        /**
         * iContentWidth stays 0 until setDisplaySize is called, so the preferred width falls back
         * to the source width. Synchronisation pairs this read with setDisplaySize.
         */
        protected synchronized int getPrefContentWidth(final int aWidth) {
            return (iContentWidth > 0) ? iContentWidth : iVideoControl.getSourceWidth();
        }

        protected synchronized int getPrefContentHeight(final int aHeight) {
            return (iContentHeight > 0) ? iContentHeight : iVideoControl.getSourceHeight();
        }

        /**
         * Invalidates the Item so that its size is recomputed.
         */
        private void doInvalidate() {
            invalidate();
        }

        /**
         * Called to set the display size of the video when setDisplaySize() is
         * called
         * 
         * @param aWidth
         *        width in pixels
         * @param aHeight
         *        height is pixels
         */
        private synchronized void setDisplaySize(final int aWidth, final int aHeight) {
            iContentWidth = aWidth;
            iContentHeight = aHeight;
            invalidate();
        }
    }

    /**
     * Validates the argument for the chosen mode and obtains the container's toolkit handle before
     * any native call. Only after native initialisation passes are the mode and flag recorded. GUI
     * mode returns the new item, and direct mode returns null.
     */
    public Object initDisplayMode(final int aMode, final Object aArg) {
        if (iDisplayModeInitialised) {
            throw new IllegalStateException("initDisplayMode already been called");
        }

        switch (aMode) {
        case USE_DIRECT_VIDEO:
            if (!(aArg instanceof Canvas)) {
                throw new IllegalArgumentException("Object argument must be a canvas");
            }
            iUIContainer = aArg;
            iUIContainerHandle = ToolkitInvoker.getToolkitInvoker().canvasGetHandle(iUIContainer);
            break;

        case USE_GUI_PRIMITIVE:
            // A null argument and the exact string "javax.microedition.lcdui.Item" are the only
            // accepted values; any other object or string is rejected.
            if (aArg != null) {
                if (!(aArg instanceof String && ((String) aArg)
                        .equals("javax.microedition.lcdui.Item"))) {
                    throw new IllegalArgumentException("Object argument not valid");
                }
            }

            VideoItem item = new VideoItem(this, null);
            // Invalidating right away makes the layout ask for the preferred sizes, which come
            // from the source video until setDisplaySize is called.
            item.doInvalidate();
            iUIContainer = item;
            iUIContainerHandle = ToolkitInvoker.getToolkitInvoker().itemGetHandle(iUIContainer);
            break;

        default:
            throw new IllegalArgumentException("invalid mode");
        }

        // The native side needs both the player handle and the container handle, so this call
        // comes only after one of the two branches has filled iUIContainerHandle.
        NativeError.check(_initDisplayMode(iPlayer.getControlNativeHandle(), iUIContainerHandle, aMode));

        iMode = aMode;
        iDisplayModeInitialised = true;

        return (iMode == USE_GUI_PRIMITIVE) ? iUIContainer : null;
    }

    public void setDisplayLocation(final int aX, final int aY) {

        checkState();
        // In GUI mode the Form places the item, so a location request is accepted but has no
        // effect.
        if (iMode == USE_DIRECT_VIDEO) {
            NativeError.check(_setDisplayLocation(iPlayer.getControlNativeHandle(), aX, aY));
        }
    }

    public void setDisplaySize(final int aWidth, final int aHeight) throws MediaException {
        // Arguments are checked before state, so setDisplaySize(0, 10) throws
        // IllegalArgumentException even before initDisplayMode.
        if (aWidth < 1 || aHeight < 1) {
            throw new IllegalArgumentException("Width and Height must be positive");
        }
        checkState();

        if (iMode == USE_DIRECT_VIDEO) {
            int error = _setDisplaySize(iPlayer.getControlNativeHandle(), aWidth, aHeight);
            MMAPIUtils.checkReturnCode(error);
        } else {
            // Must be USE_GUI_PRIMITIVE - the Item is resized instead
            ((VideoItem) iUIContainer).setDisplaySize(aWidth, aHeight);
        }
    }

    public int getDisplayX() {

        // The native value is returned as is, with no NativeError check.
        return _getDisplayX(iPlayer.getControlNativeHandle());
    }

    public int getDisplayY() {

        return _getDisplayY(iPlayer.getControlNativeHandle());
    }

    public int getDisplayWidth() {
        checkState();
        // The native result is returned directly rather than through NativeError.check.
        return _getDisplayWidth(iPlayer.getControlNativeHandle());
    }

    public int getDisplayHeight() {
        checkState();
        return _getDisplayHeight(iPlayer.getControlNativeHandle());
    }

    public void setVisible(final boolean aVisible) {
        checkState();
        // Visibility is applied only in direct mode; in GUI mode the call is silently ignored.
        if (iMode == USE_DIRECT_VIDEO) {
            NativeError.check(_setVisible(iPlayer.getControlNativeHandle(), aVisible));
        }
    }

    public void setDisplayFullScreen(final boolean aFullScreenMode) throws MediaException {
        checkState();
        int error = _setDisplayFullScreen(iPlayer.getControlNativeHandle(), aFullScreenMode);
        if (error == NativeError.KErrNotSupported) {
            throw new MediaException("Resizing to full screen not supported");
        }
        // Every other native code goes through the generic NativeError check.
        NativeError.check(error);
    }

    public int getSourceWidth() {
        // NativeError.check returns the value it is given, so a valid width passes straight
        // through.
        return NativeError.check(_getSourceWidth(iPlayer.getControlNativeHandle()));
    }

    public int getSourceHeight() {
        return NativeError.check(_getSourceHeight(iPlayer.getControlNativeHandle()));
    }

    public byte[] getSnapshot(String aImageType) throws MediaException {
        checkState();

        // Image type rules: null becomes the default encoding; an empty string is rejected; a
        // string starting with "encoding=" is used as is; a string with no '=' is rejected;
        // anything else gets the default prefixed. For example, "width=160&height=120" becomes the
        // default plus "&width=160&height=120", while "jpeg" throws MediaException.
        if (aImageType == null) {
            aImageType = MMAPIUtils.defaultEncoding("video.snapshot.encodings");
        } else {
            if (aImageType.length() == 0) {
                throw new MediaException("invalid imageType");
            }
            if (!aImageType.startsWith(MMAPIConstants.ENCODING_TAG)) {
                if (aImageType.indexOf("=") == -1) {
                    throw new MediaException("invalid imageType");
                }
                // the image type has no encoding attribute, prepend
                // default encoding to it.
                aImageType = new StringBuffer().append(
                        MMAPIUtils.defaultEncoding("video.snapshot.encodings")).append('&').append(
                        aImageType).toString();
            }
        }

        // Do a permission check
        String operation = "getSnapshot";
        String[] parameters = new String[1];
        parameters[0] = aImageType;
        // The permission is checked against the normalised image type, so the parameter reflects
        // what is actually requested from native code.
        Security.ensurePermission(VIDEO_CONTROL_PERMISSION, operation, parameters);

        byte[] imageArray = null;
        int operationResult = 0;

        // The outer lock serialises whole snapshot requests. The inner monitor is the one the
        // callback must acquire, so the callback cannot store its size until this thread waits on
        // the monitor or releases it.
        synchronized (iThisLock.getLock()) {

            int handle = iPlayer.getControlNativeHandle();

            synchronized (iThisLock) {

                // The player's video control is selected natively first, and the snapshot is
                // requested only if that returns 0.
                int error = _setVideoControl(handle);

                if (error == 0) {
                    error = _takeSnapShot(handle, aImageType);
                }

                // A failure in either native step throws here, before any waiting, so no callback
                // is awaited for a request that never started.
                MMAPIUtils.checkReturnCode(error);

                iThisLock.waitForCompletion();

                // The size is copied while still holding the monitor that the callback writes
                // under.
                operationResult = iDataSize;
            }

            // Native code may report a failed capture through the size, so it is checked before an
            // array is allocated with it.
            MMAPIUtils.checkReturnCode(operationResult);

            imageArray = new byte[operationResult];
            // The array is sized exactly to the reported size and filled by native code using the
            // same handle.
            _getSnapshotData(handle, imageArray, operationResult);
        }

        return imageArray;
    }

    /**
     * Called by native code to notify that a snapShot image is ready for the
     * Java application to retrieve
     * 
     * @param aSize
     *        size of the image
     */
    private void notifyImageReadyCallBack(int aSize) {
        // Stores the size and wakes the waiting getSnapshot thread under the same monitor it waits
        // on.
        synchronized (iThisLock) {
            iDataSize = aSize;
            iThisLock.notify();
        }
    }

    /**
     * Helper function to check that initDisplayMode has been called
     * 
     * @throws IllegalStateException
     */
    private void checkState() {
        if (!iDisplayModeInitialised) {
            throw new IllegalStateException("initDisplayMode has not been called");
        }
    }

    /**
     * Each native entry point takes the player's control handle; int results are either status
     * codes or measured values, as the callers treat them.
     */
    private native int _setVideoControl(int aHandle);

    private native int _initDisplayMode(int aHandle, int aContainerHandle, int aMode);

    private native int _getMinimumWidth(int aHandle);

    private native int _getMinimumHeight(int aHandle);

    private native int _setDisplayLocation(int aHandle, int aX, int aY);

    private native int _getDisplayX(int aHandle);

    private native int _getDisplayY(int aHandle);

    private native int _setDisplaySize(int aHandle, int aWidth, int aHeight);

    private native int _getDisplayWidth(int aHandle);

    private native int _getDisplayHeight(int aHandle);

    private native int _getSourceWidth(int aHandle);

    private native int _getSourceHeight(int aHandle);

    private native int _setDisplayFullScreen(int aHandle, boolean aFullScreenMode);

    private native int _setVisible(int aHandle, boolean aVisible);

    private native int _takeSnapShot(int aHandle, String aImageType);

    private native void _getSnapshotData(int aHandle, byte[] aImageArray, int aSize);
}
