/*
 * Shows search suggestions as label thumbnails with a short name, all sharing one view type.
 * onCreateViewHolder builds thumbnail slots from the label source path, takes the sixth thumbnail
 * view and makes its inner view fill the suggestion layout. onBindViewHolder reads the label at
 * the position, records its id on the holder, starts a thumbnail load through runTask with a
 * handle for that id, and sets click and long-click handlers that go to the controller.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import android.AndroidDataUtils;
import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.zefiro.R;

import java.util.HashMap;
import java.util.Map;

public class SuggestionAdapter extends BaseLabelsAdapter<CardViewHolder> {

    /**
     * Its single entry reports 56 as this adapter's only view type. getItemViewType returns the
     * same number, so the two must change together.
     */
    private final static Map<String, Integer> viewTypes = new HashMap<>();

    static {
        viewTypes.put("label_grid_view", 56);
    }
    public SuggestionAdapter(ScreenView sc,
                             LabelsViewController controller,
                             AbstractSource labelSource) {
        super(labelSource, sc, controller);
    }

    private void onItemClicked(Label label, View v) {
        controller.selectLabel(label);
    }

    /**
     * The long click counts as handled only when the controller says the label is already
     * selected; otherwise the event is not consumed.
     */
    private boolean onItemLongClicked(Label label, View view) {
        return controller.isLabelSelected(label);
    }

    private CardViewHolder createHolder(ThumbnailView tv, View v) {
        CardViewHolder holder = new CardViewHolder(v);
        holder.titleView = v.findViewById(R.id.suggestion_thumb_text);
        holder.thumbnailView = tv;
        v.setTag(holder);

        return holder;
    }

    private void bindLongClick(View view, Label label) {
        view.setOnLongClickListener(v -> onItemLongClicked(label, v));
    }

    protected ThumbnailLoadTask createThumbnailTask(CardViewHolder holder,
                                   Label label,
                                   ThumbnailView.ThumbnailHandle handle,
                                   int pos) {
        return new ThumbnailLoadTask(holder.thumbnailView, label, handle, pos);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // Moves the cursor to position, then reads the label from that row.
        cursor.moveToPosition(position);
        Label label = AndroidDataUtils.readLabel(cursor);
        holder.titleView.setText(label.getShortName());
        // Stores the id of the label the holder currently shows.
        holder.itemId = label.getId();

        // A fresh handle is acquired for this label id on every bind.
        ThumbnailLoadTask task = createThumbnailTask(holder, label,
                holder.thumbnailView.acquireHandle(label.getId()), position);
        runTask(task);

        // These listeners capture this bind's label and replace those set for the row's earlier
        // label.
        bindClick(holder.itemView, label);
        bindLongClick(holder.itemView, label);
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        var pluginManager = MediaTypePluginRegistry.createResolver(context);
        var thumbnailResource = pluginManager.createSlots(labelSource.getPath());
        ThumbnailView backendView = thumbnailResource.getThumbnailView6();

        View gridView = (View) backendView.getThumbnailView();
        View wrapper = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.vw_search_suggestion_thumb, viewGroup, false);
        FrameLayout layout = wrapper.findViewById(R.id.suggestion_thumb_image);
        layout.removeAllViews();
        // The cast requires the inner view from these slots to be a MediaBaseThumbnailView.
        MediaBaseThumbnailView thumbnailImageView = (MediaBaseThumbnailView) gridView;
        thumbnailImageView.setImageBackgroundColor(R.color.common_thumbnail_fill_color);
        // MATCH_PARENT on both axes makes the thumbnail fill the frame.
        layout.addView(gridView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return createHolder(backendView, wrapper);
    }

    /**
     * Protected so subclasses can change what a click does; long clicks are bound separately.
     */
    protected void bindClick(View view, Label label) {
        view.setOnClickListener(v -> onItemClicked(label, v));
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypes);
    }

    @Override
    public int getItemViewType(int i) {
        return 56;
    }
}
