/*
 * Exposes a native SVG element through the DOM SVGElement interface by calling a static native
 * method with the element's handle for each operation. Every native call runs while holding the
 * HGContext class lock, and its result goes through Library.get().returnFromNative, which yields a
 * NativeProxy whose Java peer is returned, or null. Setters leave the lock before calling
 * Library.processCallbacks with that proxy. Event listeners are kept in a per-type table of
 * wrappers. Native callbacks for a type are switched on when a listener is added and off when the
 * last one is removed.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGPath;
import org.w3c.dom.svg.SVGRGBColor;
import org.w3c.dom.svg.SVGRect;

class SVGElementImpl extends NodeImpl implements SVGElement {

	@Override
	public Element getFirstElementChild() {

		// The native call and its returnFromNative stay in one synchronized block; a null proxy
		// gives null, otherwise the peer is cast to SVGElementImpl.
		synchronized (HGContext.class) {
			NativeProxy proxy = Library.get()
					.returnFromNative(SVGElementImpl.getFirstElementChild(getHandle()));
			if (proxy == null)
				return null;
			return (SVGElementImpl) proxy.getJavaPeer();
		}
	}

	private static native int getFirstElementChild(int handle);

	@Override
	public Element getNextElementSibling() {

		synchronized (HGContext.class) {
			NativeProxy proxy = Library.get()
					.returnFromNative(SVGElementImpl.getNextElementSibling(getHandle()));
			if (proxy == null)
				return null;
			return (SVGElementImpl) proxy.getJavaPeer();
		}
	}

	private static native int getNextElementSibling(int handle);

	@Override
	public String getId() {

		synchronized (HGContext.class) {
			return Library.get().returnStringFromNative(SVGElementImpl.getId(getHandle()));
		}
	}

	private static native int getId(int handle);

	@Override
	public void setId(String id) {
		NativeProxy proxy;

		synchronized (HGContext.class) {
			proxy = Library.get().returnFromNative(SVGElementImpl.setId(getHandle(), id));
		}
		// Called after the lock is released, with whatever proxy returnFromNative produced for the
		// setter.
		Library.processCallbacks(proxy);
	}

	private static native int setId(int handle, String id);

	@Override
	public String getTrait(String name) {

		synchronized (HGContext.class) {
			// A plain trait is read through the namespaced native call with a null namespace, so
			// both getters share one native entry point.
			return Library.get().returnStringFromNative(SVGElementImpl.getTraitNS(getHandle(), null, name));
		}
	}

	@Override
	public String getTraitNS(String namespace, String name) {

		synchronized (HGContext.class) {
			return Library.get().returnStringFromNative(SVGElementImpl.getTraitNS(getHandle(), namespace, name));
		}
	}

	private static native int getTraitNS(int handle, String namespace, String name);

	@Override
	public void setTrait(String name, String value) {
		NativeProxy proxy;

		synchronized (HGContext.class) {
			// As with getTrait, a null namespace routes the plain setter through the namespaced
			// native call.
			proxy = Library.get().returnFromNative(SVGElementImpl.setTraitNS(getHandle(), null, name, value));
		}
		Library.processCallbacks(proxy);
	}

	@Override
	public void setTraitNS(String namespace, String name, String value) {
		NativeProxy proxy;

		synchronized (HGContext.class) {
			proxy = Library.get().returnFromNative(SVGElementImpl.setTraitNS(getHandle(), namespace, name, value));
		}
		Library.processCallbacks(proxy);
	}

	private static native int setTraitNS(int handle, String namespace, String name, String value);

	@Override
	public float getFloatTrait(String name) {

		synchronized (HGContext.class) {
			float f = SVGElementImpl.getFloatTrait(getHandle(), name);
			// The native call returns the float directly, yet the no-argument returnFromNative is
			// still made to complete the call; its result is discarded.
			Library.get().returnFromNative();
			return f;
		}
	}

	private static native float getFloatTrait(int handle, String name);

	@Override
	public void setFloatTrait(String name, float value) {
		NativeProxy proxy;

		synchronized (HGContext.class) {
			proxy = Library.get().returnFromNative(SVGElementImpl.setFloatTrait(getHandle(), name, value));
		}
		Library.processCallbacks(proxy);
	}

	private static native int setFloatTrait(int handle, String name, float value);

	@Override
	public SVGMatrix getMatrixTrait(String name) {

		synchronized (HGContext.class) {
			NativeProxy proxy = Library.get()
					.returnFromNative(SVGElementImpl.getMatrixTrait(getHandle(), name));
			if (proxy == null)
				return null;
			return (SVGMatrixImpl) proxy.getJavaPeer();
		}
	}

	private static native int getMatrixTrait(int handle, String name);

	@Override
	public void setMatrixTrait(String name, SVGMatrix value) {
		NativeProxy proxy;

		// A null impl is sent to native code as handle 0 rather than failing here.
		SVGMatrixImpl impl = SVGMatrixImpl.getImpl(value);

		synchronized (HGContext.class) {
			proxy = Library.get()
					.returnFromNative(SVGElementImpl.setMatrixTrait(getHandle(), name, impl == null ? 0 : impl.getHandle()));
		}
		Library.processCallbacks(proxy);
	}

	private static native int setMatrixTrait(int handle, String name, int matrix);

	@Override
	public SVGRect getRectTrait(String name) {

		synchronized (HGContext.class) {
			NativeProxy proxy = Library.get()
					.returnFromNative(SVGElementImpl.getRectTrait(getHandle(), name));
			if (proxy == null)
				return null;
			return (SVGRectImpl) proxy.getJavaPeer();
		}
	}

	private static native int getRectTrait(int handle, String name);

	@Override
	public void setRectTrait(String name, SVGRect value) {
		NativeProxy proxy;

		SVGRectImpl impl = SVGRectImpl.getImpl(value);

		synchronized (HGContext.class) {
			proxy = Library.get()
					.returnFromNative(SVGElementImpl.setRectTrait(getHandle(), name, impl == null ? 0 : impl.getHandle()));
		}
		Library.processCallbacks(proxy);
	}

	private static native int setRectTrait(int handle, String name, int rect);

	@Override
	public SVGPath getPathTrait(String name) {

		synchronized (HGContext.class) {
			NativeProxy proxy = Library.get()
					.returnFromNative(SVGElementImpl.getPathTrait(getHandle(), name));
			if (proxy == null)
				return null;
			return (SVGPathImpl) proxy.getJavaPeer();
		}
	}

	private static native int getPathTrait(int handle, String name);

	@Override
	public void setPathTrait(String name, SVGPath value) {
		NativeProxy proxy;

		SVGPathImpl impl = SVGPathImpl.getImpl(value);

		synchronized (HGContext.class) {
			proxy = Library.get()
					.returnFromNative(SVGElementImpl.setPathTrait(getHandle(), name, impl == null ? 0 : impl.getHandle()));
		}
		Library.processCallbacks(proxy);
	}

	private static native int setPathTrait(int handle, String name, int path);

	@Override
	public SVGRGBColor getRGBColorTrait(String name) {

		synchronized (HGContext.class) {
			int i = SVGElementImpl.getRGBColorTrait(getHandle(), name);
			Library.get().returnFromNative();
			// The colour comes back as an int; 0 yields null, and any other value is wrapped in a
			// new SVGRGBColorImpl on each call.
			return (i == 0) ? null : new SVGRGBColorImpl(i);
		}
	}

	private static native int getRGBColorTrait(int handle, String name);

	@Override
	public void setRGBColorTrait(String name, SVGRGBColor value) {
		NativeProxy proxy;

		// The colour is packed into one ARGB int before the lock is taken.
		int argb = SVGRGBColorImpl.getARGB(value);

		synchronized (HGContext.class) {
			proxy = Library.get().returnFromNative(SVGElementImpl.setRGBColorTrait(getHandle(), name, argb));
		}
		Library.processCallbacks(proxy);
	}

	private static native int setRGBColorTrait(int handle, String name, int argb);

	/**
	 * Linear search of one type's row, matching by reference identity rather than equals; returns
	 * the position, or -1 when the table or row is null. The type must be a valid row index.
	 */
	private int findEventListener(int type, EventListener base) {

		if (m_listeners != null && m_listeners[type] != null) {
			for (int x = 0; x < m_listeners[type].length; x++) {
				EventListenerWrapper listener = m_listeners[type][x];
				if (listener.m_base == base) {
					return x;
				}
			}
		}
		return -1;
	}

	@Override
	public void addEventListener(String type, EventListener listener, boolean useCapture) {

		// Null arguments are rejected before the capture check, and capture listeners are refused
		// with NOT_SUPPORTED_ERR.
		if (type == null || listener == null)
			throw new NullPointerException();

		if (useCapture) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "capture phase is not supported");
		}

		int eid = EventImpl.parseEventType(type);
		// NUM_TYPES marks an event type that cannot be listened to here
		if (eid == EventImpl.NUM_TYPES)
			return;

		synchronized (HGContext.class) {
			// Adding the same listener object twice for one type is a no-op.
			if (findEventListener(eid, listener) != -1) {
				return;
			}

			EventListenerWrapper[][] new_listeners = m_listeners;
			if (new_listeners == null) {
				// The table is created lazily with one row per event id.
				new_listeners = new EventListenerWrapper[EventImpl.NUM_TYPES][];
			}

			int len = (new_listeners[eid] == null) ? 0
					: new_listeners[eid].length;

			// Rows grow by copying: a row of 2 becomes a new array of 3 with the new wrapper at
			// index 2.
			EventListenerWrapper[] wrappers = new EventListenerWrapper[len + 1];
			if (len != 0) {
				System.arraycopy(new_listeners[eid], 0, wrappers,
						0, len);
			}

			wrappers[len] = new EventListenerWrapper(listener);

			// Native callbacks are enabled on every add, not only the first, and before the grown
			// row is installed.
			SVGElementImpl.setEventCallbacks(getHandle(), eid, true);
			Library.get().returnFromNative();

			new_listeners[eid] = wrappers;

			m_listeners = new_listeners;
		}
	}

	@Override
	public void removeEventListener(String type, EventListener listener, boolean useCapture) {

		if (type == null || listener == null)
			throw new NullPointerException();

		if (useCapture) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "capture phase is not supported");
		}

		int eid = EventImpl.parseEventType(type);
		if (eid == EventImpl.NUM_TYPES)
			return;

		synchronized (HGContext.class) {
			// Removing a listener that was never added, or was already removed, does nothing.
			int listenerIndex = findEventListener(eid, listener);
			if (listenerIndex == -1) {
				return;
			}
			// The wrapper's m_base reference is cleared before the wrapper leaves the row.
			m_listeners[eid][listenerIndex].m_base = null;

			int len = m_listeners[eid].length;
			// For the last listener of a type, native callbacks are disabled and the row dropped;
			// if all rows are then null the table itself is dropped, so the next add
			// recreates it.
			if (len == 1) {
				SVGElementImpl.setEventCallbacks(getHandle(), eid, false);
				Library.get().returnFromNative();

				m_listeners[eid] = null;
				for (int i = 0; i < EventImpl.NUM_TYPES; i++) {
					if (m_listeners[i] != null) {
						return;
					}
				}
				m_listeners = null;
			} else {
				// Removal copies around the gap: removing index 1 from a row of 3 copies element
				// 0, then one element from index 2 into index 1.
				EventListenerWrapper[] wrappers = new EventListenerWrapper[len - 1];
				len--;
				System.arraycopy(m_listeners[eid], 0, wrappers, 0,
						listenerIndex);

				System.arraycopy(m_listeners[eid],
						listenerIndex + 1, wrappers, listenerIndex,
						len - listenerIndex);

				m_listeners[eid] = wrappers;
			}
		}
	}

	private static native void setEventCallbacks(int nodeHandle, int eventType,
			boolean enable);

	SVGElementImpl() {
	}

	/**
	 * Attaches the given native proxy through setPeer after the no-argument constructor.
	 */
	SVGElementImpl(NativeProxy peer) {
		this();
		setPeer(peer);
	}

	/**
	 * Indexed [event id][position]; null until the first add and again after the last remove, and
	 * read and replaced only under the HGContext lock in add and remove.
	 */
	EventListenerWrapper[][] m_listeners;
}
