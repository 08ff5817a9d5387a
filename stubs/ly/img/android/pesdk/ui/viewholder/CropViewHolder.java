// Stand-in for the IMG.LY SDK's CropViewHolder (outside code): shows a crop aspect entry's title.
package ly.img.android.pesdk.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import ly.img.android.pesdk.ui.adapter.AdapterBase;
import ly.img.android.pesdk.ui.panels.item.CropAspectItem;

public class CropViewHolder extends AdapterBase.ViewHolder<CropAspectItem, Object> {
    public CropViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(CropAspectItem data) {
        if (itemView instanceof TextView) {
            ((TextView) itemView).setText(data.getTitle());
        }
    }
}
