/*
 * Singleton bridge between the Java SVG wrappers and the native library. It owns the native
 * library object, builds wrappers for native class ids, turns native string handles into Java
 * strings, and translates HGException into DOMException or SVGException. Wrapper classes make a
 * native call under the HGContext class lock and then call a returnFromNative variant here, which
 * checks for errors and maps returned handles to proxies. It also keeps weak references to
 * animators so that shutdown can stop those still reachable.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.ClassProxy;
import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.HGException;
import fi.lansabex.commons.NativeProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.svg.SVGException;

public final class Library extends NativeObject implements ClassProxy {
    /**
     * The major library version number.
     */
    public static final int VERSION_MAJOR = 1;

    /**
     * The minor library version number.
     */
    public static final int VERSION_MINOR = 2;

    /**
     * The patch library version number.
     */
    public static final int VERSION_PATCH = 1;

    /**
     * Class ids handled by createInstance: ids 1 to 13 build wrappers, while 0 and 14 fall through
     * to null.
     */
    private static final int CLASSID_LIBRARY = 0;
    private static final int CLASSID_SCALABLE_GRAPHICS_IMPL = 1;
    private static final int CLASSID_SVG_IMAGE_IMPL = 2;
    private static final int CLASSID_NODE_IMPL = 3;
    private static final int CLASSID_DOCUMENT_IMPL = 4;
    private static final int CLASSID_SVG_ELEMENT_IMPL = 5;
    private static final int CLASSID_SVG_LOCATABLE_ELEMENT_IMPL = 6;
    private static final int CLASSID_SVG_SVG_ELEMENT_IMPL = 7;
    private static final int CLASSID_SVG_ANIMATION_ELEMENT_IMPL = 8;
    private static final int CLASSID_SVG_RECT_IMPL = 9;
    private static final int CLASSID_SVG_MATRIX_IMPL = 10;
    private static final int CLASSID_SVG_PATH_IMPL = 11;
    private static final int CLASSID_SVG_POINT_IMPL = 12;
    private static final int CLASSID_CALLBACK_LIST = 13;
    private static final int CLASSID_VSCL_SVG_IMAGE = 14;

    /**
     * A native error type at or above 0x120 becomes an SVGException coded from 0x120, and anything
     * lower becomes a DOMException coded from 0x100. For example, 0x123 gives SVGException code 3
     * and 0x108 gives DOMException code 8.
     */
    private static final int DOM_EXCEPTION_BASE = 0x100;
    private static final int SVG_EXCEPTION_BASE = 0x120;

    /**
     * Created lazily by get and reset to null by shutdown, so a later get builds a fresh instance.
     */
    private static Library s_instance = null;

    private final HGContext m_ctx = HGContext.getInstance();
    private String[] m_commonStrings;
    private final Vector m_animators;
    private boolean m_shutdown;

    /**
     * Returns the shared instance, creating it and its native library object on the first call.
     */
    static Library get() {
        if (s_instance == null) {
            s_instance = new Library();
        }

        return s_instance;
    }

    static int getCtxHandle() {
        return get().m_ctx.getHandle();
    }

    public static void shutdown() {
        synchronized (HGContext.class) {
            // A repeated call finds m_shutdown already set and returns, so animators are shut down
            // once per instance.
            if (s_instance == null || s_instance.m_shutdown) {
                return;
            }

            s_instance.m_shutdown = true;
        }

        // Outside synchronized
        s_instance.shutdownAnimators();
        // Cleared only after the animators are shut down, so until then get still returns the
        // shut-down instance.
        synchronized (HGContext.class) {
            s_instance = null;
        }
    }

    private Library() {
        synchronized (HGContext.class) {
            // Creates the native library object from the context handle and the profile's system
            // languages, and binds the returned proxy to this object.
            NativeProxy peer = m_ctx.returnFromNative(create(m_ctx.getHandle(), m_ctx.getProfileSpecific().getSystemLanguages()));
            setPeer(peer);
        }
        // Registers this object as the ClassProxy of the JSR 226 library.
        m_ctx.registerClassProxy(HGContext.LIBRARY_JSR226, this);

        m_animators = new Vector();
    }
    private static native int create(int hapi_ctx, String systemLanguages);

    /**
     * Builds the Java wrapper for a native object of the given class id around its proxy. The
     * NodeImpl, DocumentImpl and CallbackList constructors call setPeer, which links the proxy
     * back to the new wrapper.
     */
    public Object createInstance(int classId, NativeProxy proxy) {
        switch (classId) {
        case CLASSID_SCALABLE_GRAPHICS_IMPL:
            return new ScalableGraphicsImpl(proxy);
        case CLASSID_SVG_IMAGE_IMPL:
            return new SVGImageImpl(proxy);
        case CLASSID_NODE_IMPL:
            return new NodeImpl(proxy);
        case CLASSID_DOCUMENT_IMPL:
            return new DocumentImpl(proxy);
        case CLASSID_SVG_ELEMENT_IMPL:
            return new SVGElementImpl(proxy);
        case CLASSID_SVG_LOCATABLE_ELEMENT_IMPL:
            return new SVGLocatableElementImpl(proxy);
        case CLASSID_SVG_SVG_ELEMENT_IMPL:
            return new SVGSVGElementImpl(proxy);
        case CLASSID_SVG_ANIMATION_ELEMENT_IMPL:
            return new SVGAnimationElementImpl(proxy);
        case CLASSID_SVG_RECT_IMPL:
            return new SVGRectImpl(proxy);
        case CLASSID_SVG_MATRIX_IMPL:
            return new SVGMatrixImpl(proxy);
        case CLASSID_SVG_PATH_IMPL:
            return new SVGPathImpl(proxy);
        case CLASSID_SVG_POINT_IMPL:
            return new SVGPointImpl(proxy);
        case CLASSID_CALLBACK_LIST:
            return new CallbackList(proxy);
        }

        return null;
    }

    /**
     * Returns the proxy held by a NativeObject or an SVGImageImpl, and null for any other object,
     * including null.
     */
    public NativeProxy getNativeProxy(Object javaObject) {
        if (javaObject instanceof NativeObject) {
            return ((NativeObject)javaObject).m_peer;
        } else if (javaObject instanceof SVGImageImpl) {
            return ((SVGImageImpl)javaObject).m_peer;
        } else {
            return null;
        }
    }

    private RuntimeException translateException(HGException e) {
        int type = e.getType();
        if (type >= SVG_EXCEPTION_BASE) {
            return new SVGException((short)(type - SVG_EXCEPTION_BASE), e.getMessage());
        } else {
            return new DOMException((short)(type - DOM_EXCEPTION_BASE), e.getMessage());
        }
    }

    void returnFromNative() {
        try {
            m_ctx.returnFromNative();
        } catch (HGException e) {
            throw translateException(e);
        }
    }

    NativeProxy returnFromNative(int hapi_object) {
        try {
            return m_ctx.returnFromNative(hapi_object);
        } catch (HGException e) {
            throw translateException(e);
        }
    }

    void returnFromNative(int[] hapi_objects, NativeProxy[] out_proxies) {
        try {
            m_ctx.returnFromNative(hapi_objects, out_proxies);
        } catch (HGException e) {
            throw translateException(e);
        }
    }

    /**
     * Hands a callback list to the image it belongs to for processing; a null proxy does nothing.
     * NodeImpl calls this after leaving the lock.
     */
    static void processCallbacks(NativeProxy proxy) {
        if (proxy != null) {
            CallbackList cbl = (CallbackList)proxy.getJavaPeer();
            cbl.getImage().processCallbacks(cbl);
        }
    }

    /**
     * Handle 0 and odd handles are never destroyed; convertNativeString keeps odd ones cached in
     * m_commonStrings.
     */
    void destroyNativeString(int hapi_string) {
        // Do nothing for NULL or static strings
        if (hapi_string == 0 || (hapi_string & 1) != 0) {
            return;
        }

        destroyString(getHandle(), hapi_string);
        m_ctx.returnFromNative();
    }
    private static native void destroyString(int hapi_m2gl, int hapi_string);

    /**
     * Handle 0 gives null. An even handle gives a new string on each call. An odd handle gives a
     * cached string indexed by the handle shifted right by two: handle 13 gives index 3, so the
     * cache grows to length 4 if shorter and then keeps the first conversion.
     */
    String convertNativeString(int hapi_string) {
        if (hapi_string == 0) {
            return null; // NULL string
        } else if ((hapi_string & 1) == 0) {
            return createStringForNative(hapi_string); // Dynamic string
        } else {
            int index = hapi_string >> 2;
            if (m_commonStrings == null || m_commonStrings.length <= index) {
                String[] arr = new String[index + 1];
                if (m_commonStrings != null) {
                    System.arraycopy(m_commonStrings, 0, arr, 0, m_commonStrings.length);
                }
                m_commonStrings = arr;
            }

            if (m_commonStrings[index] == null) {
                m_commonStrings[index] = createStringForNative(hapi_string);
            }

            return m_commonStrings[index];
        }
    }

    private String createStringForNative(int hapi_string) {
        // Works in two passes: a null buffer asks only for the byte count, then a buffer of that
        // size is filled and decoded as UTF-8. A count of 0 returns an empty string without the
        // second call.
        int numBytes = getStringBytes(getHandle(), hapi_string, null);
        m_ctx.returnFromNative();
        if (numBytes == 0) {
            return "";
        }

        byte[] utf8Bytes = new byte[numBytes];
        getStringBytes(getHandle(), hapi_string, utf8Bytes);
        m_ctx.returnFromNative();

        try {
            return new String(utf8Bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 unsupported");
        }
    }

    private static native int getStringBytes(int hapi_m2gl, int hapi_string, byte[] buffer);

    /**
     * Checks for a native error, converts the string, and destroys it in finally, so the native
     * string is released even when the check or the conversion throws.
     */
    String returnStringFromNative(int hapi_string) {
        try {
            m_ctx.returnFromNative();

            return convertNativeString(hapi_string);
        } catch (HGException e) {
            throw translateException(e);
        } finally {
            // Delete the string
            destroyNativeString(hapi_string);
        }
    }

    InputStream openURLInputStream(String url) throws IOException {
        return m_ctx.getProfileSpecific().openURLInputStream(url);
    }

    AnimatorComponent createAnimatorComponent(String id) {
        // A null result, or one that is not an AnimatorComponent, throws IllegalArgumentException
        // before init is called.
        Object obj = HGContext.getPropertyAsInstance("hybrid.m2gAnimComp.class");
        if (!(obj instanceof AnimatorComponent)) {
            throw new IllegalArgumentException("unsupported componentBaseClass");
        }
        AnimatorComponent comp = (AnimatorComponent)obj;

        comp.init(id);

        return comp;
    }

    void registerAnimator(SVGAnimatorImpl animator) {
        synchronized (HGContext.class) {
            // Purge GC'd animators while we're at it
            for (int i = 0; i < m_animators.size(); ++i) {
                WeakReference ref = (WeakReference)m_animators.elementAt(i);
                if (ref.get() == null) {
                    m_animators.removeElementAt(i);
                    // Removing an entry shifts later entries left, so i steps back to revisit the
                    // same slot. For [dead, dead, live], both dead entries go and the live one
                    // stays.
                    i--;
                }
            }

            m_animators.addElement(new WeakReference(animator));
        }
    }

    private void shutdownAnimators() {
        // Each pass removes the first entry under the lock and shuts its animator down with the
        // lock released. Cleared references are just dropped, and the loop ends when the vector is
        // empty.
        for (;;) {
            SVGAnimatorImpl animator;

            synchronized (HGContext.class) {
                if (m_animators.isEmpty()) {
                    break;
                }

                WeakReference ref = (WeakReference)m_animators.firstElement();
                m_animators.removeElement(ref);
                animator = (SVGAnimatorImpl)ref.get();
                if (animator == null) {
                    continue;
                }
            }

            // Call outside synchronized
            animator.shutdown();
        }
    }

    public static byte[] generateRandomSVG(int minObjects, int maxCallbacks,
                                           boolean withAnims, boolean withCBLs) {
        synchronized (HGContext.class) {
            Library lib = Library.get();
            // The native side generates the document and returns its size in bytes; a second call
            // copies the bytes out.
            int size = generateRandomSVG(lib.getHandle(), minObjects, maxCallbacks, withAnims, withCBLs);
            lib.returnFromNative();

            byte[] buf = null;
            // The copy call sits in finally, so it runs even if the allocation throws, and then
            // gets a null buffer.
            try {
                buf = new byte[size];
            } finally {
                getGeneratedSVG(lib.getHandle(), buf);
                lib.returnFromNative();
            }

            return buf;
        }
    }
    private static native int generateRandomSVG(int hapi_lib, int minObjects, int maxCallbacks,
                                                boolean withAnims, boolean withCBLs);
    private static native void getGeneratedSVG(int hapi_lib, byte[] buffer);
}
