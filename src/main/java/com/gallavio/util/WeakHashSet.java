/*
 * Set that holds its elements weakly. Each element is wrapped in a reference that keeps the
 * element's hash and compares by the referents' equals, so a fresh wrapper built for a lookup
 * finds the stored entry. Wrappers created by add are registered on the queue, and processQueue
 * drains it to drop entries whose referents were collected. add, iterator and remove drain the
 * queue, but contains does not. The iterator unwraps entries, so it yields null for an element
 * collected after the last drain.
 */
package com.gallavio.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public class WeakHashSet extends HashSet {

    /**
     * Only wrappers created in add use this queue. The lookup wrappers built by contains and
     * remove are never enqueued.
     */
    ReferenceQueue queue = new ReferenceQueue();

    public WeakHashSet() {
        super();
    }
    /**
     * Returns referent object
     */
    private final Object getReferenceObject(WeakReference ref) {
        Object referent = null;
        if (ref != null) {
            referent = ref.get();

        }
        return referent;
    }


    private final void processQueue() {
        HashedWeakReference toBRemoved;
        // Remove the references whose referents have been collected
        while ((toBRemoved = (HashedWeakReference) queue.poll()) != null) {
            // This works after collection because the stored hash is fixed and equals matches the
            // very same reference object.
            super.remove(toBRemoved);
        }
    }

    @Override
    public boolean add(Object e){
        processQueue();
        // A null element makes wrapWithQueue return null, so a plain null entry is stored.
        return super.add(HashedWeakReference.wrapWithQueue(e,queue));
    }

    @Override
    public boolean contains(Object o) {
        return super.contains(HashedWeakReference.wrap(o));
    }

    @Override
    public Iterator iterator() {
        processQueue();
        final Iterator delegate = super.iterator();
        return new Iterator() {

            public boolean hasNext() {
                return delegate.hasNext();
            }

            public Object next() {
                WeakReference ref = (WeakReference) delegate.next();
                // Null when the referent was collected or the stored entry is null.
                return getReferenceObject(ref);
            }

            public void remove() {
                delegate.remove();
            }
        };
    }

    @Override
    public boolean remove(Object o) {
        boolean b =
                super.remove(HashedWeakReference.wrap(o));
        processQueue();
        return b;

    }

    /**
     * Implementation of the abstract class WeakReference that stores
     * the hashCode of the referent object.
     */
    private static class HashedWeakReference extends WeakReference {

        /**
         * Keep in memory the hashCode of the referent object
         */
        private int hash;

        private HashedWeakReference(Object referent) {
            super(referent);
            // The hash is captured now so it stays valid after the referent is cleared. An element
            // whose hashCode later changes can no longer be found.
            hash = referent.hashCode();
        }

        private static HashedWeakReference wrap(Object o) {
            return (o == null) ? null : new HashedWeakReference(o);
        }

        private static HashedWeakReference wrapWithQueue(Object o,ReferenceQueue queue) {
            return (o == null) ? null : new HashedWeakReference(o,queue);
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof HashedWeakReference)) {
                return false;
            }
            Object t = this.get();
            Object u = ((HashedWeakReference) o).get();
            // Identical referents count as equal, including two cleared references. A cleared
            // reference never equals a live one.
            if (t == u) {
                return true;
            }
            if ((t == null) || (u == null)) {
                return false;
            }
            return t.equals(u);
        }

        public int hashCode() {
            return this.hash;
        }


        private HashedWeakReference(Object referent,ReferenceQueue queue) {
            super(referent,queue);
            hash = referent.hashCode();
        }

    }
}
