/*
 * Maps four DOM event names to small integer codes and back: parseEventType turns a name into a
 * code and getType turns the stored code back into its name, so "DOMFocusIn" goes to 2 and back
 * again.
 */
package fi.lansabex.m2g;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

final class EventImpl implements Event {
    static final int CLICK = 0;
    static final int ACTIVATE = 1;
    static final int FOCUS_IN = 2;
    static final int FOCUS_OUT = 3;
    static final int NUM_TYPES = 4;

    private final EventTarget m_currentTarget;
    private final int m_type;

    EventImpl(EventTarget currentTarget, int type) {
        m_currentTarget = currentTarget;
        m_type = type;
    }

    public EventTarget getCurrentTarget() {
        return m_currentTarget;
    }

    public String getType() {
        switch (m_type) {
            case CLICK:
                return "click";
            case ACTIVATE:
                return "DOMActivate";
            case FOCUS_IN:
                return "DOMFocusIn";
            case FOCUS_OUT:
                return "DOMFocusOut";
        }
        // Codes outside 0 to 3, including NUM_TYPES, have no name and give null.
        return null;
    }

    static int parseEventType(String type) {
        if ("click".equals(type)) {
            return CLICK;
        } else if ("DOMActivate".equals(type)) {
            return ACTIVATE;
        } else if ("DOMFocusIn".equals(type)) {
            return FOCUS_IN;
        } else if ("DOMFocusOut".equals(type)) {
            return FOCUS_OUT;
        } else {
            // Matching is exact and case-sensitive, so "Click" and null both give NUM_TYPES.
            return NUM_TYPES;
        }
    }
}
