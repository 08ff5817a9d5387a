/*
 * Binds label rows for a list: each row inflates the rowlabel layout, puts a thumbnail view made
 * by the media plugin resolver into its cover frame, and shows the label name and an item summary
 * from the controller. onCreateViewHolder builds the views once per holder. onBindViewHolder reads
 * the label at the cursor position, fills the text, may bind the menu, starts a thumbnail load
 * task and wires the row click to select the label. Every row reports one view type, which is
 * registered with the composite adapter under a single name.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.AndroidDataUtils;
import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenView;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.zefiro.R;

import java.util.HashMap;
import java.util.Map;

public class LabelListAdapter extends BaseLabelsAdapter<LabelListAdapter.LabelViewHolder> {

    /**
     * Maps view-type names to ids for the composite adapter; its one entry must match the value
     * getItemViewType returns.
     */
    private static final Map<String, Integer> VIEW_TYPES = new HashMap<>();

    static {
        VIEW_TYPES.put("label_list_view", 94);
    }

    protected boolean expanded;

    protected boolean showHeader = true;

    /**
     * isSearchExpanded is handed to bindMenu on each bind, and isTablet decides whether the menu
     * is bound at all; this assignment always replaces the initial true of showHeader.
     */
    public LabelListAdapter(ScreenView screen, LabelsViewController controller, AbstractSource source, boolean isSearchExpanded, boolean isTablet) {
        super(source, screen, controller);
        this.expanded = isSearchExpanded;
        this.showHeader = isTablet;
    }

    @Override
    protected Runnable createTask(Label label, ThumbnailView thumb, ThumbnailView.ThumbnailHandle handle) {
        return new CoverBitmapTask(label, (ThumbnailBitmapView) thumb, handle);
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The thumbnail view comes from a resolver built for the current source path, and a new
        // one is made for each holder.
        final ThumbnailView thumb = MediaTypePluginRegistry.createResolver(context).createSlots(labelSource.getPath()).getThumbnailView8();
        final View thumbView = (View) thumb.getThumbnailView();

        final View viewSrc = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlabel, parent, false);
        LinearLayout frame = viewSrc.findViewById(R.id.rowlabel_cover);
        // Clearing the cover frame first keeps the inflated layout's own content out, so the
        // thumbnail becomes its only child.
        frame.removeAllViews();
        frame.addView(thumbView);

        return buildViewHolder(thumb, viewSrc);

    }

    private LabelViewHolder buildViewHolder(ThumbnailView thumb, View viewSrc) {
        final LabelViewHolder holder = new LabelViewHolder(viewSrc);
        holder.titleView = viewSrc.findViewById(R.id.rowlabel_lbldescription);
        holder.countView = viewSrc.findViewById(R.id.rowlabel_lblcount);
        holder.thumbnailView = thumb;
        holder.menuView =  viewSrc.findViewById(R.id.rowlabel_menu);
        // Storing the holder as the view tag lets code that holds only the row view reach its
        // fields.
        viewSrc.setTag(holder);
        return holder;
    }

    private void onLabelClicked(Label label, View v) {
        controller.selectLabel(label);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        // The cursor is moved to the position before the label is read. The position is not passed to readLabel.
        cursor.moveToPosition(position);
        final Label label = AndroidDataUtils.readLabel(cursor);

        holder.titleView.setText(label.getName());
        holder.countView.setText(controller.getLabelItemsSummary(label));

        if(showHeader) {
            bindMenu(label, holder, expanded);
        }

        // A new load task is built and started on every bind, using a handle acquired from the
        // row's thumbnail view for this label's id.
        BaseLabelsAdapter<LabelViewHolder>.ThumbnailLoadTask task =
                createRowBinding(holder, label, holder.thumbnailView.acquireHandle(label.getId()), position);

        runTask(task);

        // The lambda captures this bind's label, so a recycled row selects the label it was most
        // recently bound to.
        holder.itemView.setOnClickListener(v -> LabelListAdapter.this.onLabelClicked(label, v));

    }

    private BaseLabelsAdapter<LabelViewHolder>.ThumbnailLoadTask createRowBinding(CardViewHolder holder, Label label,
                                                      ThumbnailView.ThumbnailHandle handle, int position) {
        return new PreviewLoadTask(holder.thumbnailView, label, handle, position);
    }


    public static class LabelViewHolder extends CardViewHolder {

        TextView countView;

        public LabelViewHolder(View itemView) {
            super(itemView);
        }
    }


    @Override
    public CompositeAdapter.ViewTypeSet getViewTypes() {
        return new CompositeAdapter.ViewTypeSet(VIEW_TYPES);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the same id for every position, matching the single entry in VIEW_TYPES.
        return 94;
    }

}
