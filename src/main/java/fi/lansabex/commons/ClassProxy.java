/*
 * Per-library hook that builds the Java peer of a native proxy and finds the proxy of a Java object.
 */
package fi.lansabex.commons;

public interface ClassProxy {
	Object createInstance(int classId, NativeProxy proxy);
	NativeProxy getNativeProxy(Object obj);
}
