/*
 * Wraps one profile property row and forwards each call to a renderer chosen once, at
 * construction, from the property's editable flag: the editable renderer for true, the read-only
 * one otherwise. The row is inflated but not attached, so the caller adds getView() to a parent;
 * the property is not bound until bindProperty is called.
 */
package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;
import com.google.android.material.textfield.TextInputLayout;

public class ProfilePropertyView {

    private ProfilePropertyRenderer renderer;
    private View view;


    public ProfilePropertyView(ProfileProperty profileProperty, ViewGroup targetView) {
        boolean isEditable = profileProperty.isEditable();
        createRenderer(isEditable, targetView);
    }

    private void createRenderer(boolean isEditable, ViewGroup targetView) {
        if (isEditable) {
            renderer = new EditablePropertyView();
        } else {
            renderer = new UneditablePropertyView();
        }
        renderer.inflateInto(targetView);
        view = renderer.getView();
    }

    public TextInputLayout getInputLayout() {
        if (renderer instanceof EditablePropertyView) {
            EditablePropertyView editablePropertyView = (EditablePropertyView) renderer;
            return editablePropertyView.getInputLayout();
        }
        // Read-only rows have no text input, so callers must handle null.
        return null;
    }

    public View getView() {
        return view;
    }

    public void setEditable(boolean editable) {
        renderer.setEditable(editable);
    }

    public void hideIcon() {
        renderer.setIconResource(ProfileProperty.Property.getHiddenIcon());
        // INVISIBLE keeps the icon's space, so rows with a hidden icon stay aligned with rows that
        // show one.
        renderer.setIconVisibility(View.INVISIBLE);
    }

    public void setHint(String hint) {
        renderer.setHint(hint);
    }

    public void setIconResource(int resId) {
        renderer.setIconResource(resId);
    }

    public void bindProperty(ProfileProperty profileProperty) {
        renderer.bindProperty(profileProperty);
    }

    public void setValue(String value) {
        renderer.setValue(value);
    }

}
