/*
 * Binds album labels from the cursor into cards for a RecyclerView. onCreateViewHolder builds each
 * card from layout_albums_card with a plugin-supplied thumbnail view, and onBindViewHolder reads
 * the label at the position and sets its title, shared state, white-tinted menu and thumbnail load
 * task. Date and item-count texts are computed off the main thread by LabelDetailsLoader and
 * cached per label id in two synchronized maps. Each result is posted back to the holder only if
 * the holder still shows that label, and the cache lets a rebound card show its last known texts
 * at once.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;

import android.AndroidDataUtils;

import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenView;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import support.ThemedContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AlbumsAdapter extends SuggestionAdapter {

    /**
     * Passed to bindMenu on every bind; fixed for the adapter's lifetime.
     */
    private boolean showMenu;
    /**
     * Label id to date text; written by loader threads and read on the main thread, hence the
     * synchronized wrappers.
     */
    private Map<Long, String> dateTexts;
    private Map<Long, String> itemTexts;

    public AlbumsAdapter(ScreenView callingActivity, LabelsViewController labelsViewController,
                         AbstractSource source, boolean showMenu) {
        super(callingActivity, labelsViewController, source);
        this.showMenu= showMenu;
        dateTexts = Collections.synchronizedMap(new HashMap<Long, String>());
        itemTexts = Collections.synchronizedMap(new HashMap<Long, String>());
    }

    /**
     * Looks up the card's child views in the inflated row and stores the holder as the row's tag;
     * rowView and itemId are left for others to set.
     */
    private AlbumViewHolder createHolder2(ThumbnailView thumbView, View row) {
        AlbumViewHolder holder = new AlbumViewHolder(row);
        holder.titleView = (TextView)row.findViewById(R.id.cover_txt_album_name);
        holder.itemsView = (TextView)row.findViewById(R.id.cover_txt_items_share);
        holder.thumbnailView = thumbView;
        holder.menuView = row.findViewById(R.id.rowlabel_menu);
        holder.dateView = (TextView) row.findViewById(R.id.cover_txt_album_date);
        row.setTag(holder);
        return holder;
    }

    @Override
    protected Context getContext() {
        // Builds a new wrapper on each call, applying the album_white_toolbar style on top of the
        // adapter's context.
        Context wrapper = new ThemedContext((Context) context, R.style.album_white_toolbar);
        return wrapper;
    }

    @Override
    protected void bindMenu(Label label, CardViewHolder holder, boolean showMenu) {
        // Tinting runs after super.bindMenu so it covers whatever items that call leaves in the
        // menu.
        super.bindMenu(label, holder, showMenu);
        ActionMenuView menuView = holder.menuView;
        Menu cardMenu = menuView.getMenu();
        tintMenuIcons(cardMenu);
    }

    @Override
    protected BaseLabelsAdapter<CardViewHolder>.ThumbnailLoadTask createThumbnailTask(
            CardViewHolder holder, Label label, ThumbnailView.ThumbnailHandle handle, int position) {
        return new BaseLabelsAdapter.PreviewLoadTask(holder.thumbnailView, label, handle, position);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // Relies on every holder coming from onCreateViewHolder, which only returns
        // AlbumViewHolder.
        final AlbumViewHolder albumVH = (AlbumViewHolder) holder;
        // Moves the cursor to position, then reads the label from that row.
        cursor.moveToPosition(position);
        Label label = AndroidDataUtils.readLabel(cursor);

        albumVH.titleView.setText(label.getName());
        // Set before bindLabelDetails: LabelDetailsLoader compares against itemId to decide
        // whether its result still belongs to this card.
        albumVH.itemId = label.getId();

        // A label counts as shared only when its origin string equals the SHARED constant's name
        // exactly; a null origin gives false.
        final boolean isSharing = Labels.Origin.SHARED.toString().equals(label.getOrigin());
        albumVH.setLabelShared(isSharing);

        bindMenu(label, albumVH, showMenu);

        ThumbnailView.ThumbnailHandle thumbHandle = albumVH.thumbnailView.acquireHandle(label.getId());
        BaseLabelsAdapter<CardViewHolder>.ThumbnailLoadTask task = createThumbnailTask(albumVH, label, thumbHandle, position);
        runTask(task);
        bindClick(albumVH.itemView, label);
        bindLabelDetails(albumVH, label);
    }

    protected void bindLabelDetails(AlbumViewHolder holder, Label label) {

        // Cached texts from an earlier load are shown at once, so a rebound card is not left with
        // another label's texts while the new load runs; without a cache entry the views keep
        // whatever they held.
        if (dateTexts.containsKey(label.getId())) {
            String dateText = dateTexts.get(label.getId());
            holder.dateView.setText(dateText);
        }
        if (itemTexts.containsKey(label.getId())) {
            String itemText = itemTexts.get(label.getId());
            holder.itemsView.setText(itemText);
        }
        // A new thread is started on every bind, even when both texts were cached, so the caches
        // are refreshed each time.
        final Thread t = new Thread(new LabelDetailsLoader(label, holder, labelSource));
        t.start();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // The resolver's slots are chosen from the label source's path, and the view from
        // getThumbnailView3 becomes the card's thumbnail.
        ThumbnailView thumbnailView = MediaTypePluginRegistry.createResolver(context).createSlots(labelSource.getPath()).getThumbnailView3();
        Context parentContext = viewGroup.getContext();
        View baseThumbView = (View) thumbnailView.getThumbnailView();
        LayoutInflater inflater = LayoutInflater.from(parentContext);
        View rowView = inflater.inflate(R.layout.layout_albums_card, viewGroup, false);
        LinearLayout customContentArea = rowView.findViewById(R.id.rowalbum_cover);
        // The cover area's placeholder children are removed so the thumbnail, wrapped in a
        // full-size FrameLayout, is its only content.
        customContentArea.removeAllViews();
        FrameLayout customContentView = new FrameLayout(parentContext);
        customContentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        ((MediaBaseThumbnailView) baseThumbView).setImageBackgroundColor(R.color.common_thumbnail_fill_color);
        customContentView.addView(baseThumbView);
        customContentArea.addView(customContentView);
        return createHolder2(thumbnailView, rowView);

    }

    protected void tintMenuIcons(Menu cardMenu) {
        for (int i = 0; i < cardMenu.size(); ++i) {
            MenuItem menuItem = cardMenu.getItem(i);
            // Tint each menu icon white.
            Drawable icon = menuItem.getIcon();
            if (icon != null) {
                // Mutate so the tint does not affect other users of the same drawable.
                icon.mutate();
                // SRC_ATOP keeps the icon's alpha shape and paints it white.
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Run on its own thread per bind: builds the label's strings, stores them in the adapter's
     * caches and posts a view refresh to the main thread.
     */
    public class LabelDetailsLoader implements Runnable {

        private Label label;
        private AlbumViewHolder holder;
        private AbstractSource labelService;
        /**
         * Captured at construction so the check in updateViews compares against the label this
         * loader was made for.
         */
        private long labelId;

        public LabelDetailsLoader(Label label, AlbumViewHolder holder, AbstractSource labelService) {
            this.label = label;
            this.holder = holder;
            this.labelService = labelService;
            this.labelId = label.getId();
        }

        public void run() {
            MessageLookup messages = Controller.getInstance().getSourceManager();
            // Runs on the loader thread; the date and item texts cached below are read from the
            // label after this call.
            label.buildLabelItemAndShareString(labelService);
            dateTexts.put(labelId, label.getDateRepresentation());
            itemTexts.put(labelId, label.getLabelItemsAndState(messages));
            // Views may only be touched on the main thread, so the refresh is posted rather than
            // run here.
            postUpdate();
        }

        private void updateViews() {
            // Check if this holder is still binded to the same label, if yes update the views.
            if (label.getId() == holder.itemId && labelId == holder.itemId) {
                holder.dateView.setText(label.getDateRepresentation());
                holder.itemsView.setText(itemTexts.get(labelId));
            }
        }

        private void postToMain(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }

        /**
         * Posts the view update to the main thread.
         */
        protected void postUpdate() {
            postToMain(() -> updateViews());
        }
    }

    @Override
    protected Runnable createTask(Label label, ThumbnailView thumbnailView, ThumbnailView.ThumbnailHandle handle) {
        // Requires the thumbnail view to be a ThumbnailBitmapView; any other type fails the cast
        // with ClassCastException.
        return new BaseLabelsAdapter.CoverBitmapTask(label, (ThumbnailBitmapView) thumbnailView, handle);
    }

    @Override
    protected int getMenuFlags() {
        return 2;
    }

}
