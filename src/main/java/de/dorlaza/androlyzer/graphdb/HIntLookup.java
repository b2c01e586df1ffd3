/*
 * Assigns each distinct object a positive int id and keeps two hash maps, object-to-id and
 * id-to-object, which put and remove update together so lookups work both ways. Ids come from a
 * counter that starts at 1 and only grows, so 0 stays free as NULL, the answer of get for an
 * unknown object, and an id freed by remove is not handed out again. The iterator and toString
 * walk the object-to-id map.
 */
package de.dorlaza.androlyzer.graphdb;

import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.ObjectIntOpenHashMap;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;

import java.util.Arrays;
import java.util.Iterator;

public class HIntLookup<T> {

    static final float DEFAULT_LOAD_FACTOR = 0.75f;
    static final int DEFAULT_SIZE = 16;

    public static final int NULL = 0;

    private ObjectIntOpenHashMap<T> o2i;
    private IntObjectOpenHashMap<T> i2o;
    // next incrementation
    private int inc;

    public HIntLookup() {
        this.o2i = new ObjectIntOpenHashMap<T>(DEFAULT_SIZE, DEFAULT_LOAD_FACTOR);
        this.i2o = new IntObjectOpenHashMap<T>(DEFAULT_SIZE, DEFAULT_LOAD_FACTOR);
        this.inc = 1;
    }

    public HIntLookup(final int size) {
        this.o2i = new ObjectIntOpenHashMap<T>(size, DEFAULT_LOAD_FACTOR);
        this.i2o = new IntObjectOpenHashMap<T>(size, DEFAULT_LOAD_FACTOR);
        this.inc = 1;
    }

    /**
     * A repeated object gets its first id back: on a fresh lookup, put(a), put(b), put(a) return
     * 1, 2, 1 and leave inc at 3.
     */
    public int put(final T o) {
        int get;
        if (o2i.containsKey(o)) {
            get = o2i.get(o);
        } else {
            o2i.put(o, inc);
            i2o.put(inc, o);
            ++inc;
            // inc has already moved past the id just assigned, so that id is inc - 1.
            get = inc - 1;
        }
        return get;
    }

    public int get(final T o) {
        return o2i.containsKey(o) ? o2i.get(o) : NULL;
    }

    public T get(final int i) {
        return i2o.get(i);
    }

    public T remove(final int i) {
        T o = i2o.remove(i);
        // Dropping the object from o2i as well keeps both maps in step.
        o2i.remove(o);
        return o;
    }

    public int remove(final T o) {
        int i = o2i.remove(o);
        i2o.remove(i);
        return i;
    }

    public boolean contains(final T o) {
        return o2i.containsKey(o);
    }

    public boolean contains(final int i) {
        return i2o.containsKey(i);
    }

    IntObjectOpenHashMap<T> getIntToObjectMap() {
        return i2o;
    }

    public Iterator<ObjectIntCursor<T>> iterator() {
        return o2i.iterator();
    }

    @Override
    public String toString() {

        StringBuilder res = new StringBuilder();
        Iterator<ObjectIntCursor<T>> i = o2i.iterator();
        ObjectIntCursor<T> cur;

        while (i.hasNext()) {
            cur = i.next();
            res.append(cur.value)
                    .append(" : ");
            // int array keys are printed by content through Arrays.toString, since an array's own
            // toString does not list its elements.
            if (cur.key instanceof int[]) {
                res.append(Arrays.toString((int[]) cur.key));
            } else {
                res.append(cur.key);
            }
            // The separator goes only between entries, so the text has no trailing comma.
            if (i.hasNext()) {
                res.append(",\n");
            }
        }
        return res.toString();
    }

    public int size() {
        return o2i.size();
    }

    // no-op
    @SuppressWarnings("unused")
    public void ensureCapacity(int desiredCapacity) {
    }
}
