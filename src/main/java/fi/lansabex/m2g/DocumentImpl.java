/*
 * Exposes a native document through the DOM Document interface. Each lookup runs under the
 * HGContext class lock and maps the returned native handle to the Java peer of its proxy.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.HGContext;
import fi.lansabex.commons.NativeProxy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class DocumentImpl extends NodeImpl implements Document {
    DocumentImpl(NativeProxy proxy) {
        setPeer(proxy);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) {
        synchronized (HGContext.class) {
            NativeProxy proxy = Library.get().returnFromNative(createElementNS(getHandle(), namespaceURI, qualifiedName));
            return proxy == null? null: (SVGElementImpl)proxy.getJavaPeer();
        }
    }

    public Element getDocumentElement() {
        synchronized (HGContext.class) {
            NativeProxy proxy = Library.get().returnFromNative(getDocumentElement(getHandle()));
            // The root's peer is cast to SVGSVGElementImpl, so a root with any other peer class
            // raises ClassCastException.
            return proxy == null? null: (SVGSVGElementImpl)proxy.getJavaPeer();
        }
    }

    public Element getElementById(String elementId) {
        synchronized (HGContext.class) {
            NativeProxy proxy = Library.get().returnFromNative(getElementById(getHandle(), elementId));
            // A null proxy yields null instead of an element.
            return proxy == null? null: (SVGElementImpl)proxy.getJavaPeer();
        }
    }

    private static native int createElementNS(int hapi_doc, String namespaceURI, String qualifiedName);
    private static native int getDocumentElement(int hapi_doc);
    private static native int getElementById(int hapi_doc, String elementId);
}
