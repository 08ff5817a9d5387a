/*
 * Set the title, style and maximum before showWithStartAction, because the view reads them only
 * when it is created. setProgressValue may be called from any thread: it stores the value and
 * posts the bar update to the UI thread. Because the view seeds the bar from the stored value,
 * progress set before the view exists still shows.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.IMP.ui.application.AppState;
import com.gallavio.zefiro.R;

/**
 * A modal progress dialog: a title, the message of its display style (a string resource) and a
 * bar from 0 to the maximum progress. The start action runs once the dialog is shown.
 */
public class ProgressViewController extends ViewController {

    private String customTitle;
    private int displayStyle;
    private int maxProgress = 100;
    /**
     * Volatile because the caller of setProgressValue writes it and the UI thread reads it when
     * the view is built.
     */
    private volatile int progressValue;
    private Runnable startAction;
    private ProgressBar progressBar;

    public void setCustomTitle(String title) {
        customTitle = title;
    }

    public void setDisplayStyle(int style) {
        displayStyle = style;
    }

    public void setMaxProgress(int max) {
        maxProgress = max;
    }

    public void setProgressValue(final int value) {
        progressValue = value;
        AppState.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null until the view is created; the view then applies the stored value.
                if (progressBar != null) {
                    progressBar.setProgress(value);
                }
            }
        });
    }

    public void showWithStartAction(Runnable action, PresentationCompletionHandler handler) {
        startAction = action;
        // Not cancelable, so neither the back key nor an outside touch can end it; only a dismiss
        // does.
        setCancelable(false);
        showModal(handler);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stories_progress_dialog, container, false);
        ((TextView) view.findViewById(R.id.stories_progress_title)).setText(customTitle);
        if (displayStyle != 0) {
            ((TextView) view.findViewById(R.id.stories_progress_message)).setText(displayStyle);
        }
        progressBar = view.findViewById(R.id.stories_progress_bar);
        progressBar.setMax(maxProgress);
        progressBar.setProgress(progressValue);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before it runs, so a later onStart, such as after the activity comes back,
        // doesn't run the action again.
        Runnable action = startAction;
        startAction = null;
        if (action != null) {
            action.run();
        }
    }
}
