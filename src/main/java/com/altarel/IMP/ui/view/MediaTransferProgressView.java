/*
 * Builds its own children in code: a horizontal progress bar on top, and below it a row of
 * one-line texts for status, info and percent, plus a cancel mark. The status text takes the row's
 * leftover width. Each text setter shows its view for a non-null string and hides it for null, so
 * unused parts take no room. The display options and the media entity are only stored here, to be
 * read back by whoever drives the view.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;

/**
 * A tile's transfer progress: the bar, a status line, the time left and the percent, and a cancel
 * mark. Display option 1 (MediaTransferObserver.TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT) asks for
 * the long status wording.
 */
public class MediaTransferProgressView extends LinearLayout {

    /**
     * Progress from 0 to 1 is scaled to 0 to 1000, giving steps of 0.1%.
     */
    private static final int MAX = 1000;

    private final ProgressBar progressBar;
    private final TextView statusText;
    private final TextView infoText;
    private final TextView percentText;
    private final TextView cancelIcon;
    private int transferDisplayOptions;
    private MediaEntity mediaEntity;

    public MediaTransferProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // This constructor with the horizontal style attribute gives a determinate bar rather than
        // a spinner.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(MAX);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout texts = new LinearLayout(context);
        // Weight 1 lets the status text take the width the other texts leave. The other three, at
        // weight 0, wrap their content.
        statusText = addText(texts, 1);
        infoText = addText(texts, 0);
        percentText = addText(texts, 0);
        cancelIcon = addText(texts, 0);
        // The mark stays hidden until setShouldShowCancelIcon(true).
        cancelIcon.setText("\u2715");
        cancelIcon.setVisibility(GONE);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView addText(LinearLayout row, float weight) {
        TextView text = new TextView(row.getContext());
        text.setMaxLines(1);
        // With a weight, the width is 0 so the weight alone divides the spare room. Without one,
        // the text wraps its content.
        row.addView(text, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return text;
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        // A null text both clears and hides the view, and GONE frees its space in the row.
        view.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    public void setTransferProgress(float progress, boolean animated) {
        // Values are truncated, so 0.4567 becomes 456 of 1000.
        progressBar.setProgress((int) (progress * MAX), animated);
    }

    public void setTransferPercentText(String text) {
        show(percentText, text);
    }

    public void setTransferInfoText(String text) {
        show(infoText, text);
    }

    public void setTransferStatusText(String text) {
        show(statusText, text);
    }

    public void setTransferProgressBarColor(int colour) {
        progressBar.setProgressTintList(ColorStateList.valueOf(colour));
    }

    public int getTransferDisplayOptions() {
        return transferDisplayOptions;
    }

    public void setTransferDisplayOptions(int transferDisplayOptions) {
        // Stored only. For example, a value of 1 marks a request for the long status wording.
        this.transferDisplayOptions = transferDisplayOptions;
    }

    public void setShouldShowCancelIcon(boolean needsCancel) {
        cancelIcon.setVisibility(needsCancel ? VISIBLE : GONE);
    }

    /** The entity whose transfers the view shows (null: none, as its dialog ends). */
    public void setMediaEntity(MediaEntity mediaEntity) {
        // Stored only; nothing in this view reads it.
        this.mediaEntity = mediaEntity;
    }
}
