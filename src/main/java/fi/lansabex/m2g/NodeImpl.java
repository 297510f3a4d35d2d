/*
 * Wraps a native DOM node. Name and parent queries run under the HGContext class lock. The three
 * tree edits reject nodes that are not NodeImpl, pass null arguments as handle 0, and call the
 * native edit under the lock. Each edit returns a callback list handle, which
 * Library.processCallbacks dispatches only after the lock is released.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

class NodeImpl extends NativeObject implements Node {
    /**
     * Leaves m_peer unset, so getHandle fails until setPeer is called.
     */
    NodeImpl() {
    }

    NodeImpl(NativeProxy proxy) {
        setPeer(proxy);
    }

    public String getNamespaceURI() {
        synchronized (HGContext.class) {
            // returnStringFromNative converts the returned string handle and then destroys it,
            // even if the error check throws.
            return Library.get().returnStringFromNative(getNamespaceURI(getHandle()));
        }
    }

    public String getLocalName() {
        synchronized (HGContext.class) {
            return Library.get().returnStringFromNative(getLocalName(getHandle()));
        }
    }

    public Node getParentNode() {
        synchronized (HGContext.class) {
            NativeProxy parent = Library.get().returnFromNative(getParentNode(getHandle()));
            // The parent's Java peer is cast to NodeImpl; a null proxy returns null.
            return parent == null? null: (NodeImpl)parent.getJavaPeer();
        }
    }

    public Node appendChild(Node newChild) {
        // A null child is passed to native as handle 0

        if (newChild != null && !(newChild instanceof NodeImpl)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "newChild is from another DOM");
        }

        NativeProxy callbacks;
        synchronized (HGContext.class) {
            // The native insertBefore with a reference handle of 0 performs the append. Its result
            // goes to processCallbacks, which casts the proxy's peer to CallbackList.
            callbacks = Library.get().returnFromNative(insertBefore(getHandle(),
                                                                    newChild == null? 0: ((NodeImpl)newChild).getHandle(),
                                                                    0)); // NULL refChild
        }
        Library.processCallbacks(callbacks);

        // Returns the argument itself, including null, not a value from native code.
        return newChild;
    }

    public Node insertBefore(Node newChild, Node refChild) {
        if (newChild != null && !(newChild instanceof NodeImpl)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "newChild is from another DOM");
        }

        if (refChild != null && !(refChild instanceof NodeImpl)) {
            // A foreign reference node is reported as NOT_FOUND_ERR, while a foreign new child is
            // WRONG_DOCUMENT_ERR.
            throw new DOMException(DOMException.NOT_FOUND_ERR, "refChild is from another DOM");
        }

        NativeProxy callbacks;
        synchronized (HGContext.class) {
            callbacks = Library.get().returnFromNative(insertBefore(getHandle(),
                                                                    newChild == null? 0: ((NodeImpl)newChild).getHandle(),
                                                                    refChild == null? 0: ((NodeImpl)refChild).getHandle()));
        }
        Library.processCallbacks(callbacks);

        return newChild;
    }

    public Node removeChild(Node oldChild) {
        // A null child is passed to native as handle 0

        if (oldChild != null && !(oldChild instanceof NodeImpl)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "oldChild is from another DOM");
        }

        NativeProxy callbacks;
        synchronized (HGContext.class) {
            callbacks = Library.get().returnFromNative(removeChild(getHandle(),
                                                                   oldChild == null? 0: ((NodeImpl)oldChild).getHandle()));
        }
        Library.processCallbacks(callbacks);

        return oldChild;
    }

    private static native int getNamespaceURI(int hapi_node);
    private static native int getLocalName(int hapi_node);
    private static native int getParentNode(int hapi_node);
    private static native int insertBefore(int hapi_node, int hapi_newChild, int hapi_refChild);
    private static native int removeChild(int hapi_node, int hapi_oldChild);
}
