package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.altarel.IMP.ui.application.AppState;

import features.FeatureFlags;

/**
 * A screen part of the story screens, shown as a modal dialog over the current activity. The
 * subclass makes its view (onCreateContentView) and picks its theme (getModalTheme); whoever shows
 * it hears, through its PresentationCompletionHandler, the code it was dismissed with.
 */
public abstract class ViewController extends DialogFragment {

    /** Told once when the controller's presentation ends, with its dismiss code. */
    public interface PresentationCompletionHandler {
        void viewControllerDidFinishPresentation(ViewController viewController, int result);
    }

    private static ViewController activeDialog;

    private PresentationCompletionHandler completionHandler;

    private ViewController parentViewController;

    /** Share of the screen's width/height the modal takes, by orientation (Configuration's 1/2); 0 leaves it. */
    private final float[] modalWidth = new float[3];
    private final float[] modalHeight = new float[3];

    /** The theme of the modal dialog; 0 keeps the activity's dialog theme. */
    public int getModalTheme() {
        return 0;
    }

    @Override
    public int getTheme() {
        int theme = getModalTheme();
        return theme != 0 ? theme : super.getTheme();
    }

    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateContentView(inflater, container, savedInstanceState);
    }

    private boolean shownModally;

    /** Shows the controller over the app's current activity. */
    public void showModal(PresentationCompletionHandler handler) {
        Activity activity = AppState.getInstance().getActivity();
        showModal(((FragmentActivity) activity).getSupportFragmentManager(), handler);
    }

    public void showModal(FragmentManager fragmentManager, PresentationCompletionHandler handler) {
        completionHandler = handler;
        activeDialog = this;
        shownModally = true;
        show(fragmentManager, getClass().getSimpleName());
    }

    /** Brings up the soft keyboard for view (flags as InputMethodManager.showSoftInput takes). */
    protected void showVirtualKeyboard(View view, int flags) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, flags);
    }

    /** Ends the presentation with the given code. */
    public void dismiss(int result) {
        willDismiss(result);
        super.dismiss();
        endPresentation(result);
    }

    private void endPresentation(int result) {
        shownModally = false;
        if (activeDialog == this) {
            activeDialog = null;
        }
        PresentationCompletionHandler handler = completionHandler;
        completionHandler = null;
        if (handler != null) {
            handler.viewControllerDidFinishPresentation(this, result);
        }
    }

    /** The controller shown last and not yet dismissed, or null. */
    public static ViewController getActiveDialog() {
        return activeDialog;
    }

    public View getContentView() {
        return getView();
    }

    /** The back key; true when the controller handled it (by default it doesn't). */
    public boolean onBackKeyPressed() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /** The controller (a NavigationController) this one is shown in, or null. */
    public void setParentViewController(ViewController parent) {
        parentViewController = parent;
    }

    public void setModalWidth(float fraction, int orientation) {
        modalWidth[orientation] = fraction;
    }

    public void setModalHeight(float fraction, int orientation) {
        modalHeight[orientation] = fraction;
    }

    @Override
    public void onResume() {
        super.onResume();
        int orientation = getResources().getConfiguration().orientation;
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null && (modalWidth[orientation] > 0 || modalHeight[orientation] > 0)) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            window.setLayout(modalWidth[orientation] > 0 ? (int) (metrics.widthPixels * modalWidth[orientation]) : ViewGroup.LayoutParams.WRAP_CONTENT,
                    modalHeight[orientation] > 0 ? (int) (metrics.heightPixels * modalHeight[orientation]) : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // collage6: the collage editors' hooks

    /** Told before the presentation ends with the result. */
    protected void willDismiss(int result) {
    }

    /** Told when the controller shows (started). */
    protected void onVisible() {
    }

    /** Told when the controller no longer shows (stopped). */
    protected void onHidden() {
    }

    @Override
    public void onStart() {
        super.onStart();
        onVisible();
    }

    @Override
    public void onStop() {
        onHidden();
        super.onStop();
    }

    /** The dialog's back key goes to onBackKeyPressed first; unhandled, the dialog closes as usual. */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackKeyPressed();
            }
        });
        return dialog;
    }

    /** A cancelled dialog ends the presentation with 0, as the Cancel button does. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        willDismiss(0);
        endPresentation(0);
    }

    /** A picker's list with a Cancel button (ends with 0) at its end, scrolling. */
    protected View scrollingWithCancel(android.widget.LinearLayout list) {
        android.widget.Button cancel = new android.widget.Button(getContext());
        cancel.setText(app.res.StringResIds.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(0);
            }
        });
        list.addView(cancel);
        android.widget.ScrollView scroll = new android.widget.ScrollView(getContext());
        scroll.addView(list);
        return scroll;
    }

    /** Phones are the devices narrower than 600 dp. */
    protected boolean isPhone() {
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A tablet, as the app's isTablet resource tells (asked before the controller is shown, too). */
    protected boolean isTablet() {
        return FeatureFlags.getInstance().isLargeScreen();
    }

    /** A television: the app's configuration's UI mode type. */
    protected boolean isTv() {
        return (AppState.getInstance().getApplication().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Shown with showModal and not yet dismissed. */
    public boolean isShownModally() {
        return shownModally;
    }

    protected void runOnUiThread(Runnable task) {
        ViewControllerUtils.runOnUiThread(getActivity(), task);
    }
}
