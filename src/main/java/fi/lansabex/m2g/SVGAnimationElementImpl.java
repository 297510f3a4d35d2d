/*
 * Wraps a native animation element peer so that it can be started or ended at a time offset. Each
 * call makes the native call while holding the HGContext class monitor. The result is turned into a
 * proxy, and pending callbacks are processed only after the lock has been released.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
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
		NativeProxy callbacks;
		// Every native call in this class runs under the same class monitor, so these calls never
		// overlap with each other.
		synchronized (HGContext.class)
		{
			callbacks = Library.get().returnFromNative(beginElementAt(getHandle(), offset));
		}

		// Callbacks run outside the synchronized block, so callback code does not execute while
		// the context lock is held.
		Library.processCallbacks(callbacks);
	}

	private static native int beginElementAt(int handle, float offset);

	public void endElementAt(float offset)
	{
		NativeProxy callbacks;
		synchronized (HGContext.class)
		{
			callbacks = Library.get().returnFromNative(endElementAt(getHandle(), offset));
		}

		Library.processCallbacks(callbacks);
	}

	private static native int endElementAt(int handle, float offset);
}
