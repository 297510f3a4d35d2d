/*
 * Forwards events to m_base, which is read once into a local so that another thread nulling the
 * field between check and call cannot cause a NullPointerException; while the field is null,
 * events are dropped.
 */
package fi.lansabex.m2g;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

final class EventListenerWrapper implements EventListener {
    EventListener m_base;

    EventListenerWrapper(EventListener base) {
        m_base = base;
    }

    public void handleEvent(Event evt) {
        EventListener base = m_base;
        if (base != null) {
            base.handleEvent(evt);
        }
    }
}
