/*
 * Loads stickers from the media library on a background thread and groups them by category.
 * doInBackground sorts the given categories by id and queries items filtered by a device key. It
 * buckets each item whose artist id matches a category name, then builds one group per category
 * that has stickers, ordering the stickers by id. onPostExecute passes the list and a failure flag
 * to the listener unless the task was cancelled. The listener is held weakly, so the task does not
 * keep it alive.
 */
package app.media4;

import android.os.AsyncTask;

import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StickerLoadTask extends AsyncTask<ArrayList<StickerCategory>, Integer, ArrayList<StickerGroup>>
{

    /**
     * Because the reference is weak, the listener can be collected while the task runs; once it is
     * cleared, no callback happens.
     */
    private final WeakReference<StickerLoadListener> listenerRef;
    /**
     * Set only when doInBackground throws, and then reported together with a null result.
     */
    private boolean failed;

    public interface StickerLoadListener {
        public void onStickersLoaded(ArrayList<StickerGroup> stickerGroups, boolean failed);
    }

    public StickerLoadTask(StickerLoadListener listener) {
        listenerRef = new WeakReference<StickerLoadListener>(listener);
    }

    @Override
    protected ArrayList<StickerGroup> doInBackground(ArrayList<StickerCategory>... params) {

        try {

            ArrayList<StickerCategory> stickerCategories;
            HashMap<String,StickerCategory> categoryLookup = new HashMap<String,StickerCategory>();

            // Only the first argument is used; a null list yields a null result with failed left
            // false.
            stickerCategories = params[0];
            if (stickerCategories == null) {
                return null;
            }

            // Sorts the caller's list in place, so the caller sees the id order as well.
            Collections.sort(stickerCategories, new Comparator<StickerCategory>() {
                @Override
                public int compare(StickerCategory lhs, StickerCategory rhs) {
                    return lhs.id - rhs.id;
                }
            });

            for (StickerCategory category : stickerCategories) {
                // Keyed by name; if two categories share a name, the one with the higher id wins
                // the lookup, but both are still visited when the groups are built.
                categoryLookup.put(category.name,category);
            }


            // get stickers
            MediaLibrary mediaLibrary = MediaLibrary.getInstance();
            EntityKey deviceKey = new EntityKey("sandbox_rts", MediaEntity.PROPERTY_DEVICE_ID, 0);

            GroupQuery query = new GroupQuery(0);
            query.addFilter(deviceKey);

            HashMap<String,ArrayList<Sticker>> stickersMap = new HashMap<String, ArrayList<Sticker>>();

            List<com.altarel.IMP.medialibrary.MediaItem> mediaItems  = mediaLibrary.queryItems(query);

            for(com.altarel.IMP.medialibrary.MediaItem mediaItem : mediaItems) {
                // An item's artist id serves as its category name; items that match no category
                // are dropped.
                if(categoryLookup.get(mediaItem.getArtistId())==null) {
                    continue;
                }
                String categoryName = mediaItem.getArtistId();
                ArrayList<Sticker> categoryStickers = stickersMap.get(categoryName);

                if(categoryStickers==null) {
                    categoryStickers = new ArrayList<Sticker>();
                    stickersMap.put(categoryName, categoryStickers);
                }
                categoryStickers.add(new Sticker(
                    mediaItem.getFlags(),
                    mediaItem.getTitle(),
                    categoryName, mediaItem.getAssetUrl().getPath())
                );
            }

            // Checked once, after the query and bucketing, so a cancel request does not interrupt
            // that work.
            if (isCancelled()) {
                return null;
            }

            ArrayList<StickerGroup> result = new ArrayList<StickerGroup>();

            for(StickerCategory category : stickerCategories)
            {
                java.util.ArrayList<Sticker> stickers = stickersMap.get(category.name);

                // A category with no stickers gives a null list here and is skipped.
                if (stickers == null) {
                    continue;
                }
                Collections.sort(stickers, new Comparator<Sticker>() {
                    @Override
                    public int compare(Sticker lhs, Sticker rhs) {
                        return lhs.getId() - rhs.getId();
                    }
                } );

                // The list cannot be empty here because a list is created only when an item is
                // added; get(0) is the lowest-id sticker, and its path represents the group.
                StickerGroup stickerGroup = new StickerGroup(category.name, stickers.get(0).getResourcePath(), stickers);
                result.add(stickerGroup);
            }

            return result;
        }
        catch (Exception e)
        {
            failed=true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<StickerGroup> result) {
        super.onPostExecute(result);

        if (!isCancelled()) {

            // If the listener has already been collected, the result is dropped.
            final StickerLoadListener listener = listenerRef.get();
            if (listener != null) {
                listener.onStickersLoaded(result, failed);
            }
        }
    }

}
