/*
 * Wraps a native SVG image behind a NativeProxy peer and exposes it through the SVGImage API.
 * Every native call runs inside a lock on HGContext.class and is followed by
 * Library.get().returnFromNative, which either turns a returned handle into a NativeProxy or
 * simply follows a void or scalar call. Operations that may produce callbacks (loading, clicks,
 * activation, focus, time steps) get a native callback list and pass it to
 * Library.processCallbacks once the lock is released. processCallbacks(CallbackList) then notifies
 * registered animators, serves resource requests through feedStream, and fires element listeners.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m2g.ExternalResourceHandler;
import javax.microedition.m2g.SVGImage;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGElement;

public final class SVGImageImpl extends SVGImage {
    /**
     * Chunk size for feedStream: each read fills at most this many bytes, which are then pushed to
     * native code, possibly over several calls.
     */
    private static final int STREAM_BUFFER_SIZE = 2048;

    /**
     * Native-side proxy; the constructor registers this object as its Java peer, so the proxy
     * leads back here.
     */
    final NativeProxy m_peer;
    /**
     * Receives resource requests in processCallbacks; when null, resources are opened directly
     * with Library.openURLInputStream.
     */
    private final ExternalResourceHandler m_resHandler;

    /**
     * Replaced whole by registerAnimator rather than changed in place, so processCallbacks can
     * read it once without holding the lock.
     */
    private SVGAnimatorImpl[] m_animators;

    SVGImageImpl(NativeProxy peer, ExternalResourceHandler handler) {
        m_peer = peer;
        m_peer.setJavaPeer(this);
        m_resHandler = handler;
    }

    SVGImageImpl(NativeProxy peer) {
        this(peer, null);
    }

    public SVGImageImpl(ExternalResourceHandler handler) {
        // Unlike the stream constructors, no data is fed here; the native image is only set up by
        // initSkeleton.
        this(create(), handler);

        synchronized (HGContext.class) {
            initSkeleton(getHandle());
            Library.get().returnFromNative();
        }
    }

    public SVGImageImpl(InputStream in, ExternalResourceHandler handler) throws IOException {
        this(create(), handler);

        // The native image already exists at this point, because create() runs in the this(...)
        // call before this check.
        if (in == null) {
            throw new NullPointerException();
        }

        // A null URL marks the top-level document stream; callbacks queued while parsing, such as
        // resource requests, are dispatched right after.
        feedStream(null, in);
        processCallbacks();
    }

    public SVGImageImpl(String URL, ExternalResourceHandler handler) throws IOException {
        this(create(), handler);

        if (URL == null) {
            throw new NullPointerException();
        }

        InputStream in = Library.get().openURLInputStream(URL);
        feedStream(URL, in);
        processCallbacks();
    }

    int getHandle() {
        return m_peer.getHandle();
    }
    
    /**
     * Allocates the native image against the shared library handle and wraps the returned handle
     * in a NativeProxy.
     */
    private static NativeProxy create() {
        synchronized (HGContext.class) {
            return Library.get().returnFromNative(create(Library.get().getHandle()));
        }
    }
    
    private static native int create(int libHandle);
    private static native void initSkeleton(int handle);

    public Document getDocument() {
        synchronized (HGContext.class) {
            NativeProxy peer = Library.get().returnFromNative(getDocument(getHandle()));
            // Returns the Java peer registered for the native document, or null when native code
            // returns no document.
            return (peer == null) ? null : (DocumentImpl)peer.getJavaPeer();
        }
    }

    private static native int getDocument(int handle);

    /**
     * Checks run in order, so a null type gives NullPointerException even when the coordinates are
     * negative; only "click" is accepted.
     */
    public void dispatchMouseEvent(String type, int x, int y) {
        if (type == null) { 
            throw new NullPointerException();
        } else if (x < 0 || y < 0) {
            throw new IllegalArgumentException("negative position");
        } else if (!type.equals("click")) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "unsupported mouse event");
        }
        
        NativeProxy callbacks;

        synchronized (HGContext.class) {
            callbacks = Library.get().returnFromNative(dispatchMouseEvent(getHandle(), x, y));
        }

        // Callbacks are dispatched after leaving the lock, so listener code runs without holding
        // HGContext.class.
        Library.processCallbacks(callbacks);
    }

    private static native int dispatchMouseEvent(int handle, int x, int y);

    public void activate() {
        NativeProxy callbacks;

        synchronized (HGContext.class) {
            callbacks = Library.get().returnFromNative(activate(getHandle()));
        }

        Library.processCallbacks(callbacks);
    }

    private static native int activate(int handle);

    public void focusOn(SVGElement element) {
        // Only this implementation's elements carry a native handle; a null element is passed as
        // handle 0.
        if (element != null && !(element instanceof SVGElementImpl)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "element is from another DOM");
        }
        
        NativeProxy callbacks;
        
        synchronized (HGContext.class) {
            callbacks = Library.get().returnFromNative(focusOn(getHandle(),
                            (element == null) ? 0 : ((SVGElementImpl)element).getHandle()));
        }
        
        Library.processCallbacks(callbacks);
    }

    private static native int focusOn(int handle, int elemHandle);

    public void incrementTime(float seconds) {
        NativeProxy callbacks;

        synchronized (HGContext.class) {
            callbacks = Library.get().returnFromNative(incrementTime(getHandle(), seconds));
        }

        Library.processCallbacks(callbacks);
    }

    private static native int incrementTime(int handle, float seconds);

    public int getViewportWidth() {
        synchronized (HGContext.class) {
            int width = getViewportWidth(getHandle());
            Library.get().returnFromNative();
            return width;
        }
    }

    private static native int getViewportWidth(int handle);

    public int getViewportHeight() {
        synchronized (HGContext.class) {
            int height = getViewportHeight(getHandle());
            Library.get().returnFromNative();
            return height;
        }
    }

    private static native int getViewportHeight(int handle);

    public void setViewportWidth(int width) {
        synchronized (HGContext.class) {
            // The native result still goes through returnFromNative, but its value is discarded.
            Library.get().returnFromNative(setViewportWidth(getHandle(), width));
        }
    }

    private static native int setViewportWidth(int handle, int width);

    public void setViewportHeight(int height) {
        synchronized (HGContext.class) {
            Library.get().returnFromNative(setViewportHeight(getHandle(), height));
        }
    }

    private static native int setViewportHeight(int handle, int height);

    /**
     * A null stream is allowed here; feedStream then marks the native stream as failed.
     */
    public void requestCompleted(String URL, InputStream in) throws IOException {
        if (URL == null) {
            throw new NullPointerException();
        }

        feedStream(URL, in);
    }
    
    /**
     * Each chunk read may be consumed over several feedStreamData calls: if a 2048-byte read is
     * taken as 1500 then 548 bytes, ofs goes 0, 1500, 2048. A return below 1 stops feeding, but
     * feedStreamEnd and closeStream still run. Any exception marks the stream as failed and is
     * rethrown as an Error or IOException, with other exceptions wrapped.
     */
    private void feedStream(String URL, InputStream in) throws IOException {
        int streamHandle = 0;

        try {
            synchronized (HGContext.class) {
                streamHandle = openStream(getHandle(), URL);
                Library.get().returnFromNative();
            }

            // With no input, the stream is marked failed with no description, and the finally
            // block then closes it.
            if (in == null) {
                synchronized (HGContext.class) {
                    setStreamError(getHandle(), streamHandle, null);
                    Library.get().returnFromNative();
                }
            } else {
                byte[] buf = new byte[STREAM_BUFFER_SIZE];
                boolean feedError = false;

                for (;;) {
                    int bytesRead = in.read(buf);
                    
                    if (bytesRead < 0) {
                        break;
                    }
                    
                    int ofs = 0;
                    
                    while (ofs < bytesRead) {
                        synchronized (HGContext.class) {
                            int processed = feedStreamData(getHandle(), streamHandle, buf, ofs, bytesRead - ofs);
                            Library.get().returnFromNative();

                            // Zero or negative progress would never advance ofs, so feedError ends
                            // both the inner and the outer loop.
                            if (processed < 1) {
                                feedError = true;
                                break;
                            }

                            ofs += processed;
                        }
                    }

                    if (feedError) {
                        break;
                    }
                }

                synchronized (HGContext.class) {
                    int oldStreamHandle = streamHandle;
                    feedStreamEnd(getHandle(), oldStreamHandle);
                    Library.get().returnFromNative();

                    // Cleared between end and close so that, if closeStream throws, neither the
                    // catch nor the finally block touches this handle again.
                    streamHandle = 0;

                    closeStream(getHandle(), oldStreamHandle);
                    Library.get().returnFromNative();
                }
            }
        } catch (Throwable t) {
            // Error reporting is best effort; a failure here must not replace the original
            // exception.
            if (streamHandle != 0) {
                try {
                    synchronized (HGContext.class) {
                        setStreamError(getHandle(), streamHandle, t.getMessage());
                        Library.get().returnFromNative();
                    }
                } catch (Throwable t2) {}
            }

            if (t instanceof Error) {
                throw (Error)t;
            }

            if (t instanceof IOException) {
                throw (IOException)t;
            }

            // Wraps all other exceptions, so callers only ever see IOException or Error.
            throw new IOException(t.getMessage());
        } finally {
            if (streamHandle != 0) {
                try {
                    synchronized (HGContext.class) {
                        closeStream(getHandle(), streamHandle);
                        Library.get().returnFromNative();
                    }
                } catch (Throwable t) {}
            }
            
            try {
                // The input is closed here whatever the outcome of feeding.
                in.close();
            } catch (Throwable t) {}
        }
    }
        
    private static native int openStream(int handle, String URL);
    private static native void closeStream(int handle, int streamHandle);
    private static native int feedStreamData(int handle, int streamHandle, byte[] buf, int ofs, int len);
    private static native void feedStreamEnd(int handle, int streamHandle);
    private static native void setStreamError(int handle, int streamHandle, String descr);

    // Maps a native callback type to an element listener slot; NUM_TYPES means the callback is not
    // an element event.
    private int getCallbackEventType(int callbackEventType) {
        switch (callbackEventType) {
            case CallbackList.CLICK:
            case CallbackList.CLICK_INST:
                return EventImpl.CLICK;
            case CallbackList.ACTIVATE:
            case CallbackList.ACTIVATE_INST:
                return EventImpl.ACTIVATE;
            case CallbackList.FOCUS_IN:
                return EventImpl.FOCUS_IN;
            case CallbackList.FOCUS_OUT:
                return EventImpl.FOCUS_OUT;
            // Resource and modification callbacks and any unknown types fall here.
            default:
                return EventImpl.NUM_TYPES;
        }
    }

    /**
     * Under the lock, counts element-event callbacks and, for each one, snapshots its element's
     * listener array for the mapped slot; the listeners run afterwards without the lock. nextIndex
     * walks those snapshots in the same order, so it must advance for every event callback, even
     * one without listeners. The list is cleared in finally, even when a handler throws.
     */
    public void processCallbacks(CallbackList list) {
        // Read once, so animators registered during dispatch are not notified in this pass.
        SVGAnimatorImpl[] animators = m_animators;
        EventListenerWrapper[][] listeners;

        int callbackCount;
        int numListeners;
        int nextIndex;
        int i, j;

        synchronized (HGContext.class) {
            callbackCount = list.getNum();
            numListeners = 0;

            for (i = 0; i < callbackCount; i++) {
                int callbackEventType = getCallbackEventType(list.getType(i));

                if (callbackEventType != EventImpl.NUM_TYPES) {
                    numListeners++;
                }
            }

            if (numListeners == 0) {
                listeners = null;
            } else{
                listeners = new EventListenerWrapper[numListeners][];
                j = 0;

                for (i = 0; i < callbackCount; i++) {
                    int callbackEventType = getCallbackEventType(list.getType(i));

                    if (callbackEventType != EventImpl.NUM_TYPES) {
                        SVGElementImpl elementImpl = list.getElement(i);

                        // An element without a listener table leaves a null entry, which the
                        // dispatch loop skips.
                        if (elementImpl.m_listeners != null) {
                            listeners[j] = elementImpl.m_listeners[callbackEventType];
                        }

                        j++;
                    }
                }
            }

            nextIndex = 0;
        }

        try {
            for (i = 0; i < callbackCount; i++) {
                int callbackType = list.getType(i);

                switch (callbackType) {
                    case CallbackList.IMAGE_MODIFIED:
                    case CallbackList.TIME_MODIFIED:
                        if (animators != null) {
                            for (j = 0; j < animators.length; j++) {
                                // A time step passes true and a DOM change passes false.
                                animators[j].imageModified(callbackType == CallbackList.TIME_MODIFIED);
                            }
                        }

                        break;
                    case CallbackList.RESOURCE:
                        // With a handler, the request is delegated and the data comes back through
                        // requestCompleted. Otherwise the URL is opened and fed here. If opening
                        // fails, in stays null and feedStream marks the stream failed; errors are
                        // swallowed so that the remaining callbacks still run.
                        if (m_resHandler != null) {
                            m_resHandler.requestResource(this, list.getString(i));
                        } else {
                            InputStream in = null;

                            try {
                                in = Library.get().openURLInputStream(list.getString(i));
                            } catch (Throwable t) {}

                            try {
                                feedStream(list.getString(i), in);
                            } catch (Throwable t) {}
                        }

                        break;
                    case CallbackList.CLICK:
                    case CallbackList.CLICK_INST:
                    case CallbackList.ACTIVATE:
                    case CallbackList.ACTIVATE_INST:
                    case CallbackList.FOCUS_IN:
                    case CallbackList.FOCUS_OUT:
                        if (listeners[nextIndex] != null) {
                            EventTarget target = list.getElement(i);
                            
                            // Instance callbacks get a wrapped instance target, so ACTIVATE_INST uses
                            // the same listener slot as ACTIVATE but with a different target.
                            if (callbackType == CallbackList.CLICK_INST || callbackType == CallbackList.ACTIVATE_INST) {
                                target = new SVGElementInstanceImpl(target);
                            }
                            
                            EventImpl evt = new EventImpl(target, getCallbackEventType(callbackType));
                            
                            for (j = 0; j < listeners[nextIndex].length; j++) {
                                listeners[nextIndex][j].handleEvent(evt);
                            }
                        }

                        nextIndex++;
                        break;
                    default:
                        throw new RuntimeException("invalid callback type");
                }
            }
        } finally {
            list.clear();
        }
    }

    /**
     * Fetches the callbacks queued by the native image and dispatches them; the stream
     * constructors call it after feeding.
     */
    private void processCallbacks() {
        NativeProxy callbacks;

        synchronized (HGContext.class) {
            callbacks = Library.get().returnFromNative(getCallbacks(getHandle()));
        }

        Library.processCallbacks(callbacks);
    }

    private static native int getCallbacks(int handle);

    /**
     * Copies into an array one longer (two animators become three) and turns on native modify
     * callbacks before publishing the new array.
     */
    void registerAnimator(SVGAnimatorImpl animator) {
        synchronized (HGContext.class) {
            int numAnimators = (m_animators == null) ? 0 : m_animators.length;
            SVGAnimatorImpl[] newAnimators = new SVGAnimatorImpl[numAnimators + 1];

            if (numAnimators != 0) {
                System.arraycopy(m_animators, 0, newAnimators, 0, numAnimators);
            }

            newAnimators[numAnimators] = animator;
            setModifyCallbacks(getHandle(), true);
            Library.get().returnFromNative();
            m_animators = newAnimators;
        }
    }

    private static native void setModifyCallbacks(int handle, boolean state);

    /**
     * Both time getters take the lock and call returnFromNative after reading the float.
     */
    float getCurrentTime() {
        synchronized (HGContext.class) {
            float time = getCurrentTime(getHandle());
            Library.get().returnFromNative();
            return time;
        }
    }

    private static native float getCurrentTime(int handle);

    float getTimeUntilNextChange() {
        synchronized (HGContext.class) {
            float time = getTimeUntilNextChange(getHandle());
            Library.get().returnFromNative();
            return time;
        }
    }

    private static native float getTimeUntilNextChange(int handle);
}
