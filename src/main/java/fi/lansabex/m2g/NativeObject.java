/*
 * Ties a Java object to its native proxy in both directions and exposes the proxy's handle.
 */
package fi.lansabex.m2g;

import fi.lansabex.commons.NativeProxy;

abstract class NativeObject {
    NativeProxy m_peer;

    void setPeer(NativeProxy peer) {
        m_peer = peer;
        peer.setJavaPeer(this);
    }

    int getHandle() {
        return m_peer.getHandle();
    }
}
