/*
 * Holds a set of MediaProperty keys in the same linear-probing table that PropertyMap uses, with
 * one key array and no values. Keys are matched by reference after starting at their hash field
 * masked to the table. add doubles the table once the count reaches three quarters of its length.
 * Elements are never removed, so no probe run is broken, and equals and hashCode go by membership
 * alone, independent of slot order and table size.
 */
package com.altarel.IMP.medialibrary;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

public final class PropertySet implements Iterable<MediaProperty> {
    private int size;

    /**
     * Table length minus one and all one bits here, so hash & mask picks a slot and the same mask
     * wraps the probe back to zero.
     */
    private int mask;

    private int threshold;

    private MediaProperty[] keys;

    public PropertySet() {
        // Four slots with threshold 3: the fourth distinct element triggers a resize to eight
        // slots with threshold 6.
        this(3, 0);
    }

    public PropertySet(final int expectedSize) {
        this(tableSizeFor(expectedSize), 0);
    }

    private PropertySet(final int capacity, final int size) {
        this.mask = capacity;
        final int tabLength = capacity + 1;
        this.threshold = tabLength * 12 >>> 4;
        this.keys = new MediaProperty[tabLength];
        this.size = size;
    }

    public PropertySet(final PropertySet pvm) {
        // Copies the key array, so adds to the copy do not change pvm; the MediaProperty objects
        // themselves are shared.
        this.mask = pvm.mask;
        this.threshold = pvm.threshold;
        this.size = pvm.size;
        System.arraycopy(pvm.keys, 0, this.keys = new MediaProperty[pvm.keys.length], 0, pvm.keys.length);
    }

    // Returns an all-ones index mask large enough for the expected size at a 75% load factor.
    private static int tableSizeFor(final int cap) {
        // Worked case: expectedSize 3 gives n = 48/12 = 4 (binary 100), smeared to 7, so 8 slots
        // and threshold 6.
        final int n = (cap << 4) / 12;
        final int i = n | n >> 1;
        final int j = i | i >> 2;
        final int k = j | j >> 4;
        final int m = k | k >> 8;
        return m | m >> 16;
    }

    private void resize() {
        final MediaProperty[] oldKeys = this.keys;
        // Installs the doubled array and mask first, then rehashes each old key, since the wider
        // mask moves keys to new slots.
        final int newCapacity = oldKeys.length * 2;
        this.threshold = newCapacity * 12 >>> 4;
        this.mask = newCapacity - 1;
        this.keys = new MediaProperty[newCapacity];
        for (int i = 0; i < oldKeys.length; ++i) {
            final MediaProperty oldKey = oldKeys[i];
            if (oldKey != null) {
                this.insertEntry(oldKey);
            }
        }
    }

    // Linear probing into the first free slot.
    private void insertEntry(final MediaProperty elem) {
        // Callers must know the element is absent and a slot is free; duplicates are filtered in
        // add, and size is counted there.
        final int sz = this.mask;
        int index = elem.hash & sz;
        while (this.keys[index] != null) {
            ++index;
            index &= sz;
        }
        this.keys[index] = elem;
    }

    private int indexOf(final MediaProperty key) {
        final int sz = this.mask;
        int index = key.hash & sz;
        MediaProperty curKey;
        while ((curKey = this.keys[index]) != null) {
            if (curKey == key) {
                return index;
            }
            ++index;
            index &= sz;
        }
        return -1;
    }

    public void add(final MediaProperty elem) {
        // Adding an element already present changes nothing; the resize check runs only for a new
        // element, before it is placed.
        Objects.requireNonNull(elem, "PVM: cannot contain null value");
        final int existingKeyIndex = this.indexOf(elem);
        if (existingKeyIndex < 0) {
            if (this.size >= this.threshold) {
                this.resize();
            }
            this.insertEntry(elem);
            ++this.size;
        }
    }

    @Override
    public boolean equals(final Object o) {
        // Example: {A, B} in a four-slot set equals {B, A} in a sixteen-slot set, since sizes
        // match and each key of this is found by the other's contains. Because elements are
        // distinct, equal sizes make this one-way membership test enough.
        if (!(o instanceof PropertySet)) {
            return false;
        }
        final PropertySet oMap = (PropertySet)o;
        if (this.size != oMap.size) {
            return false;
        }
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] != null && !oMap.contains(this.keys[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Order-independent sum of element hashes, consistent with equals.
        int h = 0;
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] != null) {
                h += this.keys[i].hash;
            }
        }
        return h;
    }

    public void addAll(final PropertySet from) {
        for (int i = 0; i < from.keys.length; ++i) {
            if (from.keys[i] != null) {
                this.add(from.keys[i]);
            }
        }
    }

    @Override
    public Iterator<MediaProperty> iterator() {
        // The iterator holds the key array current at this call; a resize from a later add
        // installs a new array that it does not see.
        return new PropertySetIterator(this.keys);
    }

    public boolean contains(final MediaProperty key) {
        // Passing null throws NullPointerException at key.hash rather than returning false.
        final int sz = this.mask;
        int index = key.hash & sz;
        MediaProperty curKey;
        while ((curKey = this.keys[index]) != null) {
            if (curKey == key) {
                return true;
            }
            ++index;
            index &= sz;
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean f = false;
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] != null) {
                if (f) {
                    sb.append(", ");
                }
                sb.append(this.keys[i]);
                f = true;
            }
        }
        sb.append('}');
        return sb.toString();
    }

    private static final class PropertySetIterator implements Iterator<MediaProperty> {
        private final MediaProperty[] entries;
        private int index;

        public PropertySetIterator(final MediaProperty[] entries) {
            this.entries = entries;
            this.index = 0;
            this.skipEmpty();
        }

        private void skipEmpty() {
            while (this.index < this.entries.length && this.entries[this.index] == null) {
                ++this.index;
            }
        }

        @Override
        public MediaProperty next() {
            if (this.index >= this.entries.length || this.entries[this.index] == null) {
                throw new NoSuchElementException();
            }
            final MediaProperty e = this.entries[this.index++];
            this.skipEmpty();
            return e;
        }

        @Override
        public boolean hasNext() {
            return this.index < this.entries.length && this.entries[this.index] != null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
