// Stand-in for the IMG.LY SDK's Painting (outside code): the brush strokes of a picture, in a list that
// is locked while it is read or changed; a save point is a copy of the strokes, so undo can go back to it.
package ly.img.android.pesdk.backend.brush.models;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.model.state.manager.RevertibleValue;

public class Painting implements RevertibleValue {

    private final PaintingChunkList paintChunks = new PaintingChunkList();

    public PaintingChunkList getPaintChunks() {
        return paintChunks;
    }

    @Override
    public Object createSavePoint() {
        paintChunks.lock();
        try {
            return new ArrayList<>(paintChunks);
        } finally {
            paintChunks.unlock();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void revert(Object savePoint) {
        paintChunks.lock();
        try {
            paintChunks.clear();
            paintChunks.addAll((List<PaintChunk>) savePoint);
        } finally {
            paintChunks.unlock();
        }
    }

    /** The strokes; hold the lock while reading or changing them. */
    public static class PaintingChunkList extends ArrayList<PaintChunk> {
        private final ReentrantLock lock = new ReentrantLock();

        public void lock() {
            lock.lock();
        }

        public void unlock() {
            lock.unlock();
        }
    }
}
