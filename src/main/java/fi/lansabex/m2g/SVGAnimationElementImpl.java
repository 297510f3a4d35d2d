/*
 * Wraps a native animation element peer so that it can be started or ended at a time offset. Each
 * call looks up the HGContext class once and caches it, then makes the native call while holding
 * that class's monitor. The result is turned into a proxy, and pending callbacks are processed
 * only after the lock has been released.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.svg.SVGAnimationElement;

final class SVGAnimationElementImpl
	extends SVGElementImpl
	implements SVGAnimationElement
{
	SVGAnimationElementImpl(NativeProxy peer)
	{
		setPeer(peer);
	}

	public void beginElementAt(float offset)
	{
		Class contextClass;
		// The class is loaded on first use and then cached in the static field; both methods share
		// this cache.
		if (hgContextClass == null)
			contextClass = hgContextClass = classForName("fi.lansabex.commons.HGContext");
		else
			contextClass = hgContextClass;

		NativeProxy peer;
		// Every native call in this class runs under the same class monitor, so these calls never
		// overlap with each other.
		synchronized (contextClass)
		{
			int handle = getHandle();
			peer = Library.get().returnFromNative(beginElementAt(handle, offset));
		}

		// Callbacks run outside the synchronized block, so callback code does not execute while
		// the context lock is held.
		Library.processCallbacks(peer);
	}

	private static native int beginElementAt(int handle, float offset);

	public void endElementAt(float offset)
	{
		Class contextClass;
		if (hgContextClass == null)
			contextClass = hgContextClass = classForName("fi.lansabex.commons.HGContext");
		else
			contextClass = hgContextClass;

		NativeProxy peer;
		synchronized (contextClass)
		{
			int handle = getHandle();
			peer = Library.get().returnFromNative(endElementAt(handle, offset));
		}

		Library.processCallbacks(peer);
	}

	private static native int endElementAt(int handle, float offset);

	/**
	 * Turns the checked lookup failure into an unchecked error, so callers do not have to declare
	 * it.
	 */
	static Class classForName(String s)
	{
		try {
			return Class.forName(s);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class hgContextClass;
}
