/*
 * A node of the document tree.
 */
package org.w3c.dom;

public interface Node {
  String getNamespaceURI();
  String getLocalName();
  Node getParentNode();
  /**
   * Appending a node that already has a parent moves it: DomTest appends a from g to root, and a's
   * parent becomes root.
   */
  Node appendChild(Node newChild) throws DOMException;
  Node insertBefore(Node newChild, Node refChild) throws DOMException;
  Node removeChild(Node oldChild) throws DOMException;
}
