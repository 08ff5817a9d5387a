/*
 * Builds one editable profile row from a layout holding a text input and an icon, and implements
 * the renderer contract on those views. inflateInto has to run before any other method, because
 * every setter reaches the views it stores. The row is inflated without being attached, so the
 * caller adds getView() to its parent. bindProperty picks the keyboard type from the property
 * kind, and setEditable switches focus on or off.
 */
package com.gallavio.android.activities.view;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.zefiro.R;
import com.google.android.material.textfield.TextInputLayout;

public class EditablePropertyView implements ProfilePropertyRenderer {

    private LinearLayout rootLayout;
    private TextInputLayout inputLayout;
    private ImageView iconView;

    @Override
    public void inflateInto(ViewGroup targetView) {
        LayoutInflater inflater = LayoutInflater.from(targetView.getContext());
        // Passing false for attach means targetView only supplies layout parameters; the row is
        // not added to it here.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.lay_editable_property, targetView, false);
        inputLayout = (TextInputLayout) rootLayout.findViewById(R.id.layout_editable_text_input);
        iconView = (ImageView) rootLayout.findViewById(R.id.layout_editable_icon);
    }

    @Override
    public void setHint(String text) {
        inputLayout.setHint(text);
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
        EditText et = inputLayout.getEditText();
        int inputType = inputTypeFor(property.getProperty());
        et.setInputType(inputType);

    }

    @Override
    public void setEditable(boolean editable) {
        // Both focus flags are set together, so the field takes or refuses focus the same way by
        // touch and by keyboard.
        inputLayout.getEditText().setFocusable(editable);
        inputLayout.getEditText().setFocusableInTouchMode(editable);
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    @Override
    public void setValue(String text) {
        inputLayout.getEditText().setText(text);
    }

    private int inputTypeFor(ProfileProperty.Property property) {
        // Every branch adds the no-suggestions flag; for example EMAIL gives the text class with
        // the email-address variation, and any kind not listed falls back to plain text.
        switch (property) {
            case PHONENUMBER:
                return InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            case EMAIL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            default:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
    }



    public TextInputLayout getInputLayout() {
        return inputLayout;
    }
}
