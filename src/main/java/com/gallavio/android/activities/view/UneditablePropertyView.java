/*
 * Read-only counterpart of the editable row: it inflates a layout with a hint label, a value label
 * and an icon, and implements the renderer contract on those views. inflateInto must run first,
 * since every setter uses the views it stores, and getView returns the row unattached. Binding and
 * editability have no effect here, so no keyboard type or focus setting is ever applied.
 */
package com.gallavio.android.activities.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.zefiro.R;

public class UneditablePropertyView implements ProfilePropertyRenderer {

    /* TextView showing the property description */
    private TextView hintView;

    /* TextView showing the property value */
    private TextView valueView;

    /* icon shown beside the property */
    private ImageView iconView;

    private LinearLayout rootLayout;

    @Override
    public void inflateInto(ViewGroup targetView) {
        LayoutInflater inflater = LayoutInflater.from(targetView.getContext());
        // With attach set to false, targetView only supplies layout parameters for the inflated
        // row.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.lay_uneditable_property, targetView, false);
        hintView = (TextView) rootLayout.findViewById(R.id.layout_uneditable_hint);
        valueView = (TextView) rootLayout.findViewById(R.id.layout_uneditable_property);
        iconView = (ImageView) rootLayout.findViewById(R.id.layout_uneditable_icon);
    }

    @Override
    public void setHint(String text) {
        hintView.setText(text);
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    @Override
    public void setIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
    }

    @Override
    public void setIconResource(int resourceId) {
        iconView.setImageResource(resourceId);
    }

    @Override
    public void bindProperty(ProfileProperty property) {
        //Nothing to do here
    }

    @Override
    public void setEditable(boolean editable) {
        //Nothing to do here
    }

    @Override
    public void setValue(String text) {
        // Shown as plain text; a null value leaves the label empty.
        valueView.setText(text);
    }
}
