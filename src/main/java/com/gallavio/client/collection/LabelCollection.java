/*
 * Loads the items of one label through SapiClient and serves them by index. The guid and hidden
 * flag are fixed once by setLabelGuid; load then fetches the label's basic info, sorts it for the
 * gallery and docs slugs, and keeps it in items. The index getters read that list, while
 * getThumbnail fetches fresh metadata for an item's source id on each call. Before a successful
 * load only getItemsCount is usable, returning 0.
 */
package com.gallavio.client.collection;

import com.gallavio.sapisync.sapi.SapiClient;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import media.BaseMediaItem;
import media.ItemId;
import media.MediaItem;
import media.MediaItemFactory;

import java.util.Collections;

import collection.CollectionData;
import collection.CollectionItem;

public class LabelCollection implements ItemCollection {

    private final SapiClient sapi;
    /**
     * Null until setLabelGuid; a non-null value is also what blocks a second call.
     */
    private String labelGuid;
    private boolean includeHidden;
    /**
     * Stays null until a fetch succeeds; a failed fetch leaves the earlier value in place.
     */
    private CollectionData items;

    public LabelCollection(SapiClient sapi) {
        this.labelGuid = null;
        this.includeHidden = false;
        this.sapi = sapi;
    }

    // These methods are used to sort the items in the collection after the load.
    //
    // Sort by name ascending, then by id descending
    static private int compareByName(CollectionItem a, CollectionItem b) {
        // if the names are null, just sort by id descending
        if (a.getTitle() == null || b.getTitle() == null)  {
            // When either title is null, the higher numeric source id comes first, e.g. ids 7 and
            // 3 give 7 before 3.
            return Long.valueOf(b.getSource().getNumericId()).compareTo(a.getSource().getNumericId());
        }
        // Compares titles ascending with String.compareTo, so uppercase letters sort before
        // lowercase; equal titles fall to the id tie-break.
        int res = a.getTitle().compareTo(b.getTitle());

        if (res == 0) {
            return Long.valueOf(b.getSource().getNumericId()).compareTo(a.getSource().getNumericId());
        } else {
            return res;
        }
    }

    // Sort by title descending, then by id descending
    static private int compareByTitle(CollectionItem a, CollectionItem b) {
        // if the titles are null, just sort by id descending
        if (b.getTitle() == null || a.getTitle() == null)  {
            return Long.valueOf(b.getSource().getNumericId()).compareTo(a.getSource().getNumericId());
        }
        // Arguments are swapped compared with compareByName, so titles sort descending; ties again
        // put the higher id first.
        int res = b.getTitle().compareTo(a.getTitle());

        if (res == 0) {
            return Long.valueOf(b.getSource().getNumericId()).compareTo(a.getSource().getNumericId());
        } else {
            return res;
        }
    }

    private void sortItems() {
        try {
            // Only the gallery and docs labels get a custom order
            if (items.getSlug().equals("gallery")) {
                // Sorts the list that getItems returns in place; slugs other than gallery and docs
                // are left in the order received.
                Collections.sort(items.getItems(), (CollectionItem a, CollectionItem b) -> compareByName(a, b));
            } else if (items.getSlug().equals("docs")) {
                Collections.sort(items.getItems(), (CollectionItem a, CollectionItem b) -> compareByTitle(a, b));
            }
        } catch(Exception ex) {
            // Any exception, including a null slug, is logged and swallowed here, so a sort
            // failure never fails load.
            Log.errorLazy("LabelCollection", () -> getSortErrorMessage(), ex);
        }
    }

    private static String getSortErrorMessage() {
        return "Error sorting the collection: no sort will be applied";
    }

    /**
     * Fetches with the guid and hidden flag fixed by setLabelGuid. A missing guid throws; a fetch
     * failure is logged only when Log.isLoggable(0) allows and is returned as an Error result
     * carrying the label_collection_load_error key instead of being thrown.
     */
    @Override
    public LoadCollectionResult load() throws Exception {
        if (StringUtils.isNullOrEmpty(labelGuid)) {
            throw new Exception("Cannot call 'load' without a valid Label guid: call setlabelGuid");
        }

        try {
            items = sapi.getLabelsBasicInfo(labelGuid, includeHidden);
            sortItems();

            return new LoadCollectionResult();
        } catch (Exception e) {
            if (Log.isLoggable(0)) {
                Log.error("LabelCollection", "Error loading the label items", e);
            }
            return new LoadCollectionResult(LoadCollectionResult.Status.Error, "label_collection_load_error");
        }
    }

    @Override
    public MediaItem getThumbnail(int index) {
        org.json.JSONObject json;
        if (includeHidden) {
            // With includeHidden the metadata comes from getFirstItemMetadata scoped to this
            // label's guid, otherwise from getItemMetadata by id alone; both request the
            // BaseMediaItem.knownKeys fields.
            json = sapi.getFirstItemMetadata(getSource(index).getNumericId(), new org.json.JSONArray(BaseMediaItem.knownKeys), labelGuid);
        } else {
            json = sapi.getItemMetadata(getSource(index).getNumericId(), new org.json.JSONArray(BaseMediaItem.knownKeys));
        }
        // A null metadata response yields a null thumbnail, which callers must handle.
        if (json!=null) {
            return MediaItemFactory.fromJson(json);
        }else {
            return null;
        }
    }

    /**
     * The index getters read the loaded list directly; an index outside 0..getItemsCount()-1, or a
     * call before load, throws.
     */
    @Override
    public double getSize(int index) {
        return items.getItems().get(index).getSize();
    }

    @Override
    public String getName(int index) {
        return items.getItems().get(index).getName();
    }

    @Override
    public ItemId getSource(int index) {
        return items.getItems().get(index).getSource();
    }

    @Override
    public String getDescription(int index) {
        return items.getItems().get(index).getDescription();
    }

    @Override
    public ViewTypes.ViewType getItemViewType(int index) {
        return items.getItems().get(index).getViewType();
    }

    @Override
    public int getItemsCount() {
        // Lets callers ask for the size before load without touching the null list.
        if (items == null) {
            return 0;
        }
        return items.getItems().size();
    }

    @Override
    public String getId(int index) {
        return items.getItems().get(index).getId();
    }

    public String getLabelGuid() {
        return labelGuid;
    }

    public void setLabelGuid(String labelGuid, boolean includeHidden) throws Exception {
        if (StringUtils.isNullOrEmpty(labelGuid)) {
            throw new IllegalArgumentException("argument 'labelGuid' cannot be null or empty");
        }

        // Checks the stored guid rather than a separate flag, so a second call throws even when it
        // passes the same guid.
        if (this.labelGuid != null) {
            throw new Exception("setLabelGuid method can be called only once");
        }

        this.labelGuid = labelGuid;
        this.includeHidden = includeHidden;
    }
}
