/*
 * Image view that keeps a boolean per ThumbnailState and publishes the active ones as extra
 * drawable states for the image to style on. Values start at each state's default and are filled
 * lazily on first access. setStateValue and setVisibility run their work through the activity's
 * runOnUiThread, so callers on other threads have the change applied on the UI thread. Turning
 * ONGOING on starts an endless fade pulse; turning it off clears the animation and restores full
 * opacity.
 */
package app.thumbnail.state;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.gallavio.android.widget.statelayer.ThumbnailState;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class ThumbnailStateView extends AppCompatImageView implements ThumbnailStateListener {

    /**
     * Null until first use; always read through getStatesToValue so the defaults are filled in.
     */
    private Map<ThumbnailState, Boolean> statesToValue = null;

    private final Activity activity;

    public ThumbnailStateView(Activity ctx) {
        super(ctx);
        activity = ctx;
        setScaleType(AppCompatImageView.ScaleType.FIT_START);
    }

    public abstract void setIsDropbox(boolean value);

    public abstract void setIsFacebook(boolean value);

    public abstract void setIsInstagram(boolean value);

    public abstract void setItemOverMaxSize(boolean value);

    public abstract void setOngoing(boolean value);

    public abstract void setOverQuota(boolean value);

    public abstract void setToDownload(boolean value);

    public abstract void setToUpload(boolean value);

    private Map<ThumbnailState, Boolean> getStatesToValue() {
        if (this.statesToValue == null) {
            this.statesToValue = new HashMap<>();
            // Every enum constant is put in the map, so a lookup for any state finds an entry.
            for (ThumbnailState value : ThumbnailState.values()) {
                this.statesToValue.put(value, value.getDefaultValue());
            }
        }
        return statesToValue;
    }

    public boolean isStateActive(ThumbnailState state) {
        // The stored value is unboxed into the boolean result.
        return getStatesToValue().get(state);
    }

    /**
     * setTranslate replaces the scale set before it, so the view ends up drawing with an identity
     * matrix: image at the top-left, unscaled.
     */
    public void resetImageMatrix() {
        setScaleType(ImageView.ScaleType.MATRIX);

        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setScale(1,1);
        matrix.setTranslate(0,0);

        setImageMatrix(matrix);
    }

    /**
     * Sets the value of a state on the UI thread and refreshes the drawable state when it changes.
     */
    public void setStateValue(final ThumbnailState state, final boolean value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing happens when the value is unchanged, so repeated calls neither restart
                // the pulse nor refresh the drawable.
                if (getStatesToValue().get(state) != value) {
                    getStatesToValue().put(state, value);

                    if (state.equals(ThumbnailState.ONGOING)) {
                        clearAnimation();

                        if (value) {
                            // Fades from transparent to opaque over 1000 ms and back, forever, so
                            // one full pulse takes 2 seconds.
                            Animation an = new AlphaAnimation(0.0f, 1.0f);
                            an.setInterpolator(new AccelerateDecelerateInterpolator());
                            an.setDuration(1000);
                            an.setRepeatCount(Animation.INFINITE);
                            an.setRepeatMode(Animation.REVERSE);

                            startAnimation(an);
                        } else {
                            // Restores full opacity now that the animation has been cleared.
                            setAlpha(1f);
                        }
                    }

                    // Causes onCreateDrawableState to run again with the new values.
                    refreshDrawableState();
                }
            }
        });
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Collects the attribute ids of the states currently on.
        Vector<Integer> appendedItems = new Vector<Integer>();

        for (ThumbnailState state : getStatesToValue().keySet()) {
            if (getStatesToValue().get(state)) {
                appendedItems.add(state.getAttributeId());
            }
        }

        int[] drawableState =
                super.onCreateDrawableState(extraSpace + appendedItems.size());
        int[] appendedItemsArray = new int[appendedItems.size()];

        int index = 0;
        for (Integer appendedItem : appendedItems) {
            appendedItemsArray[index] = appendedItem;
            index++;
        }

        mergeDrawableStates(drawableState, appendedItemsArray);
        return drawableState;
    }

    @Override
    public void setVisibility(int newVisibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls the superclass directly, since calling setVisibility here would post the
                // same runnable again instead of applying it.
                ThumbnailStateView.super.setVisibility(newVisibility);
            }
        });
    }
}
