package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a media time given in microseconds as m:ss, or h:mm:ss when the maximum time reaches an
 * hour (the trimmer's length of the selected range).
 */
public class MediaTimeView extends TextView {

    private long maxTime;
    private long currentTime;

    public MediaTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxTime(long maxTimeUs) {
        maxTime = maxTimeUs;
        updateText();
    }

    public void setCurrentTime(long timeUs) {
        currentTime = timeUs;
        updateText();
    }

    private void updateText() {
        long seconds = currentTime / 1000000L;
        if (maxTime >= 3600000000L) {
            setText(String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        } else {
            setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        }
    }
}
