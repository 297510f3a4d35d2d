/*
 * Wraps a native object handle together with its HGContext and a packed class id, creates a Java
 * peer on first request, and keeps a table of other proxies keyed by identity, each with a
 * reference count. getHandle, setJavaPeer and getJavaPeer all lock the HGContext Class object.
 * getHandle also adds a count for this proxy in the table of ctx.peer, so init must run before it.
 * The table uses open addressing with a power-of-two capacity and marks removed keys with
 * KEY_DELETED. It grows or is rebuilt in addReference, shrinks in removeReference, and is dropped
 * once its last live key goes.
 */
package fi.lansabex.commons;

public abstract class NativeProxy {


    public static final int HANDLE_NULL = 0;
    public static final int HANDLE_DESTROYED = -1;


    /**
     * Smallest table size; removeReference never halves the table below it.
     */
    private static final int MIN_HASH_CAPACITY = 4;
    /**
     * Limits are in 256ths so the checks can compare count << 8 with capacity * limit and need no
     * division.
     */
    private static final int MAX_HASH_USAGE    = 192; // max_usage = (192.0/256.0) = (75%)
    private static final int MIN_HASH_USAGE    = 48;  // min_usage = (48.0/256.0)  = (18.75%)
    private static final int THR_HASH_USAGE    = 144; // threshold = (144.0/256.0) = (56.25%)

    private static final Object KEY_EMPTY = null;
    /**
     * Deleted slots hold the HGContext Class object, which is never a NativeProxy and so never
     * matches a real key.
     */
    private static final Object KEY_DELETED = HGContext.class;


    protected int handle;
    private HGContext ctx;
    protected int classID;

    private Object javaPeer;
    private Object refKeys[];
    private int refCounts[];
    /**
     * numUsedRefs counts live keys; numNonEmptyRefs also counts slots later turned into
     * KEY_DELETED, because only clearReferences lowers it.
     */
    private int numUsedRefs;
    private int numNonEmptyRefs;


    public void init(int handle, HGContext ctx, int classID) {
        // Rejects handle 0, handle -1 and a null context with OutOfMemoryError.
        if (handle == HANDLE_NULL || handle == HANDLE_DESTROYED || ctx == null)
            throw new OutOfMemoryError("HGJ: invalid proxy parameters");

        this.handle = handle;
        this.ctx = ctx;
        this.classID = classID;
    }


    protected static native void doFinalize(int handle);

    public final int getHandle() {
        // Each call adds one more count for this proxy in the table of ctx.peer, after refusing a
        // handle of 0 or -1.
        synchronized (HGContext.class) {
            if (handle == HANDLE_NULL || handle == HANDLE_DESTROYED)
                throw new OutOfMemoryError("HGJ: native object destroyed");

            ctx.peer.addReference(this);
      
            return handle;
        }
    }

    public final HGContext getContext() {
        return ctx;
    }


    public final void setJavaPeer(Object javaPeer) {
        if (javaPeer instanceof Integer)
            throw new OutOfMemoryError("HGJ: invalid java peer");

        // Uses the same class-wide lock as getJavaPeer, so setting the peer and creating it lazily
        // cannot interleave.
        synchronized (HGContext.class) {
            this.javaPeer = javaPeer;
        }
    }

    public final Object getJavaPeer() {
        synchronized (HGContext.class) {
            // The peer is created once under the lock and cached; for example, classID 0x8005
            // gives primClassID 2 and specClassID 5.
            if (javaPeer == null) {
                // upper bits hold the primary class id, lower 14 bits the specific class id
                int primClassID = (classID >> 14);
                int specClassID = (classID & 0x3fff);       
                javaPeer = ctx.createJavaPeer(this, specClassID, primClassID);

                if (javaPeer == null)
                    throw new OutOfMemoryError("HGJ: unable to create java peer");
            }

            return javaPeer;
        }
    }



