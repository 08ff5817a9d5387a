/*
 * Controls which of three images an item view shows: the non-playing image, a spinning preparing
 * image, or a frame-animated playing image. Each mark method posts its work to the UI thread
 * through the activity. It looks the child views up again by tag and leaves exactly one state
 * visible. Each time, the playing image and the optional preparing background are given the
 * non-playing image's background.
 */
package app.media3;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.zefiro.R;

import ui.ListActions;

/**
 * Switches an item view between its non-playing, preparing and playing images.
 */
public class PlayingAnimationView implements ListActions {

    /**
     * Looked up again on every state change, so they always refer to the view's current children.
     */
    private ImageView nonPlayingImage;
    private ImageView playingImage;
    private FrameLayout preparingLayout;
    private ImageView preparingImage;
    private ImageView preparingBackground;

    // Activity needed to run the animation on the UI thread
    private final Activity activity;
    // Item view holding the child views to animate
    private final View view;

    public PlayingAnimationView(Activity activity,
                                View view) {
        this.activity = activity;
        this.view = view;

    }

    private View findView(String tag) {
        return view.findViewWithTag(tag);
    }

    /**
     * Every tag except the preparing background is required; a missing one fails at its first use.
     * The background is passed on as the same Drawable instance, not a copy.
     */
    private void bindViews() {
        nonPlayingImage = ((ImageView) findView("imageViewForNonPlaying"));
        playingImage = ((ImageView) findView("imageViewForPlaying"));
        playingImage.setBackgroundDrawable(nonPlayingImage.getBackground());
        preparingLayout = ((FrameLayout) findView("frameLayoutForPreparing"));
        preparingImage = ((ImageView) findView("imageViewForPreparing"));
        preparingBackground = ((ImageView) findView("imageViewBackgroundForPreparing"));
        if (null != preparingBackground) {
            preparingBackground.setBackgroundDrawable(nonPlayingImage.getBackground());
        }
    }

    /**
     * Loads R.anim.spinning afresh on each call and attaches it to the preparing image.
     */
    @Override
    public void markAsPreparing() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindViews();
                nonPlayingImage.setVisibility(View.INVISIBLE);
                playingImage.setVisibility(View.INVISIBLE);
                preparingLayout.setVisibility(View.VISIBLE);
                Animation spinning = AnimationUtils.loadAnimation(view.getContext(),
                        R.anim.spinning);
                preparingImage.setAnimation(spinning);
            }
        });
    }

    /**
     * The playing image's drawable must be an AnimationDrawable or null; null skips the start, and
     * any other type fails the cast.
     */
    @Override
    public void markAsPlaying() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindViews();
                preparingLayout.setVisibility(View.INVISIBLE);
                nonPlayingImage.setVisibility(View.INVISIBLE);
                playingImage.setVisibility(View.VISIBLE);
                AnimationDrawable frameAnimation = (AnimationDrawable) playingImage.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
            }
        });
    }

    /**
     * Hides the other two states; the frame animation started by markAsPlaying is not stopped
     * here.
     */
    @Override
    public void markAsNonPlaying() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindViews();
                playingImage.setVisibility(View.INVISIBLE);
                preparingLayout.setVisibility(View.INVISIBLE);
                nonPlayingImage.setVisibility(View.VISIBLE);
            }
        });
    }
}
