/*
 * An element node of the document tree.
 */
package org.w3c.dom;

public interface Element extends Node {
}
