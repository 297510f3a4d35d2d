/*
 * A NativeProxy whose constructor calls native registerFinalizer for each new instance.
 */
package fi.lansabex.commons.platforms;

import fi.lansabex.commons.NativeProxy;

public class NativeProxyNativeFinalizer extends NativeProxy {


	public NativeProxyNativeFinalizer() {
		registerFinalizer();
	}


	private native void finalize_2();
	private native void registerFinalizer();
}
