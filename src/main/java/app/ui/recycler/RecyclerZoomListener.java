/*
 * Lets a user pinch a RecyclerView to change its column count. The constructor attaches a scale
 * detector to the view's touch events and applies getSpanCount once after the first layout. A
 * finished pinch adjusts the spanCount field, then fades the list out. At the end of the fade, the
 * count goes to a SpanCountAdapter and to a grid or staggered layout manager before the list fades
 * back in. Configuration changes re-apply it after the next layout, with the field reset to -1.
 * Subclasses choose the count in getSpanCount.
 */
package app.ui.recycler;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.util.LogUtils;

import adapters.SpanCountAdapter;

public abstract class RecyclerZoomListener {

    private final RecyclerView recyclerView;
    final Activity activity;
    /**
     * -1 marks that no count has been chosen; resetSpanCount restores it.
     */
    int spanCount = -1;

    public RecyclerZoomListener(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;

        ScaleGestureDetector detector = new ScaleGestureDetector(activity, new ZoomScaleListener());
        // onTouch returns false, so the RecyclerView still handles the event, including scrolling,
        // after the detector has seen it.
        recyclerView.setOnTouchListener((v, event) -> onTouch(detector, v, event));
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call, so the count is applied once, after the view has been
                // measured.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                applySpanCount(false);
            }
        });
    }

    private void fadeRecyclerView() {
        // Fades to half opacity over 100 ms. The new count is applied only when this ends, so the
        // relayout happens while the list is dimmed.
        Animation a = new AlphaAnimation(1.00f, 0.5f);
        a.setInterpolator(new DecelerateInterpolator());
        a.setDuration(100);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                applySpanCount(false);
                Animation inAnimation = new AlphaAnimation(0.50f, 1.00f);
                inAnimation.setInterpolator(new AccelerateInterpolator());
                inAnimation.setDuration(100);
                recyclerView.startAnimation(inAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        recyclerView.startAnimation(a);
    }

    public static RecyclerZoomListener create(Activity activity, RecyclerView recyclerView) {
        // Defaults to one column in portrait and two in landscape.
        return createWithSpans(activity, recyclerView, 1, 2);
    }

    public static RecyclerZoomListener createWithSpans(Activity activity, RecyclerView recyclerView, int portraitSpan, int landscapeSpan) {
        return new OrientationSpanListener(activity, recyclerView, portraitSpan, landscapeSpan);
    }

    private static boolean onTouch(ScaleGestureDetector scaleGestureDetector, View v, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        return false;
    }

    protected int decreaseSpanCount() {
        // Never goes below one column.
        if (spanCount > 1) {
            spanCount--;
        }
        return spanCount;
    }

    int getAvailableWidthDp() {
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts the measured pixel width to dp; for example, 1080 px at density 3 gives 360 dp.
        // This is 0 before the first measure.
        return (int) (recyclerView.getMeasuredWidth() / density);
    }

    protected int increaseSpanCount() {
        int itemWidth = getAvailableWidthDp() / (spanCount + 1);
        // Adds a column only if each column would stay wider than 80 dp. For example, at 360 dp
        // with 3 columns, 360/4 = 90 > 80 gives 4; at 4 columns, 360/5 = 72 leaves it at 4.
        if (itemWidth > getMinColumnWidth()) {
            spanCount++;
        }
        return spanCount;
    }

    protected void resetSpanCount() {
        spanCount = -1;
    }

    public void onConfigurationChanged(Configuration configuration) {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Runs after the layout that follows the change, so the new width and orientation
                // are in place. true clears the pinch-chosen count.
                applySpanCount(true);
            }
        });
    }

    protected void applySpanCount(boolean resetCount) {
        if (resetCount) {
            resetSpanCount();
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof SpanCountAdapter) {
            ((SpanCountAdapter) adapter).setSpanCount(getSpanCount());
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(getSpanCount());
            // Rebinds all items so they are laid out under the new span count.
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(getSpanCount());
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private int getMinColumnWidth() {
        return 80;
    }

    protected abstract int getSpanCount();

    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            try {
                // A zero factor is ignored. Above 1 (fingers spread apart) removes a column, and
                // below 1 adds one. Exactly 1 changes nothing but still runs the fade.
                if (detector.getScaleFactor() == 0) {
                    return;
                }
                if (detector.getScaleFactor() > 1) {
                    decreaseSpanCount();
                } else if (detector.getScaleFactor() < 1) {
                    increaseSpanCount();
                }
                fadeRecyclerView();
            } catch (Exception e) {
                // Exceptions during scaling are logged and do not propagate out of the gesture
                // callback.
                LogUtils.error("RecyclerViewLayoutChangeListener", ZoomScaleListener::getErrorMessage, e);
            }
        }

        private static String getErrorMessage() {
            return "Error Scaling recycler layout";
        }
    }
}
