/*
 * Singleton that binds Java objects to a native library context and replays the native side's
 * bookkeeping after each native call. getInstance builds the context lazily through platform
 * setup, a version check, native creation and a NativeProxy peer for the context itself. After a
 * native call, callers use a returnFromNative overload, which drains a command stream that native
 * code supplies in chunks. Those commands create proxies, link or unlink references between them,
 * destroy them or flag a pending exception. Returned handles are resolved before the peer's
 * references are cleared, and a flagged native exception is then rethrown as a Java exception.
 */
package fi.lansabex.commons;

import fi.lansabex.commons.configuration.Config;
import fi.lansabex.commons.surface.SurfaceManager;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public final class HGContext {
	/**
	 * Command codes sit in the low 4 bits of a command's first int, and commandSizes gives each
	 * command's total length including that int, so CMD_ADD_REFERENCE (code 2) spans 3 ints: code,
	 * parent handle, child handle. MAX_COMMAND_SIZE must equal the largest size, since readCommand
	 * refills when fewer than that many ints remain.
	 */
	private static final int
		CMDBUFFER_SIZE				= 256,
		MAX_COMMAND_SIZE			= 3,
		CMD_THROW_EXCEPTION			= 0,
		CMD_CREATE_PROXY			= 1,
		CMD_ADD_REFERENCE			= 2,
		CMD_DELETE_REFERENCE		= 3,
		CMD_NOP_TWO_PARAMS			= 4,
		CMD_DESTROY_PROXY			= 5,
		CMD_MAX						= 6;
	/**
	 * Indexed by command code, so the order must match the CMD_ constants and the length must
	 * equal CMD_MAX.
	 */
	private static final int[] commandSizes = {
		1, 2, 3, 3, 3, 2
	};

	/**
	 * Library identifiers index classProxies, so registered libraries must lie in 0 to
	 * LIBRARY_LAST - 1; LIBRARY_HGJAVA serves only as the class id of the context's own peer.
	 */
	public static final int
		LIBRARY_HGJAVA				= -1,
		LIBRARY_JSR184				= 0,
		LIBRARY_JSR226				= 1,
		LIBRARY_JSR239				= 2,
		LIBRARY_HWG					= 3,
		LIBRARY_A2DG				= 4,
		LIBRARY_TEST1				= 5,
		LIBRARY_TEST2				= 6,
		LIBRARY_LAST				= 7;

	/**
	 * Codes from getExceptionType; codes below 0x100 map to standard Java exceptions, higher ones
	 * become HGException or a RuntimeException details object.
	 */
	private static final int NO_EXCEPTION							=  0,
							 NULL_POINTER_EXCEPTION					=  1,
							 ILLEGAL_ARGUMENT_EXCEPTION				=  2,
							 OUT_OF_MEMORY_ERROR					=  3,
							 ILLEGAL_STATE_EXCEPTION				=  4,
							 ARRAY_INDEX_OUT_OF_BOUNDS_EXCEPTION	=  5,
							 RUNTIME_EXCEPTION						=  6,
							 INDEX_OUT_OF_BOUNDS_EXCEPTION			=  7,
							 ARITHMETIC_EXCEPTION					=  8;

	private static final int BUILD_ID = -1;
	/**
	 * Filled by getVersion as major, minor and patch.
	 */
	private final int[] version = new int[3];
	/**
	 * Proxy of the native context; proxies created or released during a native call are added to
	 * its references until returnFromNative calls clearReferences.
	 */
	final NativeProxy peer;
	/**
	 * One Vector of ClassProxy per library, null until that library's first registration.
	 */
	private final Vector[] classProxies;
	final NativeHandleHash handleHash;
	private final CommandStream commandStream;
	/**
	 * Command being processed; if handling it throws, it stays here and the next processCommands
	 * retries it before reading further.
	 */
	private int[] currCmd;
	private static HGContext theInstance;
	/**
	 * Field initializers run before the constructor body, so platform is ready when initialize is
	 * called; a failing lookup leaves it null.
	 */
	private final PlatformSpecific platform = (PlatformSpecific)getPropertyAsInstance("hybrid.platform.class");
	private final ProfileSpecific profile = (ProfileSpecific)getPropertyAsInstance("hybrid.profile.class");
	private final SurfaceManager surfManager;
	private static final String NATIVEPROXY_PROPERTY = "hybrid.nativeProxy.class";

	/**
	 * The version check and native create must succeed before the peer is wrapped, and
	 * SurfaceManager receives this only after the other fields are set.
	 */
	private HGContext() {
		if (platform != null)
			platform.initialize();
		if (!getVersion(BUILD_ID, version))
			throw new OutOfMemoryError("HGJ: java and native libraries out of sync");
		int handle = create();
		if (handle == 0)
			throw new OutOfMemoryError();
		peer = createNativeProxyInstance(handle, LIBRARY_HGJAVA);
		classProxies = new Vector[LIBRARY_LAST];
		handleHash = new NativeHandleHash();
		commandStream = new CommandStream();
		surfManager = new SurfaceManager(this);
	}

	private native static boolean getVersion(int buildID, int[] version);
	private native static int create();

	/**
	 * Instantiates the configured NativeProxy class and binds it to the handle, this context and
	 * the class id; used for the context peer and for CMD_CREATE_PROXY.
	 */
	private NativeProxy createNativeProxyInstance(int handle, int classID) {
		NativeProxy instance = (NativeProxy)getPropertyAsInstance(NATIVEPROXY_PROPERTY);
		if (instance == null)
			throw new OutOfMemoryError("HGJ: can't instantiate critical classes");
		instance.init(handle, this, classID);
		return instance;
	}

	public static String getPropertyAsString(String propertyName) {
		return Config.getPropertyAsString(propertyName);
	}

	/**
	 * Any exception from Config is swallowed and reported as null, so callers must check for null.
	 */
	public static Object getPropertyAsInstance(String propertyName) {
		try {
			return Config.getPropertyAsInstance(propertyName);
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Creates the singleton on first call under the HGContext class lock.
	 */
	public static HGContext getInstance() {
		synchronized (HGContext.class) {
			if (theInstance == null)
				theInstance = new HGContext();
			return theInstance;
		}
	}

	/**
	 * Throws when the hybrid.profile.class property produced no instance.
	 */
	public ProfileSpecific getProfileSpecific() {
		if (profile == null)
			throw new OutOfMemoryError("HGJ: no profile implementation found");
		return profile;
	}

	/**
	 * Clears the singleton before deinitializing the platform, so a later getInstance builds a
	 * fresh context; does nothing when none exists.
	 */
	public static void shutdown() {
		synchronized (HGContext.class) {
			if (theInstance != null) {
				PlatformSpecific platform = theInstance.platform;
				theInstance = null;
				if (platform != null)
					platform.deinitialize();
			}
		}
	}

	/**
	 * Reaches native code only when a context exists; a native refusal becomes OutOfMemoryError.
	 */
	public static void setMallocFailPattern(int[] pattern) {
		synchronized (HGContext.class) {
			if (theInstance != null && !setMallocFailPattern(theInstance.peer.handle, pattern))
				throw new OutOfMemoryError();
		}
	}

	private native static boolean setMallocFailPattern(int handle, int[] pattern);

	public int getVersionMajor() {
		return version[0];
	}

	public int getVersionMinor() {
		return version[1];
	}

	public int getVersionPatch() {
		return version[2];
	}

	public int getHandle() {
		return peer.handle;
	}

	public SurfaceManager getSurfaceManager() {
		return surfManager;
	}

	/**
	 * Registration order is lookup order: createJavaPeer and getNativeProxy ask proxies in the
	 * order added and take the first non-null answer.
	 */
	public void registerClassProxy(int library, ClassProxy proxy) {
		synchronized (HGContext.class) {
			if (classProxies[library] == null)
				classProxies[library] = new Vector();
			classProxies[library].addElement(proxy);
		}
	}

	/**
	 * Drops every proxy of the library; getNativeProxy and createJavaPeer need a registration for
	 * the library, since they dereference its Vector.
	 */
	public void unregisterClassProxies(int library) {
		synchronized (HGContext.class) {
			classProxies[library] = null;
		}
	}

	public NativeProxy getNativeProxy(Object obj, int library) {
		synchronized (HGContext.class) {
			for (Enumeration enu = classProxies[library].elements(); enu.hasMoreElements();) {
				NativeProxy proxy = ((ClassProxy)enu.nextElement()).getNativeProxy(obj);
				if (proxy != null)
					return proxy;
			}
		}
		return null;
	}

	/**
	 * Commands are processed and peer references cleared before any exception is thrown, so a
	 * failing call's bookkeeping is still applied.
	 */
	public void returnFromNative() {
		synchronized (HGContext.class) {
			boolean hasException = processCommands();
			peer.clearReferences();
			if (hasException)
				throwException();
		}
	}

	/**
	 * The handle is resolved after the commands have created its proxy and before peer's
	 * references are cleared; 0 or -1 yields null.
	 */
	public NativeProxy returnFromNative(int handle) {
		synchronized (HGContext.class) {
			boolean hasException = processCommands();
			NativeProxy proxy = handleHash.find(handle);
			peer.clearReferences();
			if (hasException)
				throwException();
			return proxy;
		}
	}

	/**
	 * Array checks run before locking; each handles[i] resolves into proxies[i] as in the
	 * single-handle overload.
	 */
	public void returnFromNative(int[] handles, NativeProxy[] proxies) {
		if (handles == null || proxies == null)
			throw new OutOfMemoryError("HGJ: null array");
		if (handles.length != proxies.length)
			throw new OutOfMemoryError("HGJ: array size mismatch");
		synchronized (HGContext.class) {
			boolean hasException = processCommands();
			for (int i = 0; i < handles.length; i++)
				proxies[i] = handleHash.find(handles[i]);
			peer.clearReferences();
			if (hasException)
				throwException();
		}
	}

	/**
	 * Takes no lock itself; null means no ClassProxy of the library produced an instance.
	 */
	Object createJavaPeer(NativeProxy proxy, int classId, int library) {
		for (Enumeration enu = classProxies[library].elements(); enu.hasMoreElements();) {
			Object instance = ((ClassProxy)enu.nextElement()).createInstance(classId, proxy);
			if (instance != null)
				return instance;
		}
		return null;
	}

	/**
	 * Reads until readCommand returns null and reports whether CMD_THROW_EXCEPTION appeared;
	 * throwException fetches the exception itself.
	 */
	private boolean processCommands() {
		NativeProxy proxy;
		boolean hasException = false;
		// Makes readCommand fetch from native at least once, since commands may have been queued
		// since the last drain.
		commandStream.commandsAdded();
		for (;;) {
			if (currCmd == null) {
				currCmd = commandStream.readCommand();
				if (currCmd == null)
					break;
			}
			// Low 4 bits select the command; for CMD_CREATE_PROXY the bits above give the class id,
			// so a first int of 0x21 creates a proxy of class id 2.
			switch (currCmd[0] & 0x0f) {
				case CMD_THROW_EXCEPTION:
					hasException = true;
					break;
				case CMD_CREATE_PROXY:
					proxy = createNativeProxyInstance(currCmd[1], currCmd[0] >> 4);
					// Attached to peer as well as put in handleHash, whose entries are only weak
					// references.
					peer.addReference(proxy);
					handleHash.add(proxy);
					break;
				case CMD_ADD_REFERENCE:
					// A handle of 0 or -1 gives null and the link is skipped; other unknown
					// handles make find throw.
					NativeProxy parent = handleHash.find(currCmd[1]);
					NativeProxy child = handleHash.find(currCmd[2]);
					if (parent != null && child != null)
						parent.addReference(child);
					break;
				case CMD_DELETE_REFERENCE:
					parent = handleHash.find(currCmd[1]);
					child = handleHash.find(currCmd[2]);
					if (parent != null && child != null) {
						// The child is attached to peer before leaving its parent, so it stays
						// referenced until clearReferences.
						peer.addReference(child);
						parent.removeReference(child);
					}
					break;
				// Its two parameter ints are consumed without action.
				case CMD_NOP_TWO_PARAMS:
					break;
				case CMD_DESTROY_PROXY:
					proxy = handleHash.find(currCmd[1]);
					if (proxy != null) {
						handleHash.remove(proxy);
						// Handle -1 marks the proxy destroyed: add and remove reject it and
						// find(-1) returns null.
						proxy.clearReferences();
						proxy.handle = -1;
					}
					break;
				default:
					throw new OutOfMemoryError("HGJ: stream error");
			}
			// Cleared only once the command has been handled.
			currCmd = null;
		}
		return hasException;
	}

	/**
	 * Fetches the pending exception from native code; NO_EXCEPTION returns without throwing.
	 */
	private void throwException() {
		int type = getExceptionType(peer.handle);
		if (type != NO_EXCEPTION) {
			String message = null;
			int size = getExceptionMessageSize(peer.handle);
			// The message arrives as size UTF-8 bytes; size 0 leaves it null.
			if (size > 0) {
				byte[] messageBuffer = new byte[size];
				if (!getExceptionMessage(peer.handle, messageBuffer))
					throw new OutOfMemoryError();
				try {
					message = new String(messageBuffer, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					message = "HGJ: corrupt exception message";
				}
			}
			
			// Unknown types below 0x100 become OutOfMemoryError.
			if (type < 0x100) {
				switch (type) {
					case NULL_POINTER_EXCEPTION:				throw new NullPointerException(message);
					case ILLEGAL_ARGUMENT_EXCEPTION:			throw new IllegalArgumentException(message);
					case OUT_OF_MEMORY_ERROR:					throw new OutOfMemoryError(message);
					case ILLEGAL_STATE_EXCEPTION:				throw new IllegalStateException(message);
					case ARRAY_INDEX_OUT_OF_BOUNDS_EXCEPTION:	throw new ArrayIndexOutOfBoundsException(message);
					case RUNTIME_EXCEPTION:						throw new RuntimeException(message);
					case INDEX_OUT_OF_BOUNDS_EXCEPTION:			throw new IndexOutOfBoundsException(message);
					case ARITHMETIC_EXCEPTION:					throw new ArithmeticException(message);
					default:
						throw new OutOfMemoryError("HGJ: undefined exception type");
				}
			}

			Object details = null;
			// Without a message, the exception may point to a native details object whose proxy
			// may be new, so pending commands are processed first; the details peer's toString
			// then becomes the message.
			if (message == null) {
				int detailsHandle = getExceptionDetails(peer.handle);
				if (detailsHandle != 0) {
					boolean hasException = processCommands();
					NativeProxy proxy = handleHash.find(detailsHandle);
					peer.clearReferences();
					if (hasException)
						throw new OutOfMemoryError("HGJ: internal error");
					details = proxy.getJavaPeer();
					message = details.toString();
				}
			}
			
			// A RuntimeException details object is rethrown as is; otherwise an HGException
			// carries the type, message and details.
			if (details instanceof RuntimeException)
				throw ((RuntimeException)details);

			throw new HGException(type, message, details);
		}
	}

	private native static int fetchCmds(int handle, int[] buffer, int offset, int length);
	private native static int getExceptionType(int handle);
	private native static int getExceptionMessageSize(int handle);
	private native static boolean getExceptionMessage(int handle, byte[] dst);
	private native static int getExceptionDetails(int handle);

	/**
	 * Buffers the native command stream: ints are fetched into buffer in chunks, and pos and
	 * length bound the unread part.
	 */
	private final class CommandStream {
		private int[] command = new int[MAX_COMMAND_SIZE];
		private int[] buffer = new int[CMDBUFFER_SIZE];
		private int pos;
		private int length;
		/**
		 * True when native code may still hold commands: set by commandsAdded and kept only while
		 * a fetch fills the buffer.
		 */
		private boolean mightHaveMore;

		public CommandStream() {
		}

		public void commandsAdded() {
			mightHaveMore = true;
		}

		public int[] readCommand() {
			// Refills when fewer than MAX_COMMAND_SIZE ints remain, so a command split across
			// fetches is completed. With length 256 and pos 254, two ints move to slots 0 and 1
			// and up to 254 more are requested; if 10 arrive, length becomes 12 and mightHaveMore
			// turns false.
			if (pos + MAX_COMMAND_SIZE > length && mightHaveMore) {
				if (pos < length)
					System.arraycopy(buffer, pos, buffer, 0, length - pos);
				length -= pos;
				pos = 0;
				int i = fetchCmds(peer.handle, buffer, length, CMDBUFFER_SIZE - length);
				if (i < 0)
					throw new OutOfMemoryError();
				length += i;
				mightHaveMore = length == CMDBUFFER_SIZE;
			}
			if (pos == length)
				return null;
			// A code of CMD_MAX or more, or a command longer than the ints left, counts as a
			// corrupt stream.
			if (pos > length || (buffer[pos] & 0x0f) >= CMD_MAX)
				throw new OutOfMemoryError("HGJ: stream error");
			int size = commandSizes[buffer[pos] & 0x0f];
			if (pos + size > length)
				throw new OutOfMemoryError("HGJ: stream error");
			// The same array is returned each time, so its contents hold only until the next
			// readCommand.
			System.arraycopy(buffer, pos, command, 0, size);
			pos += size;
			return command;
		}
	}
}
