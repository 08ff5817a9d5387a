package com.gallavio.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * Test support (not a test): a finger's drag over a view, sent through its activity's window as the
 * touch screen sends it (down, a move each frame, up), then the time the list needs to settle.
 */
public final class Finger {

    private Finger() {
    }

    /**
     * Drags up (toward the end of a list) over the part of the view the window shows, from 4/5 of its
     * height to 1/5 of it, at a quarter of its width (clear of a fast scroller at its right edge).
     */
    public static void dragUp(Activity activity, View view) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        float x = shown.left + shown.width() / 4f;
        float from = shown.top + shown.height() * 0.8f;
        float to = shown.top + shown.height() * 0.2f;
        drag(activity, x, from, to);
    }

    /** Drags from (x, from) to (x, to), in the window's coordinates, then waits as dragUp does. */
    public static void drag(Activity activity, float x, float from, float to) {
        long down = SystemClock.uptimeMillis();
        send(activity, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            send(activity, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, from + (to - from) * i / steps, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        send(activity, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void send(Activity activity, MotionEvent event) {
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
