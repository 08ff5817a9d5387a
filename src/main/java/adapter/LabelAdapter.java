/*
 * Shows labels as cards whose cover thumbnail and view type depend on the label's kind.
 * getItemViewType reads the label at a position and maps the "gallery" type to the album view type
 * and every other type to the set type. onCreateViewHolder uses that type to pick a sync source,
 * builds thumbnail slots from the source path and wraps the fifth thumbnail view in the row
 * layout. Binding fills the title, item count and menu, starts a preview load through runTask with
 * a handle for the label id, and sends clicks to the controller's label selection.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import android.AndroidDataUtils;
import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenView;
import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.zefiro.R;

import java.util.HashMap;
import java.util.Map;

public class LabelAdapter extends BaseLabelsAdapter<LabelAdapter.LabelViewHolder> {

    private Controller appController = Controller.getInstance();
    /**
     * Keys into viewTypeMap. getItemViewType and onCreateViewHolder both go through the map, so
     * the numbers stored in it must stay distinct.
     */
    private static String albumKey = "label_album";
    private static String setLabelKey = "label_set";

    /**
     * Also handed to CompositeAdapter as this adapter's set of view types.
     */
    private static final Map<String, Integer> viewTypeMap = new HashMap<>();

    static {
        viewTypeMap.put(albumKey, 1);
        viewTypeMap.put(setLabelKey, 2);
    }

    public static class LabelViewHolder extends CardViewHolder {

        public LabelViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        TextView countView;
    }

    public LabelAdapter(ScreenView sc, LabelsViewController controller) {
        super(null, sc, controller);
    }

    /**
     * The clicked view is not used; selection depends only on the label.
     */
    private void onLabelClicked(Label label, View v) {
        controller.selectLabel(label);
    }

    /**
     * Wires the row's subviews into the holder and stores the holder as the view's tag.
     */
    private LabelViewHolder createHolder(ThumbnailView tv, View v) {
        LabelViewHolder holder = new LabelViewHolder(v);
        holder.titleView = v.findViewById(R.id.rowlabel_lbldescription);
        holder.countView = v.findViewById(R.id.rowlabel_lblcount);
        holder.thumbnailView = tv;
        holder.menuView = v.findViewById(R.id.rowlabel_menu);
        v.setTag(holder);

        return holder;
    }

    /**
     * Builds the preview task for the holder's thumbnail view; the position is passed on to the
     * task.
     */
    protected ThumbnailLoadTask createPreviewTask(CardViewHolder holder,
                                                  Label label,
                                                  ThumbnailView.ThumbnailHandle handle,
                                                  int position) {
        return new PreviewLoadTask(holder.thumbnailView, label, handle, position);
    }

    @Override
    public void onBindViewHolder(@NonNull LabelViewHolder holder, int position) {
        // Moves the cursor to the given position and reads that row.
        cursor.moveToPosition(position);
        Label label = AndroidDataUtils.readLabel(cursor);
        holder.titleView.setText(label.getName());
        // The item count text comes from the controller, not from the cursor row.
        holder.countView.setText(controller.getLabelItemsSummary(label));
        bindMenu(label, holder, true);

        // A new handle is acquired for the label id on each bind, which ties the preview task to
        // this label.
        runTask(
                createPreviewTask(
                        holder,
                        label,
                        holder.thumbnailView.acquireHandle(label.getId()),
                        position));

        // The lambda captures this bind's label, so a recycled row clicks through to the label it
        // currently shows.
        holder.itemView.setOnClickListener(v -> onLabelClicked(label, v));
    }

    @NonNull
    @Override
    public LabelViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        AbstractSource labelSource;

        // The album view type takes the sync source for 2048; any other type takes the source for
        // 256.
        if (viewType == viewTypeMap.get(albumKey)) {
            labelSource = appController.getConnector().getSyncSource(2048);
        } else {
            labelSource = appController.getConnector().getSyncSource(256);
        }

        var pluginManager = MediaTypePluginRegistry.createResolver(context);
        var thumbnailResource = pluginManager.createSlots(labelSource.getPath());
        ThumbnailView backendView = thumbnailResource.getThumbnailView5();

        // The container's children are cleared before the thumbnail's inner view is added, so the
        // cover holds only that view.
        View gridView = (View) backendView.getThumbnailView();
        View wrapper = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.rowlabel, viewGroup, false);
        LinearLayout layout = wrapper.findViewById(R.id.rowlabel_cover);
        layout.removeAllViews();
        layout.addView(gridView);

        return createHolder(backendView, wrapper);
    }

    @Override
    public int getItemViewType(int position) {
        // A position the cursor cannot reach throws IllegalStateException instead of returning a
        // type.
        if (cursor.moveToPosition(position)) {
            Label label = AndroidDataUtils.readLabel(cursor);
            if ("gallery".equals(label.getLabelType())) {
                return viewTypeMap.get(albumKey);
            } else {
                return viewTypeMap.get(setLabelKey);
            }
        } else {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
    }

    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(viewTypeMap);
    }

    /**
     * Cover work for a label runs as a CoverBitmapTask; the cast requires the thumbnail view to be
     * a ThumbnailBitmapView.
     */
    @Override
    protected Runnable createTask(Label label, ThumbnailView thumbnailView, ThumbnailView.ThumbnailHandle handle) {
        return new CoverBitmapTask(label, (ThumbnailBitmapView) thumbnailView, handle);
    }

}
