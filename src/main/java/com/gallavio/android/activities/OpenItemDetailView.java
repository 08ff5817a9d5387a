package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gallavio.zefiro.R;

/**
 * Creates a view showing a key and its value, to be placed into the scroller of a full screen view.
 */
public class OpenItemDetailView {

    /**
     * The activity supplies both the inflater and the colors.
     */
    public static View createDetailView(Activity activity, String key, String value) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null parent ignores the root layout attributes until the caller adds
        // the returned view to a container.
        View vwOpenItemDetail = inflater.inflate(R.layout.vwopenitemdetail, null);

        TextView lblkey   = (TextView)vwOpenItemDetail.findViewById(R.id.openitemdetail_lblLabel);
        TextView lblValue = (TextView)vwOpenItemDetail.findViewById(R.id.openitemdetail_lblValue);

        // Set the key
        lblkey.setText(key);
        lblkey.setTextColor(activity.getResources().getColor(R.color.common_info_text_key_color));

        // Set the value
        lblValue.setText(value);
        lblValue.setTextColor(activity.getResources().getColor(R.color.common_info_text_value_color));
        return vwOpenItemDetail;
    }
}
