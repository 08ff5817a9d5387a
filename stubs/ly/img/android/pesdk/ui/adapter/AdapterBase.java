// Stand-in for the IMG.LY SDK's list adapter base (outside code): the view holder type its items name.
package ly.img.android.pesdk.ui.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class AdapterBase {
    private AdapterBase() {
    }

    /**
     * Shows one item of type DATA in a view; PAYLOAD is what a partial update carries.
     */
    public abstract static class ViewHolder<DATA, PAYLOAD> extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindData(DATA data);
    }
}
