/*
 * Called for the events of the types it was registered for.
 */
package org.w3c.dom.events;

public interface EventListener {
  void handleEvent(Event evt);
}
