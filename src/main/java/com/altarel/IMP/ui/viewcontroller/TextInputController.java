/*
 * Modal prompt for one line of text, capped at 70 characters. The caller sets the initial text
 * before the content view is built, presents the modal, and reads getInputText once it is
 * dismissed. Result 1 means confirm, from the confirm button or the keyboard's Done or Enter, and
 * 0 means cancel. The confirm button is enabled only while the field holds at least one character.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StyleIds;

public final class TextInputController extends ViewController implements
        View.OnClickListener,
        TextWatcher,
        View.OnFocusChangeListener,
        TextView.OnEditorActionListener {
    private Button cancelButton;
    private Button confirmButton;
    private EditText textField;

    /**
     * Applied only in onCreateContentView, so setInitialText has no effect on a view that already
     * exists.
     */
    private String initialText = "";

    public TextInputController() {
    }

    @Override
    public void afterTextChanged(Editable s) {
        confirmButton.setEnabled(s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public int getModalTheme() {
        return StyleIds.textInputTheme;
    }

    @Override
    public void onClick(View v) {
        if (cancelButton == v)
            dismiss(0);
        else if (confirmButton == v)
            dismiss(1);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.textInputDialog, container, false);

        cancelButton = (Button) view.findViewById(ResourceIds.cancelButton);
        cancelButton.setOnClickListener(this);

        confirmButton = (Button) view.findViewById(ResourceIds.confirmButton);
        confirmButton.setOnClickListener(this);
        // Disabled first; because the text watcher is attached before setText, a non-empty initial
        // text re-enables it straight away.
        confirmButton.setEnabled(false);

        textField = (EditText) view.findViewById(ResourceIds.textField);
        textField.addTextChangedListener(this);
        textField.setOnFocusChangeListener(this);
        textField.setOnEditorActionListener(this);
        // The filter is installed before setText, so it caps the initial text too.
        textField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(70) });
        textField.setText(initialText);

        return view;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // IME actions arrive with a null event; a hardware Enter counts only on key-down, so one
        // press dismisses once. Unlike the confirm button, this path does not depend on the field
        // being non-empty.
        boolean okClicked = actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
        if (okClicked) {
            dismiss(1);
            return true;
        }

        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && view == textField) {
            showVirtualKeyboard(textField, 0);
        }
    }

    public void setInitialText(String text) {
        initialText = text != null ? text : "";
    }

    public String getInputText() {
        // Trims first, then strips embedded newlines, so "  a\nb " becomes "ab". Needs the content
        // view to exist.
        String text = textField.getText().toString().trim();
        text = text.replace("\n", "");
        return text;
    }
}
