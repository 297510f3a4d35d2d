/*
 * Forwards listener registration and removal unchanged to the EventTarget given at construction,
 * so both calls act on that target.
 */
package fi.lansabex.m2g;

import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class SVGElementInstanceImpl implements EventTarget {

    @Override
    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        m_target.addEventListener(type, listener, useCapture);
    }

    @Override
    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        m_target.removeEventListener(type, listener, useCapture);
    }


    SVGElementInstanceImpl(EventTarget target) {
        m_target = target;
    }

    /**
     * Fixed at construction; every call is delegated to it.
     */
    private final EventTarget m_target;
}
