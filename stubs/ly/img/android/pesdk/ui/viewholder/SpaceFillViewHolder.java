// Stand-in for the IMG.LY SDK's SpaceFillViewHolder (outside code): an empty view that fills space.
package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import ly.img.android.pesdk.ui.adapter.AdapterBase;

public class SpaceFillViewHolder extends AdapterBase.ViewHolder<Object, Object> {
    public SpaceFillViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Object data) {
    }
}
