/*
 * Per-library hook that maps native handles to Java peers and back.
 */
package fi.lansabex.commons;

public interface ClassProxy {
	Object createInstance(int handle, NativeProxy parent);
	NativeProxy getNativeProxy(Object obj);
}
