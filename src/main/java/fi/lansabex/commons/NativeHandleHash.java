/*
 * Open-addressing table from native handles to weakly referenced NativeProxy objects, which
 * HGContext uses to turn handles from native code back into proxies. Key 0 marks a never-used slot
 * and -1 a removed one, so neither can be stored; lookups probe past -1 and stop at 0. add reuses
 * an entry whose proxy was collected or destroyed, and may first drop collected entries and
 * rebuild the table.
 */
package fi.lansabex.commons;

import java.lang.ref.WeakReference;

final class NativeHandleHash {
	private static final int INITIAL_CAPACITY = 8;

	private int[] keys;
	private WeakReference[] values;
	private int numUsed;
	private int numNonEmpty;

	public NativeHandleHash() {
		keys = new int[INITIAL_CAPACITY];
		values = new WeakReference[INITIAL_CAPACITY];
	}

	/**
	 * Capacity must be a power of two for the mask; the step is odd and grows by 4 per probe, and
	 * returning to the start slot gives -1. With addNew the first 0 or -1 slot is returned.
	 */
	private static int search(int[] keys, int key, boolean addNew) {
		int hash = key;
		hash ^= hash << 3;
		hash += hash >> 5;
		hash ^= hash << 2;
		hash += hash >> 15;
		hash ^= hash << 10;
		int mask = keys.length - 1;
		int pos = hash & mask, op = pos, inc = (hash >> 15) | 3;
		// when adding, a removed slot (-1) may be reused
		int toFind = addNew ? -1 : key;
		do {
			if (keys[pos] == 0) {
				if (addNew)
					return pos;
				return -1;
			}
			if (keys[pos] == toFind)
				return pos;
			pos = (pos + inc) & mask;
			inc += 0x04;
		} while (pos != op);
		return -1;
	}

	/**
	 * Turns entries whose proxy was garbage collected into removed slots.
	 */
	private void cleanDestroyed() {
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null && values[i].get() == null) {
				keys[i] = -1;
				values[i] = null;
				numUsed--;
			}
		}
	}

	/**
	 * Reinserts only entries with a value, dropping removed slots; the same length compacts the
	 * table.
	 */
	private void rehash(int length) {
		int[] newKeys = new int[length];
		WeakReference[] newValues = new WeakReference[length];
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				int pos = search(newKeys, keys[i], true);
				newKeys[pos] = keys[i];
				newValues[pos] = values[i];
			}
		}
		keys = newKeys;
		values = newValues;
	}

	public void add(NativeProxy node) {
		if (node == null)
			throw new OutOfMemoryError("HGJ: null proxy");
		if (node.handle == 0 || node.handle == -1)
			throw new OutOfMemoryError("HGJ: native object destroyed");
		int pos = search(keys, node.handle, false);
		if (pos != -1) {
			NativeProxy proxy = (NativeProxy)values[pos].get();
			if (proxy == null || proxy.handle == -1) {
				// this data is stale, reuse this spot
				values[pos] = new WeakReference(node);
				return;
			}
			throw new OutOfMemoryError("HGJ: duplicate handle");
		}
		// With capacity 8 and numNonEmpty 4, collected entries are cleaned, then the table doubles
		// to 16 if numUsed is at least 2, else is rebuilt at 8.
		if (numNonEmpty << 1 >= keys.length) {
			cleanDestroyed();
			if (numUsed << 2 >= keys.length)
				rehash(keys.length << 1);
			else
				rehash(keys.length);
		}
		pos = search(keys, node.handle, true);
		keys[pos] = node.handle;
		values[pos] = new WeakReference(node);
		numUsed++;
		numNonEmpty++;
	}

	public void remove(NativeProxy node) {
		if (node == null)
			throw new OutOfMemoryError("HGJ: null proxy");
		if (node.handle == 0 || node.handle == -1)
			throw new OutOfMemoryError("HGJ: native object destroyed");
		int pos = search(keys, node.handle, false);
		if (pos == -1)
			throw new OutOfMemoryError("HGJ: proxy not in hash");
		// Marked -1 rather than 0 so probe chains through this slot still reach later keys.
		keys[pos] = -1;
		values[pos] = null;
		numUsed--;
	}

	/**
	 * Handles 0 and -1 give null; an unknown handle or a collected proxy throws.
	 */
	public NativeProxy find(int handle) {
		if (handle == 0 || handle == -1)
			return null;
		int pos = search(keys, handle, false);
		if (pos == -1)
			throw new OutOfMemoryError("HGJ: invalid handle");
		NativeProxy node = (NativeProxy)values[pos].get();
		if (node == null)
			throw new OutOfMemoryError("HGJ: proxy destroyed");
		return node;
	}
}
