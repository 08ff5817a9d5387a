/*
 * Maps each cursor row to a media type, then builds and fills thumbnail views from metadata
 * records. The text at a position is looked up in typeMap to get the view type. onCreateViewHolder
 * reverses that lookup to get the type name, asks the slot factory for slots of that type and lets
 * the subclass pick the view. Loading fetches the record for the row id through getMetadata, which
 * reads the table set by setTable, and hands it to the ThumbnailBinder; sectionAt passes the same
 * record to the SectionFactory.
 */
package adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.mediametadata.MediaMetadataUtils;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailBinder;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Log;

import io.reactivex.disposables.Disposable;

import ui.ThumbnailSlotFactory;
import ui.ThumbnailSlots;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaMetadataAdapter extends CursorThumbnailAdapter {

    private final ThumbnailSlotFactory dataSource;
    private final ThumbnailBinder thumbnailLoader;

    /**
     * Returned by getItemViewType when the row text has no entry in typeMap or the cursor cannot
     * reach the position.
     */
    protected static final int INVALID_VIEW_TYPE = -1;
    /**
     * Shared by every instance: picture, video, audio and file map to 1 through 4.
     */
    protected static final Map<String, Integer> typeMap = new HashMap<>();
    private SectionFactory sectionFactory;
    /**
     * Stays null until setTable is called, and getMetadata returns null while it is null.
     */
    private Table cursorTable = null;

    static {
        typeMap.put("picture", 1);
        typeMap.put("video", 2);
        typeMap.put("audio", 3);
        typeMap.put("file", 4);
    }

    public MediaMetadataAdapter(@NonNull ThumbnailSlotFactory backend,
                                ThumbnailBinder thumbnailLoader,
                                SectionFactory sectionFactory,
                                boolean enabled) {
        super(null, enabled);
        this.dataSource = backend;
        this.thumbnailLoader = thumbnailLoader;
        this.sectionFactory = sectionFactory;
    }

    private static String messageForPosition(int pos) {
        return "Issue in getItemViewType at position " + pos;
    }

    /**
     * Reads the item metadata from the current table, if one is set.
     */
    public StorageRecord getMetadata(Long id) {
        if (cursorTable != null) {
            return MediaMetadataUtils.getItemByKey(id, cursorTable);
        }
        return null;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        String val = null;

        // Linear reverse lookup from view type to type name; an unknown type leaves val as null.
        for (Map.Entry<String, Integer> set : typeMap.entrySet()) {
            if (set.getValue() == viewType) {
                val = set.getKey();
                break;
            }
        }

        ThumbnailView backendView = null;
        // Slots are created for each new holder, keyed by the type name found above.
        if (val != null) {
            ThumbnailSlots backend = dataSource.createSlots(val);
            backendView = createThumbnailView(backend);
        }

        return new ThumbnailViewHolder(backendView);
    }

    protected abstract ThumbnailView createThumbnailView(ThumbnailSlots backend);

    public void setSectionFactory(SectionFactory sectionFactory) {
        this.sectionFactory = sectionFactory;
    }

    public void setTable(Table table) {
        this.cursorTable = table;
    }

    public interface SectionFactory {
        Section2 createSection(StorageRecord record);
    }

    @Override
    public Section2 sectionAt(int pos) {
        // With no factory, or with no record for the row id, no section is returned.
        if (sectionFactory != null) {
            try {
                int position = pos;
                StorageRecord item = getMetadata(getItemId(position));
                if (item != null) {
                    return sectionFactory.createSection(item);
                }
                return null;
            } catch (Exception e) {
                Log.error("MediaMetadataRVAdapter", "Failed to create section for item at position: " + pos, e);
            }
        }
        return null;
    }

    @Override
    public final int getItemViewType(int pos) {
        try {
            // Example: a row whose text is "video" yields 2. Text with no map entry makes get
            // return null, and unboxing that throws, so the catch returns -1.
            String type = textAt(pos);
            return typeMap.get(type);
        } catch (Exception e) {
            // The message is passed as a supplier, so it is only built when the logger asks for
            // it.
            Log.errorLazy("MediaMetadataRVAdapter", () -> messageForPosition(pos), e);
            return INVALID_VIEW_TYPE;
        }
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(typeMap);
    }

    @Override
    protected Disposable loadThumbnail(ThumbnailView view, Long id, ThumbnailView.ThumbnailHandle handle, Object arg) {
        // A missing record and a binder failure both return null, so the holder stores no
        // Disposable for this load.
        try {
            StorageRecord record = getMetadata(id);
            if (record != null) {
                return thumbnailLoader.bindThumbnail(view, record, handle);
            }
        } catch (Exception e) {
            Log.error("MediaMetadataRVAdapter", "Failed to bind metadata", e);
        }

        return null;
    }
}
