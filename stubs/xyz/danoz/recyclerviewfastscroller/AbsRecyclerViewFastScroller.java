/*
 * Stand-in for the RecyclerViewFastScroller library (xyz.danoz:recyclerviewfastscroller), whose
 * published build is made for the old support RecyclerView. Written from the app's callers, on
 * androidx: a bar and a handle inflated from a layout, the handle following the list's scroll.
 */
package xyz.danoz.recyclerviewfastscroller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.zefiro.R;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

public abstract class AbsRecyclerViewFastScroller extends FrameLayout {

    protected final View mBar;

    protected final View mHandle;

    private SectionIndicator mSectionIndicator;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            ScrollProgressCalculator calculator = getScrollProgressCalculator();
            if (calculator != null) {
                moveHandleToPosition(calculator.calculateScrollProgress(recyclerView));
            }
        }
    };

    public AbsRecyclerViewFastScroller(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(getLayoutResourceId(), this, true);
        mBar = findViewById(R.id.scroll_bar);
        mHandle = findViewById(R.id.scroll_handle);
    }

    protected abstract int getLayoutResourceId();

    /**
     * Adds the scroll listener to the list itself and keeps no reference to the list, unlike the
     * library, whose setRecyclerView only stores the list and leaves adding getOnScrollListener()
     * to the caller.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(mOnScrollListener);
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    /**
     * The indicator is stored here but never read, so nothing is shown while scrolling, unlike the
     * library, which updates and shows it as the handle is dragged.
     */
    public void setSectionIndicator(SectionIndicator sectionIndicator) {
        mSectionIndicator = sectionIndicator;
    }

    /**
     * Progress 0..1 of a touch along the bar, or 0 before the calculator exists.
     */
    protected float getScrollProgress(MotionEvent event) {
        ScrollProgressCalculator calculator = getScrollProgressCalculator();
        if (calculator instanceof TouchableScrollProgressCalculator) {
            return ((TouchableScrollProgressCalculator) calculator).calculateScrollProgress(event);
        }
        return 0;
    }

    public abstract void scrollTo(float scrollProgress, boolean fromTouch);

    public abstract void moveHandleToPosition(float scrollProgress);

    protected abstract ScrollProgressCalculator getScrollProgressCalculator();

    protected abstract void onCreateScrollProgressCalculator();

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getScrollProgressCalculator() == null) {
            onCreateScrollProgressCalculator();
        }
    }
}
