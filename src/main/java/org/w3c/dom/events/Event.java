/*
 * An event handed to an EventListener.
 */
package org.w3c.dom.events;

public interface Event {
  EventTarget getCurrentTarget();
  String getType();
}
