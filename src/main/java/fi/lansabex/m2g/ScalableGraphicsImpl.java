/*
 * Wraps a native renderer that draws an SVGImageImpl onto a platform graphics object. The required
 * order is bindTarget, then one or more render calls, then releaseTarget. Binding while a target
 * is still bound, or rendering or releasing with no target, throws IllegalStateException. The
 * background colour and transparency are sent to native code and also recorded in two flags. Those
 * flags decide whether the drawing surface may discard its old pixels. All state changes and
 * native calls happen while holding the HGContext.class lock.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;
import fi.lansabex.commons.surface.Rectangle;
import fi.lansabex.commons.surface.Surface;

import javax.microedition.m2g.ScalableImage;

public final class ScalableGraphicsImpl extends NativeObject {
    /**
     * Non-null exactly between a successful bindTarget and the next releaseTarget; render draws
     * onto the surface obtained for it.
     */
    private Object m_target; // holds the target while it is bound to us
    /**
     * Shared by every instance; render only writes it while holding the HGContext.class lock,
     * before handing it to the surface.
     */
    private static final Rectangle s_tempRect = new Rectangle();
    /**
     * True when the last background colour had a full alpha byte, so 0xFF000000 counts but
     * 0x80FFFFFF does not.
     */
    private boolean m_hasOpaqueBackground;
    /**
     * True when the last setTransparency value was below 1.0f.
     */
    private boolean m_hasTransparency;

    ScalableGraphicsImpl(NativeProxy peer) {
        setPeer(peer);
    }

    public ScalableGraphicsImpl() {
        synchronized (HGContext.class) {
            // Creates a fresh native object owned by the library handle, unlike the package
            // constructor, which adopts an existing peer.
            setPeer(Library.get().returnFromNative(create(Library.get().getHandle())));
        }
    }
    
    private static native int create(int libraryHandle);

    /**
     * @param quality rendering quality passed to the native renderer
     */
    public void setRenderingQuality(int quality) {
        synchronized (HGContext.class) {
            setRenderingQuality(getHandle(), quality);
            Library.get().returnFromNative();
        }
    }
    
    private static native void setRenderingQuality(int handle, int quality);

    /**
     * @param transparency fraction of transparency from 0 to 1f.
     * 0.0f means 100% transparent and 1.0f means opaque.
     */
    public void setTransparency(float transparency) {
        synchronized (HGContext.class) {
            setTransparency(getHandle(), transparency);
            Library.get().returnFromNative();
            // For example, 0.5f sets the flag and 1.0f clears it.
            m_hasTransparency = transparency < 1.0f;
        }
    }

    private static native void setTransparency(int handle, float transparency);

    public void setBackgroundColor(int argb) {
        synchronized (HGContext.class) {
            setBackgroundColor(getHandle(), argb);
            Library.get().returnFromNative();
            // Only the top byte is tested: 0xFFFFFFFF gives true, 0x80FFFFFF and 0x00FFFFFF false.
            m_hasOpaqueBackground = (argb & 0xFF000000) == 0xFF000000;
        }
    }

    private static native void setBackgroundColor(int handle, int argb);

    public void bindTarget(Object target) {
        // A null target is rejected before the lock is taken.
        if (target == null) {
            throw new NullPointerException();
        }
        synchronized (HGContext.class) {
            // A second bind without releaseTarget fails rather than replacing the current target.
            if (m_target != null) {
                throw new IllegalStateException("target already bound");
            }
            // The active profile decides which graphics types are accepted.
            if (!HGContext.getInstance().getProfileSpecific().isValidGraphics(target)) {
                throw new IllegalArgumentException("unsupported target type");
            }
            m_target = target;
        }
    }

    public void releaseTarget() {
        synchronized (HGContext.class) {
            if (m_target == null) {
                throw new IllegalStateException("target not bound");
            }
            m_target = null;
        }
    }

    public void render(int tx, int ty, ScalableImage image) {
        if (image == null) {
            throw new NullPointerException();
        }
        // Other ScalableImage implementations are skipped silently: nothing is drawn and no
        // exception is thrown.
        if (!(image instanceof SVGImageImpl)) {
            return;
        }
        SVGImageImpl svgImage = (SVGImageImpl) image;
        synchronized (HGContext.class) {
            if (m_target == null) {
                throw new IllegalStateException("target not bound");
            }
            Surface surface = HGContext.getInstance().getSurfaceManager().getGraphicsSurface(m_target);
            // The viewport starts at (tx, ty) and has the image's viewport size.
            s_tempRect.set(tx, ty, svgImage.getViewportWidth(), svgImage.getViewportHeight());
            surface.setUserViewport(s_tempRect);
            // Old pixels may be dropped only when the background is opaque and no transparency is
            // set; otherwise the existing contents are kept to show through.
            surface.setTrashOldContents(m_hasOpaqueBackground && !m_hasTransparency);
            surface.setIndirectPremult(true);
            // The surface is bound before the native render. The finally block unbinds and
            // unrefers it even if rendering throws.
            surface.bind();
            try {
                render(getHandle(), svgImage.getHandle(), surface.getLockParam());
                Library.get().returnFromNative();
            } finally {
                surface.unbind();
                surface.unrefer();
            }
        }
    }

    private static native void render(int handle, int svgImageHandle, Object lockParam);

}
