/*
 * Extends CardViewHolder with the date, item-count and row views that AlbumsAdapter fills in; the
 * shared-label override only delegates to the base class.
 */
package adapter;

import android.view.View;
import android.widget.TextView;

/**
 * A view holder for {@link AlbumsAdapter} cards.
 */

public class AlbumViewHolder extends CardViewHolder {
    public TextView dateView;
    public TextView itemsView;
    public View rowView;
    public AlbumViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLabelShared(boolean isSharing) {
        super.setLabelShared(isSharing);
    }

    /**
     * rowView must be assigned by the caller first; GONE also frees the row's layout space.
     */
    public void setRowVisible(boolean show) {
        rowView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
