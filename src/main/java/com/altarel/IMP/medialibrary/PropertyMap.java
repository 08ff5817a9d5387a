/*
 * Maps MediaProperty keys to non-null values in an open-addressing hash table with linear probing
 * over two parallel arrays. A lookup starts at the key's hash field masked to the table and steps
 * forward, wrapping to zero, until it meets the same key object or an empty slot. put doubles the
 * table once the entry count reaches three quarters of its length, so at least one slot stays
 * empty and every probe loop ends. remove re-inserts the rest of a probe run, and the iterator
 * yields keys in slot order.
 */
package com.altarel.IMP.medialibrary;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

public final class PropertyMap implements Iterable<MediaProperty> {
    private int size;

    /**
     * Table length minus one, all one bits for the power-of-two lengths built here, so hash & mask
     * is a slot index and with mask 7 the step after slot 7 wraps to 0.
     */
    private int mask;

    /**
     * Size at which the next new key triggers resize: length*12>>>4, three quarters rounded down,
     * so 8 slots give 6.
     */
    private int threshold;

    private MediaProperty[] keys;

    private Object[] values;

    public PropertyMap() {
        // Mask 3 means four slots and threshold 3, so the fourth distinct key doubles the table to
        // eight.
        this(3, 0);
    }

    public PropertyMap(final int expectedSize) {
        this(tableSizeFor(expectedSize), 0);
    }

    private PropertyMap(final int capacity, final int size) {
        this.mask = capacity;
        final int tabLength = capacity + 1;
        this.threshold = tabLength * 12 >>> 4;
        this.keys = new MediaProperty[tabLength];
        this.values = new Object[tabLength];
        this.size = size;
    }

    public PropertyMap(final PropertyMap pvm) {
        // Copies both arrays, so later puts or removes on either map do not show in the other; the
        // value objects themselves are shared.
        this.mask = pvm.mask;
        this.threshold = pvm.threshold;
        this.size = pvm.size;
        System.arraycopy(pvm.keys, 0, this.keys = new MediaProperty[pvm.keys.length], 0, pvm.keys.length);
        System.arraycopy(pvm.values, 0, this.values = new Object[pvm.values.length], 0, pvm.values.length);
    }

    // Returns an all-ones index mask large enough for the expected size at a 75% load factor.
    private static int tableSizeFor(final int cap) {
        // Scales the request by 16/12, then ORs in right shifts so all bits below the highest set
        // bit turn on: expectedSize 10 gives n = 13 (1101), smeared to 15, hence 16 slots and
        // threshold 12, room for 10 without a resize.
        final int n = (cap << 4) / 12;
        final int i = n | n >> 1;
        final int j = i | i >> 2;
        final int k = j | j >> 4;
        final int m = k | k >> 8;
        return m | m >> 16;
    }

    private void resize() {
        final MediaProperty[] oldKeys = this.keys;
        final Object[] oldVals = this.values;
        // The new arrays and wider mask are installed before the loop, so insertEntry rehashes
        // each old key into the new table at the slot its wider mask now picks.
        final int newCapacity = oldKeys.length * 2;
        this.threshold = newCapacity * 12 >>> 4;
        this.mask = newCapacity - 1;
        this.keys = new MediaProperty[newCapacity];
        this.values = new Object[newCapacity];
        for (int i = 0; i < oldKeys.length; ++i) {
            final MediaProperty oldKey = oldKeys[i];
            if (oldKey != null) {
                this.insertEntry(oldKey, oldVals[i]);
            }
        }
    }

    // Linear probing into the first free slot.
    private void insertEntry(final MediaProperty key, final Object val) {
        // Callers must know the key is absent and a slot is free; this neither checks for
        // duplicates nor updates size.
        final int sz = this.mask;
        int index = key.hash & sz;
        while (this.keys[index] != null) {
            ++index;
            index &= sz;
        }
        this.keys[index] = key;
        this.values[index] = val;
    }

    // Clears the slot and re-inserts the rest of the probe run so lookups stay reachable.
    private void removeAt(int index) {
        // Example with mask 7: A and B both hash to 2 and sit in slots 2 and 3; removing A empties
        // 2, then B is lifted from 3 and re-inserted at 2, so a lookup for B starting at 2 still
        // finds it. The loop stops at the first empty slot.
        this.keys[index] = null;
        this.values[index] = null;
        --this.size;
        ++index;
        final int sz = this.mask;
        while (true) {
            index &= sz;
            if (this.keys[index] == null) {
                break;
            }
            final MediaProperty key = this.keys[index];
            final Object val = this.values[index];
            this.keys[index] = null;
            this.values[index] = null;
            this.insertEntry(key, val);
            ++index;
        }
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

    public void putAll(final PropertyMap from) {
        for (int i = 0; i < from.keys.length; ++i) {
            if (from.keys[i] != null) {
                this.put(from.keys[i], from.values[i]);
            }
        }
    }

    @Override
    public Iterator<MediaProperty> iterator() {
        // The iterator holds the keys array current at this call; a later resize installs a new
        // array that it does not see.
        return new PropertyMapIterator(this.keys);
    }

    public boolean containsKey(final MediaProperty keyToMap) {
        // A presence test by value works only because put rejects null values.
        return this.get(keyToMap) != null;
    }

    public Object get(final MediaProperty key) {
        final int sz = this.mask;
        int index = key.hash & sz;
        MediaProperty curKey;
        while ((curKey = this.keys[index]) != null) {
            if (curKey == key) {
                return this.values[index];
            }
            ++index;
            index &= sz;
        }
        return null;
    }

    public void put(final MediaProperty key, final Object val) {
        // A null value throws before anything changes; the existing key is searched before any
        // resize, so replacing a value never grows the table or changes size.
        Objects.requireNonNull(val, "PVM: cannot contain null value");
        final int existingKeyIndex = this.indexOf(key);
        if (existingKeyIndex < 0) {
            if (this.size >= this.threshold) {
                this.resize();
            }
            this.insertEntry(key, val);
            ++this.size;
        } else {
            this.values[existingKeyIndex] = val;
        }
    }

    public void remove(final MediaProperty key) {
        final int idx = this.indexOf(key);
        if (idx >= 0) {
            this.removeAt(idx);
        }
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
                sb.append('=');
                sb.append(this.values[i]);
                f = true;
            }
        }
        sb.append('}');
        return sb.toString();
    }

    private static final class PropertyMapIterator implements Iterator<MediaProperty> {
        private final MediaProperty[] entries;
        private int index;

        public PropertyMapIterator(final MediaProperty[] entries) {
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
