package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.altarel.IMP.ui.application.AppState;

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

    private PresentationCompletionHandler completionHandler;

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

    /** Shows the controller over the app's current activity. */
    public void showModal(PresentationCompletionHandler handler) {
        Activity activity = AppState.getInstance().getActivity();
        showModal(((FragmentActivity) activity).getSupportFragmentManager(), handler);
    }

    public void showModal(FragmentManager fragmentManager, PresentationCompletionHandler handler) {
        completionHandler = handler;
        show(fragmentManager, getClass().getSimpleName());
    }

    /** Brings up the soft keyboard for view (flags as InputMethodManager.showSoftInput takes). */
    protected void showVirtualKeyboard(View view, int flags) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, flags);
    }

    /** Ends the presentation with the given code. */
    public void dismiss(int result) {
        super.dismiss();
        PresentationCompletionHandler handler = completionHandler;
        completionHandler = null;
        if (handler != null) {
            handler.viewControllerDidFinishPresentation(this, result);
        }
    }
}