    // Open addressing lookup; with forInsert set, returns the first empty or deleted slot instead.
    private final int searchRef(Object keys[], Object key, boolean forInsert) {
        // Identity hashing matches keys by reference, not equals. The mask needs keys.length to be
        // a power of two, which holds for 4 and for its doublings and halvings.
        int hash = System.identityHashCode(key);

        int mask   = keys.length - 1;
        int start  = hash & mask;
        int index  = start;
        // The step is odd and grows by 4 after each probe; if the probe returns to start, the
        // search gives -1.
        int step   = 3 | (hash >> 15);

        // Insert mode does not look for the key itself, so callers must search for it first or it
        // could be stored twice.
        Object target = (forInsert ? KEY_DELETED : key);


        do {
            if (keys[index] == KEY_EMPTY)
                return (forInsert ? index : -1);
            else if (keys[index] == target)
                return index;

            index = (index + step) & mask;
            step += 4;
        } while (index != start);

        return -1;
    }



    /**
     * Copies every non-empty slot, deleted markers included, with its count into new arrays of
     * newSize, placing each by identity hash.
     */
    private final void rehashRefs(int newSize) {
        Object refKeys2[] = new Object[newSize];
        int refCounts2[]  = new int[newSize];


        if (refKeys != null)
            for (int i = 0; i < refKeys.length; i++)
                if (refKeys[i] != KEY_EMPTY) {
                    int index = searchRef(refKeys2, refKeys[i], true);
                    refKeys2[index] = refKeys[i];
                    refCounts2[index] = refCounts[i];
                }

        refKeys = refKeys2;
        refCounts = refCounts2;
    }



    /**
     * A new key first makes room: the table starts at capacity 4, and once non-empty slots reach
     * 75% it doubles if live keys are at least 56.25%, or else is rebuilt at the same size. For
     * example, capacity 4 with 3 slots in use gives 768 >= 768 and 768 >= 576, so the table grows
     * to 8.
     */
    final void addReference(final NativeProxy proxy) {
        if (proxy == null)
            throw new OutOfMemoryError("HGJ: null proxy");


        if (refKeys != null) {
            int index = searchRef(refKeys, proxy, false);

            if (index != -1) {
                refCounts[index]++;
                return; // reference found
            }
        }


        // reference not found, must add new

        if (refKeys == null)
            rehashRefs(MIN_HASH_CAPACITY);
        else if ((numNonEmptyRefs << 8) >= (refKeys.length * MAX_HASH_USAGE))
            if ((numUsedRefs << 8) >= (refKeys.length * THR_HASH_USAGE))
                rehashRefs(refKeys.length << 1);
            else
                rehashRefs(refKeys.length);



        // A new key starts with count 1 and raises both counters.
        int index = searchRef(refKeys, proxy, true);
        refKeys[index] = proxy;
        refCounts[index] = 1;

        numUsedRefs++;
        numNonEmptyRefs++;
    }


    final void removeReference(final NativeProxy proxy) {
        if (proxy == null)
            throw new OutOfMemoryError("HGJ: null proxy");


        // Shrinks first: if live keys are at most 18.75% of capacity and half the capacity is
        // still at least 4, the table halves. For example, 3 keys in 16 slots gives 768 <= 768, so
        // the table drops to 8 slots.
        if (refKeys != null && (numUsedRefs << 8) <= (refKeys.length * MIN_HASH_USAGE) && ((refKeys.length >> 1) >= MIN_HASH_CAPACITY))
            rehashRefs(refKeys.length >> 1);


        int index = -1;

        if (refKeys != null)
            index = searchRef(refKeys, proxy, false);

        // Removing a proxy that is not in the table throws.
        if (index == -1)
            throw new OutOfMemoryError("HGJ: proxy not referenced");

        // Only at count zero does the slot become deleted and the live count fall; losing the last
        // live key drops the whole table.
        refCounts[index]--;

        // if refCount > 0, we return.
        if (refCounts[index] != 0)
            return;


        refKeys[index] = KEY_DELETED;
        numUsedRefs--;

        if (numUsedRefs == 0)
            clearReferences();
    }


    final void clearReferences() {
        // just let references be garbage collected.
        refKeys = null;
        refCounts = null;

        // With both counters at zero, the next addReference starts again at capacity 4.
        numUsedRefs = 0;
        numNonEmptyRefs = 0;
    }
}
