/*
 * Shows folder rows from a cursor: each bind moves the cursor to the position, turns that row into
 * a StorageRecord using the table's schema and hands it, with the holder's view, to the
 * FolderBinder. Every row uses one view type, 21, registered by name in a static map.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableSchema;

import storage.SqlCursor;

import java.util.HashMap;
import java.util.Map;

import ui.FolderBinder;
import ui.FolderItemView;
import ui.ItemViewProvider;

/**
 * A {@link CursorRecyclerAdapter} that populates {@link ui.FolderItemView}s with data
 * extracted from the backing {@link android.database.Cursor}.
 */
public class FolderAdapter extends CursorRecyclerAdapter<FolderAdapter.FolderViewHolder> {

    private static final Map<String, Integer> viewTypeIds = new HashMap<>();
    private final ItemViewProvider itemFactory;
    private final FolderBinder itemBinder;
    private final TableSchema storage;

    static {
        viewTypeIds.put("folder_view", 21);
    }

    public FolderAdapter(ItemViewProvider itemFactory,
                         FolderBinder itemBinder,
                         Table table) {
        // Starts without a cursor, so getItemCount is 0 until a cursor is supplied through
        // changeCursor.
        super(null);
        this.itemFactory = itemFactory;
        this.itemBinder = itemBinder;
        this.storage = table.getSchema();
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypeIds);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        cursor.moveToPosition(position);
        StorageRecord file = SqlCursor.fromCursor(cursor,
                storage);
        itemBinder.bind(holder.getFolderView(), file);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored since every row uses the same view type.
        return new FolderViewHolder(itemFactory.getItemView());
    }

    @Override
    public final int getItemViewType(int position) {
        return 21;
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {

        public FolderViewHolder(FolderItemView v) {
            // The provider's view must also be an Android View, or this cast throws.
            super((View) v);
        }

        public FolderItemView getFolderView() {
            // Casts back the view given to the constructor.
            return (FolderItemView) itemView;
        }
    }

}
