/*
 * Caches LoadPath objects keyed by a data, resource and transcode class triple, so lookups for a
 * known triple skip rebuilding the path. Lookups borrow one pooled ClassKey through an atomic
 * reference to avoid allocating a key each time. A null path stored with put becomes a shared
 * empty sentinel, so a cached "no path" answer can be told apart from a miss.
 */
package engine.cache;

import util.ClassKey;

import activeEngine.DefaultTranscoder;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class LoadPathCache {
    private static final LoadPath<?, ?, ?> emptyPath;
    private final androidx.collection.a_2<ClassKey, LoadPath<?, ?, ?>> pathCache = new androidx.collection.a_2<>();
    private final AtomicReference<ClassKey> keyPool = new AtomicReference<>();

    static {
        // The sentinel is built once from Object classes, with a single decode path that has no
        // decoders.
        emptyPath = new LoadPath<>(Object.class, Object.class, Object.class, Collections.singletonList(new DecodePath<>(Object.class, Object.class, Object.class, Collections.emptyList(), new DefaultTranscoder<>(), null)), null);
    }

    private ClassKey getKey(Class<?> cls, Class<?> cls2, Class<?> cls3) {
        // Takes the pooled key and leaves null behind, so a concurrent caller finds the pool empty
        // and allocates its own key instead of sharing one.
        ClassKey andSet = this.keyPool.getAndSet(null);
        if (andSet == null) {
            andSet = new ClassKey();
        }
        andSet.set(cls, cls2, cls3);
        return andSet;
    }

    public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> getDecodePath(Class<Data> cls, Class<TResource> cls2, Class<Transcode> cls3) {
        // Returns null when the triple was never put, or the empty sentinel when null was put for
        // it; isEmptyPath tells these apart.
        ClassKey key = getKey(cls, cls2, cls3);
        LoadPath<Data, TResource, Transcode> loadPath;
        synchronized (this.pathCache) {
            loadPath = (LoadPath) this.pathCache.get(key);
        }
        // Return the key to the pool for reuse
        this.keyPool.set(key);
        return loadPath;
    }

    public boolean isEmptyPath(LoadPath<?, ?, ?> loadPath) {
        return emptyPath.equals(loadPath);
    }

    public void put(Class<?> cls, Class<?> cls2, Class<?> cls3, LoadPath<?, ?, ?> loadPath) {
        synchronized (this.pathCache) {
            androidx.collection.a_2<ClassKey, LoadPath<?, ?, ?>> arrayMap = this.pathCache;
            // A fresh key is stored here because the pooled key is mutated by later lookups and
            // would corrupt the map.
            ClassKey classKey = new ClassKey(cls, cls2, cls3);
            if (loadPath == null) {
                loadPath = emptyPath;
            }
            arrayMap.put(classKey, loadPath);
        }
    }
}
