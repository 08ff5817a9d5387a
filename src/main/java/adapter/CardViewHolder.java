/*
 * Base card holder whose public fields are filled by the adapter that creates it; the shared-label
 * hook does nothing here.
 */
package adapter;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.ui.view.ThumbnailView;

/** A view holder for cards. */
public class CardViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public ThumbnailView thumbnailView;
    public ActionMenuView menuView;
    /**
     * Id of the label last bound; AlbumsAdapter's loader compares against it.
     */
    public long itemId;

    public CardViewHolder(View itemView) {
        super(itemView);
    }

    public void setLabelShared(boolean isSharing) {

    }
}
