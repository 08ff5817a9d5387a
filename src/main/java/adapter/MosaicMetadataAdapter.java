/*
 * Sizes each mosaic cell just before it is bound: the cell is one column wide and its height
 * follows the item's aspect ratio. The ratio comes first from the current cursor row, then from
 * the item's stored metadata record. When both give zero, the pixel size of the local thumbnail
 * file is read instead. onPreBind needs the RecyclerView captured on attach and the column count
 * set by the constructor or by setColumnCount.
 */
package adapter;

import android.graphics.BitmapFactory;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.client.source.PlaybackSpeed;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailBinder;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.LogUtils;

import ui.ThumbnailSlotFactory;
import ui.ThumbnailSlots;

/**
 * Specialization of MediaMetadataAdapter to represent the Mosaic view.
 */
public class MosaicMetadataAdapter extends MediaMetadataAdapter {

    private RecyclerView recyclerView;
    /**
     * Read on every bind; a change affects cells bound afterwards and does not trigger a relayout
     * by itself.
     */
    private int columnCount;


    public MosaicMetadataAdapter(ThumbnailSlotFactory thumbnailSlots,
        ThumbnailBinder binder,
        MediaMetadataAdapter.SectionFactory sectionFactory,
        boolean ignoreThumbnail,
        int columnCount) {
        super(thumbnailSlots, binder, sectionFactory, ignoreThumbnail);
        this.columnCount = columnCount;
    }

    private static String tupleReadErrorMessage(Exception e) {
        return "Exception while reading from tuple: " + e.getMessage();
    }

    private static String tupleReadErrorDetail(Exception e) {
        return "Exception while reading from tuple: " + e.getMessage();
    }


    /**
     * Uses the mosaic thumbnail view for this adapter.
     * @param thumbnailSlots the views available for the item type.
     * @return the view to use
     */
    @Override
    protected ThumbnailView createThumbnailView(ThumbnailSlots thumbnailSlots) {
        return thumbnailSlots.getThumbnailView7();
    }

    /**
     * Update the column count.
     * @param columns the column count to set.
     */
    public void setColumnCount(int columns) {
        this.columnCount = columns;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    protected void onPreBind(CursorThumbnailAdapter.ThumbnailViewHolder holder, int position) {

        // Example: a 1080-pixel-wide list with 3 columns gives cells 360 wide, and the height
        // starts equal to the width, a square.
        int width = recyclerView.getMeasuredWidth() / columnCount;
        double aspectRatio = 0;
        int height = width;

        Long itemId = getItemId(position);

        // Avoid negative or 0 values
        if(width <= 0) {
            // Before layout the measured width is 0, so the cell keeps its current layout
            // parameters.
            return;
        }

        if (!isCursorAspectRatioDisabled()) {
            try {
                // The stored value is converted by PlaybackSpeed.fromPercent; a missing column or
                // a read error is logged and leaves the ratio at 0.
                aspectRatio = PlaybackSpeed.fromPercent(cursor.getLong(cursor.getColumnIndex("thumbnail_aspect_ratio")));
            }catch (Exception e) {
                LogUtils.logLazily("MosaicMediaMetadataRVAdapter", () -> tupleReadErrorMessage(e));
            }
        }

        // An exact 0 means no usable ratio was found, so the next source is tried.
        if (Double.compare(aspectRatio, 0) == 0) {
            StorageRecord sr = getMetadata(itemId);

            // When a subclass disables stored ratios, the record value is skipped as well and the
            // file is measured directly.
            if(!isCursorAspectRatioDisabled()) {
                try {
                    aspectRatio = PlaybackSpeed.fromPercent(sr.getLongValue(sr.getFieldIndex("thumbnail_aspect_ratio")));
                } catch (Exception e) {
                    LogUtils.logLazily("MosaicMediaMetadataRVAdapter", () -> tupleReadErrorDetail(e));
                }
            }

            // Local calculation if the metadata is still incorrect.
            if (Double.compare(aspectRatio, 0) == 0) {
                ThumbnailsProvider.ThumbnailInfo info = ThumbnailsProvider.getLocalThumbnailInfo(sr);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With this flag, decodeFile fills in only outWidth and outHeight without decoding
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(info.thumbnailPath, options);

                double heightDouble = options.outHeight;
                double widthDouble = options.outWidth;

                if (widthDouble > 0) {
                    // Scales the file height to the cell width: an 800x600 file in a 360-wide cell
                    // gives 600 * 0.45 = 270.
                    heightDouble = heightDouble * (width / widthDouble);
                } else {
                    // When the file gives no positive width, the cell falls back to a square.
                    heightDouble = width;
                }

                height = (int) heightDouble;

            } else {
                // Example: a ratio of 1.5 with width 360 gives a height of 240.
                height = (int) (width / aspectRatio);
            }

        } else {
            height = (int) (width / aspectRatio);
        }

        holder.itemView.setLayoutParams(new StaggeredGridLayoutManager.LayoutParams(width, height));
    }

    protected boolean isCursorAspectRatioDisabled(){
        // Hook for subclasses; returning true skips both stored ratio lookups.
        return false;
    }
}
