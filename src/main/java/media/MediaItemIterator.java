package media;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaItemProvider;

/**
 * Walks the items of a provider: moveToFirst, then moveToNext until it returns false.
 */
public class MediaItemIterator implements MediaItemProvider {

    private final MediaItemProvider provider;

    public MediaItemIterator(MediaItemProvider provider) {
        this.provider = provider;
    }

    @Override
    public MediaItem getMediaItem() {
        return provider.getMediaItem();
    }

    @Override
    public boolean moveToFirst() {
        return provider.moveToFirst();
    }

    @Override
    public boolean moveToNext() {
        return provider.moveToNext();
    }
}
