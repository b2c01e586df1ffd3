/*
 * Hands out reusable IterableBitSet instances from a single shared pool, so callers can borrow a
 * set and give it back instead of allocating a new one. A list holds every set the pool has
 * created, a BitSet marks which list slots are lent out, and a map turns a returned set back into
 * its slot. getBitSet lends the lowest free slot and free marks it free again. fullReset forgets
 * all of this, so sets lent before a reset can no longer be returned.
 */
package de.dorlaza.androlyzer.util;

import com.carrotsearch.hppc.ObjectIntOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;

import org.apache.log4j.Logger;

/**
 * Helper class to allow reusing BitSets so that reallocations can be avoided.
 *
 */
public final class BitSetPool {

    private static final Logger LOGGER = Logger.getLogger(BitSetPool.class);

    private static BitSetPool instance = null;

    /**
     * Lazily creates the single pool. It is synchronized so that two threads calling it at the
     * same time cannot each create a pool.
     */
    public static synchronized BitSetPool getInstance() {
        if (instance == null) {
            instance = new BitSetPool();
        }
        return instance;
    }

    private ArrayList<IterableBitSet> instancePool;
    private BitSet usedInstances;
    private ObjectIntOpenHashMap<IterableBitSet> instanceMap;

    private BitSetPool() {
        fullReset();
    }

    /**
     * Also used by the constructor. Dropping all three structures makes every earlier set unknown
     * to free.
     */
    public synchronized void fullReset() {
        instancePool = new ArrayList<IterableBitSet>();
        usedInstances = new BitSet();
        instanceMap = new ObjectIntOpenHashMap<IterableBitSet>();
        System.gc();
    }

    public synchronized IterableBitSet getBitSet() {
        // This never returns a negative value. For example, with three pooled sets and slots 0 and
        // 2 lent out, it returns 1 and that set is reused. With slots 0 to 2 all lent out, it
        // returns 3, which is the pool size, so a new set is created at index 3.
        int nextFree = usedInstances.nextClearBit(0);
        IterableBitSet instance;
        if (nextFree >= 0 && nextFree < instancePool.size()) {
            instance = instancePool.get(nextFree);
            // A reused set may still hold bits from its last borrower.
            instance.clear();
            usedInstances.set(nextFree);
        } else {
            instance = new IterableBitSet();
            int index = instancePool.size();
            instancePool.add(instance);
            usedInstances.set(index);
            instanceMap.put(instance, index);
        }
        return instance;
    }

    /**
     * Setting bit size-1 makes the underlying BitSet grow to hold size bits, and clear() then
     * zeroes the bits without shrinking that storage. Size must be at least 1, because set(-1)
     * throws.
     */
    public synchronized IterableBitSet getBitSet(int size) {
        IterableBitSet instance = getBitSet();
        instance.set(0);
        instance.set(size - 1);
        instance.clear();
        return instance;
    }

    /**
     * Freeing a set twice only clears a bit that is already clear. A set the pool does not know is
     * logged only when the pool is not empty.
     */
    public synchronized void free(IterableBitSet instance) {
        if (instanceMap.containsKey(instance)) {
            int index = instanceMap.get(instance);
            usedInstances.clear(index);
        } else if (instancePool.size() > 0) {
            LOGGER.trace("Attempting to free unknown bit set of size " + instance.size() + " : " + Stats.getCaller());
        }
    }
}
