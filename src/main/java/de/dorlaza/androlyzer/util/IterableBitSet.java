/*
 * Wraps a java.util.BitSet so that its set bits can be walked with a for-each loop, and passes the
 * usual bit operations through to it. Equality and hashing use a random UUID made in each
 * constructor, not the bits, so a set is equal only to itself and keeps the same hash while its
 * bits change. This is what lets BitSetPool use these sets as map keys.
 */
package de.dorlaza.androlyzer.util;

import java.util.BitSet;
import java.util.Iterator;
import java.util.UUID;

/**
 * A wrapper class to avoid some magic and provide a proper iterator for the
 * BitSet.
 *
 */
public class IterableBitSet implements Iterable<Integer> {

    private static final long serialVersionUID = 1L;

    private BitSet bitSet;

    private UUID uuid;

    public IterableBitSet() {
        bitSet = new BitSet();
        uuid = UUID.randomUUID();
    }

    public IterableBitSet(int size) {
        bitSet = new BitSet(size);
        uuid = UUID.randomUUID();
    }

    @Override
    public Iterator<Integer> iterator() {
        // Walks the set bits in ascending order. The iterator reads the live bits, so changing the
        // set while iterating changes what it returns next.
        return new Iterator<Integer>() {
            private int index;

            {
                // nextSetBit returns -1 when no bit is set, which makes hasNext false straight
                // away for an empty set.
                index = nextSetBit(0);
            }
            @Override
            public boolean hasNext() {
                return index >= 0;
            }

            // This does not check hasNext. Once the walk is over it returns -1.
            @Override
            public Integer next() {
                int oldIndex = index;
                index = nextSetBit(index + 1);
                return oldIndex;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public boolean isEmpty() {
        return bitSet.isEmpty();
    }

    public boolean get(int bitIndex) {
        return bitSet.get(bitIndex);
    }

    public int nextClearBit(int fromIndex) {
        return bitSet.nextClearBit(fromIndex);
    }

    public void or(IterableBitSet set) {
        bitSet.or(set.bitSet);
    }

    public int cardinality() {
        return bitSet.cardinality();
    }

    public void andNot(IterableBitSet set) {
        bitSet.andNot(set.bitSet);
    }

    public void and(IterableBitSet set) {
        bitSet.and(set.bitSet);
    }

    /**
     * This is the capacity of the underlying BitSet in bits, not the number of set bits. Use
     * cardinality for that count.
     */
    public int size() {
        return bitSet.size();
    }

    public void clear() {
        bitSet.clear();
    }

    public void set(int bitIndex) {
        bitSet.set(bitIndex);
    }

    public int nextSetBit(int fromIndex) {
        return bitSet.nextSetBit(fromIndex);
    }

    public void clear(int bitIndex) {
        bitSet.clear(bitIndex);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /**
     * Two sets holding the same bits are still not equal unless they share a UUID.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IterableBitSet)) {
            return false;
        } else {
            if (this == obj) {
                return true;
            }
            IterableBitSet set = (IterableBitSet) obj;
            return uuid.equals(set.uuid);
        }
    }
    
    @Override
    public String toString() {
    	return bitSet.toString();
    }

}
