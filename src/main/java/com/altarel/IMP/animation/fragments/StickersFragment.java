/*
 * Lets the user place, move, pinch-scale and rotate sticker overlays on top of a looping frame
 * animation. It shares AnimationViewModel with its activity: onStart loads frames, handles the
 * preview bitmap and the frames-ready signal once each, and opens the sticker picker. Touches on
 * the overlay editor are held in a buffer until one of two things happens. If a 70 ms timer fires
 * first, it picks the overlay under the finger and replays the buffer to the pan helper. If a
 * second finger lands first, it picks the overlay between both fingers and replays the buffer to
 * the scale and rotation helpers. A hint view fades out during a gesture and fades back in when
 * the touch ends.
 */
package com.altarel.IMP.animation.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.res.LayoutIds;
import app.res.ResourceIds;

import com.altarel.IMP.activity.photocollageeditor.AlertPresenter;
import com.altarel.IMP.activity.photocollageeditor.RotationGestureHelper;
import com.altarel.IMP.activity.photocollageeditor.ScaleGestureHelper;
import com.altarel.IMP.activity.photocollageeditor.StickerPickerController;
import com.altarel.IMP.animation.AnimationViewModel;
import com.altarel.IMP.stickeredphotoeditor.StickerOverlay;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlay;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.view.PanGestureHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.Sticker;

import java.util.ArrayList;
import java.util.List;

import features.FeatureFlags;

import logging.Logger;

public class StickersFragment extends Fragment implements View.OnTouchListener {
    /**
     * Fade time in ms, passed to every animated show and hide of the hint.
     */
    private static final long HINT_ANIMATION_DURATION = 250;
    private static final int STATE_IDLE             = 0;
    private static final int STATE_SHOWING_HINT     = 1;
    private static final int STATE_HIDING_HINT      = 2;

    /**
     * Values of gestureMode, where 0 means no gesture has claimed the touch yet.
     */
    private static final int PAN_GESURE             = 1;
    private static final int SCALE_GESURE           = 3;
    /**
     * Delay in ms before a single finger is treated as a pan. A second finger before then makes
     * the touch a scale and rotate instead.
     */
    private static final int LONG_PRESS_TIMEOUT     = 70;

    private AnimationViewModel viewModel;
    private ImageView imageView;
    private View hintView;
    private AnimationDrawable animationDrawable;
    private FixedAspectRatioLayout aspectRatioLayout;
    private StickeredPhotoOverlayEditorView overlayEditorView;
    private View addStickerButton;
    private StickerPickerController stickerController;

    /**
     * Starts as hiding with a zero deadline, which isInInteractionState reads as not in that
     * state, so the first show or hide goes through.
     */
    private int interactionState = STATE_HIDING_HINT;
    private long interactionStateUntil = 0;

    /**
     * The state only guards for 10 ms. For example, a fade-out started at time t makes another
     * fade-out call before t + 10 return early, while a call at t + 10 or later cancels the fade
     * and restarts it.
     */
    private void setInteractionState(int state) {
        interactionState = state;
        interactionStateUntil = SystemClock.elapsedRealtime() + 10;
    }

    private boolean isInInteractionState(int state) {
        return interactionState == state &&
                SystemClock.elapsedRealtime() < interactionStateUntil;
    }

    /**
     * Only a visible, fully opaque hint counts. A hint in mid-fade reads as hidden, so gestures
     * don't fade it out and touch-up fades it back in.
     */
    private boolean isHintVisible() {
        return hintView.getVisibility() == View.VISIBLE &&
                hintView.getAlpha() == 1.0f;
    }

    /**
     * A positive duration fades the hint to full opacity and returns the state to idle when the
     * fade ends. Zero or less shows it at once, with no animation.
     */
    private void showHint(long duration) {
        if (isInInteractionState(STATE_SHOWING_HINT))
            return;
        cancelHintAnimation();
        if (duration > 0) {
            setInteractionState(STATE_SHOWING_HINT);
            hintView.setVisibility(View.VISIBLE);
            hintView.animate()
                    .alpha(1)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            interactionState = STATE_IDLE;
                            interactionStateUntil = 0;
                        }
                    });
        } else {
            hintView.setAlpha(1);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works like showHint, but the hint stays VISIBLE while it fades and only becomes INVISIBLE
     * when the fade ends, or at once for a zero duration.
     */
    private void fadeOutHint(long duration) {
        if (isInInteractionState(STATE_HIDING_HINT))
            return;
        cancelHintAnimation();
        if (duration > 0) {
            setInteractionState(STATE_HIDING_HINT);
            hintView.animate()
                    .alpha(0)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            interactionState = STATE_IDLE;
                            hintView.setVisibility(View.INVISIBLE);
                            interactionStateUntil = 0;
                        }
                    });
        } else {
            hintView.setVisibility(View.INVISIBLE);
            hintView.setAlpha(0);
        }
    }

    /**
     * Stops any running fade and resets the guard, so the next show or hide is not skipped.
     */
    private void cancelHintAnimation() {
        hintView.animate().cancel();
        interactionState = STATE_IDLE;
        interactionStateUntil = 0;
    }

    private void onImageBitmapChanged(Bitmap bitmap) {
        viewModel.getPreviewBitmap().removeObservers(getViewLifecycleOwner());  // one shot, stop observing
        aspectRatioLayout.setAspectRatioWidth(viewModel.getImageSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(viewModel.getImageSize().getHeight());
        imageView.setImageBitmap(bitmap);
    }

    /**
     * The Boolean is never read: the first emission, whatever its value, builds the animation.
     */
    private void onEncodeRequested(Boolean startConversion) {
        viewModel.getFramesReady().removeObservers(getViewLifecycleOwner());  // one shot, stop observing
        rebuildAnimation();
        imageView.post(this::updateOverlayBounds);
    }

    private void updateOverlayBounds() {
        overlayEditorView.setImageBounds(imageView.getLeft(), imageView.getTop(), imageView.getRight(), imageView.getBottom());
    }

    /**
     * Builds one looping frame for each URI, lasting 1000 / frame rate ms in integer division (24
     * fps gives 41 ms). The busy flag is cleared here rather than by the caller.
     */
    private void rebuildAnimation() {
        long startTime = SystemClock.elapsedRealtime();
        if (animationDrawable != null && animationDrawable.isRunning())
            animationDrawable.stop();
        animationDrawable = new AnimationDrawable();
        animationDrawable.setOneShot(false);
        List<Uri> uris = viewModel.getFrameUris();
        int frameDuration = 1000 / viewModel.getFrameRate();
        for (Uri uri : uris) {
            Bitmap bitmap =  viewModel.getFrameCache().getBitmap(uri);
            BitmapDrawable frame = new BitmapDrawable(getResources(), bitmap);
            animationDrawable.addFrame(frame, frameDuration);
        }
        imageView.setImageDrawable(animationDrawable);
        animationDrawable.start();
        viewModel.setBusy(false);
        long encodingTime = SystemClock.elapsedRealtime() - startTime;
        Logger.e("AnimationEditor","Encoding GIF finished in " + encodingTime + "ms");
    }

    /**
     * The argument is the busy flag, so the add button is disabled while frames are prepared.
     */
    private void setEditorEnabled(Boolean locked) {
        boolean enabled = !locked;
        addStickerButton.setEnabled(enabled);
    }

    /**
     * A non-null stickerController means a picker is already showing, so onStart and button taps
     * together open at most one. The completion handler clears the field whatever the result. Only
     * result code 1 adds a sticker: 0.16 wide and high on large screens and 0.25 otherwise,
     * centred at 0.5, 0.5, after which the editor reloads its overlays.
     */
    private void showStickerPicker() {
        if (stickerController != null)
            return;
        stickerController = new StickerPickerController();
        stickerController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int resultCode) {
                if (resultCode == 1) {
                    if (stickerController != null) {
                        Sticker sticker = stickerController.getSelectedSticker();
                        StickeredPhotoOverlay overlay = new StickerOverlay(sticker);
                        if (FeatureFlags.getInstance().isLargeScreen()) {
                            overlay.setWidth(0.16f);
                            overlay.setHeight(0.16f);
                        } else {
                            overlay.setWidth(0.25f);
                            overlay.setHeight(0.25f);
                        }
                        overlay.setCenterX(0.5f);
                        overlay.setCenterY(0.5f);
                        viewModel.getOverlayLayout().addOverlay(overlay);
                        overlayEditorView.reloadOverlays();  // update the list of overlays
                    }
                }
                stickerController = null;
            }
        });
    }

    /** Pick a sticker overlay after a few msecs */
    private void startLongPressTimer(final MotionEvent event) {
        // Starts a fresh buffer and records the down point in raw screen coordinates, which
        // pickOverlayAt receives when the timer fires. A second finger or a touch end that comes
        // first cancels the timer through clearGestureState.
        pendingEvents.clear();
        final int downX = (int)event.getRawX();
        final int downY = (int)event.getRawY();
        longPressHandler = new Handler();
        longPressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pickOverlayAt(downX, downY);
                dispatchPendingEvents(false);
            }
        }, LONG_PRESS_TIMEOUT);
    }

    /**
     * Converts both pointers to screen coordinates by adding the view's screen position. A pointer
     * at (40, 60) in a view placed at (0, 200) becomes (40, 260), matching the raw coordinates
     * that pickOverlayAt uses.
     */
    private void selectOverlayAt(View view, MotionEvent event) {
        final int[] viewScreenPos = {0, 0};
        view.getLocationOnScreen(viewScreenPos);
        int x = (int)event.getX(0) + viewScreenPos[0];
        int y = (int)event.getY(0) + viewScreenPos[1];
        int x1 = (int)event.getX(1) + viewScreenPos[0];
        int y1 = (int)event.getY(1) + viewScreenPos[1];
        selectedOverlay = overlayEditorView.findOverlayBetween(x, y, x1, y1);
        touchOffset = selectedOverlay != null? selectedOverlay.getRotation() : 0;
    }

    private boolean pickOverlayAt(int x, int y) {
        selectedOverlay = overlayEditorView.findOverlayAt(x, y);
        touchOffset = selectedOverlay != null? selectedOverlay.getRotation() : 0;
        return selectedOverlay != null;
    }

    /**
     * The helper that receives events once a gesture is chosen, plus an optional second helper fed
     * the same events. While both are null, events are being buffered.
     */
    private AlertPresenter activeGesture;
    private AlertPresenter secondaryGesture;
    /**
     * Holds 0, PAN_GESURE or SCALE_GESURE. Scaling only begins from 0, so a touch claimed for
     * panning is never scaled.
     */
    private int gestureMode;
    /**
     * Rotation of the selected overlay when it was picked, subtracted from the helper's angle in
     * onRotation.
     */
    private float touchOffset;

    private RotationGestureHelper rotationDetector;
    private PanGestureHelper panDetector;
    private ScaleGestureHelper scaleDetector;

    /**
     * Copies of the current touch's events, made with MotionEvent.obtain while no gesture is
     * chosen.
     */
    private List<MotionEvent> pendingEvents;
    private Handler longPressHandler;
    private StickeredPhotoOverlay selectedOverlay;

    /**
     * Cancels the long-press timer and recycles each buffered copy. Runs after a replay, on each
     * touch-down, at touch end and on detach.
     */
    private void clearGestureState() {
        if (longPressHandler != null) {
            longPressHandler.removeCallbacksAndMessages(null);
            longPressHandler = null;
        }
        if (pendingEvents != null) {
            for (MotionEvent event : pendingEvents)
                event.recycle();
            pendingEvents.clear();
        }
    }

    /**
     * Chooses the helpers, replays the buffered events in arrival order, then clears the buffer.
     * true sends them to scale with rotation as the second listener, and false sends them to pan
     * alone. gestureMode is reset first so onScaleBegin can claim the gesture.
     */
    private void dispatchPendingEvents(boolean ignorePan) {
        gestureMode = 0;
        if (ignorePan) {
            activeGesture = scaleDetector;
            secondaryGesture = rotationDetector;
        } else {
            activeGesture = panDetector;
            secondaryGesture = null;
        }
        for (MotionEvent event : pendingEvents) {
            event.getActionMasked();
            activeGesture.onTouchEvent(event);
            if (secondaryGesture != null)
                secondaryGesture.onTouchEvent(event);
        }
        clearGestureState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach, so onTouch always has a list to add to. 16 is only the starting
        // capacity.
        pendingEvents = new ArrayList<>(16);
    }

    private void initGestureDetectors() {
        panDetector = new PanGestureHelper(requireContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A scroll on a selected overlay claims pan mode, brings the overlay to the front
                // (redrawing if the order changed) and moves it by the scroll distance.
                if (selectedOverlay != null) {
                    gestureMode = PAN_GESURE;
                    if (isHintVisible())
                        fadeOutHint(HINT_ANIMATION_DURATION);
                    if (viewModel.getOverlayLayout().bringToFront(selectedOverlay))
                        overlayEditorView.invalidateOverlays();
                    overlayEditorView.moveOverlay(selectedOverlay, distanceX, distanceY);
                    return true;
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (selectedOverlay != null && viewModel.getOverlayLayout().bringToFront(selectedOverlay))
                    overlayEditorView.invalidateOverlays();
                return true;
            }
        });

        scaleDetector = new ScaleGestureHelper(requireContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Ignored unless this touch claimed scale mode in onScaleBegin.
                if (gestureMode != SCALE_GESURE || selectedOverlay == null)
                    return false;
                // Pushes the factor slightly further from 1 on each callback: 0.9 becomes about
                // 0.89928, 1.1 becomes about 1.10088, and exactly 1 becomes 1.0008.
                float pinchScale = detector.getScaleFactor();
                if (pinchScale < 1)
                    pinchScale /= 1.0008f;
                else
                    pinchScale *= 1.0008f;

                if (isHintVisible())
                    fadeOutHint(HINT_ANIMATION_DURATION);
                overlayEditorView.scaleOverlay(selectedOverlay, pinchScale);
                return true;

            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (gestureMode == 0) {
                    gestureMode = SCALE_GESURE;
                    return true;
                }
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (gestureMode == SCALE_GESURE)
                    gestureMode = 0;
            }
        });
        scaleDetector.setQuickScaleEnabled(false);

        rotationDetector = new RotationGestureHelper(new RotationGestureHelper.RotationListener() {
            @Override
            public void onRotation(RotationGestureHelper detector) {
                if (selectedOverlay != null) {
                    if (isHintVisible())
                        fadeOutHint(HINT_ANIMATION_DURATION);
                    // Measures the angle from touchOffset: a helper angle of 30 with an offset of
                    // 10 passes 20 to rotateOverlay.
                    float rotation = detector.getAngle() - touchOffset;
                    overlayEditorView.rotateOverlay(selectedOverlay, rotation);
                }
            }
        });
    }

    public static StickersFragment newInstance() {
        StickersFragment fragment = new StickersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.fragmentStickers, container, false);
        viewModel =
                new ViewModelProvider(requireActivity()).get(AnimationViewModel.class);
        // The model stays busy until frames are ready, which disables the add button through
        // setEditorEnabled.
        viewModel.setBusy(true);
        imageView = view.findViewById(ResourceIds.animationImage);
        hintView = view.findViewById(ResourceIds.stickerHint);
        aspectRatioLayout = view.findViewById(ResourceIds.aspectRatioLayout);
        aspectRatioLayout.setAspectRatioWidth(viewModel.getImageSize().getWidth());
        aspectRatioLayout.setAspectRatioHeight(viewModel.getImageSize().getHeight());
        overlayEditorView = view.findViewById(ResourceIds.overlayEditor);
        overlayEditorView.setLayout(viewModel.getOverlayLayout());
        overlayEditorView.setOnTouchListener(this);
        addStickerButton = view.findViewById(ResourceIds.addStickerButton);
        addStickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStickerPicker();
            }
        });
        viewModel.getBusy().observe(getViewLifecycleOwner(), this::setEditorEnabled);
        initGestureDetectors();
        return view;
    }

    /**
     * Dismisses an open picker along with the view, ignoring any exception from dismiss. The field
     * is cleared either way, so a later onStart can open a new picker.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (stickerController != null) {
            try {
                stickerController.dismiss(0);
            } catch (Exception e) {
                // ignored
            }
            stickerController = null;
        }
    }

    /**
     * Cancels a pending long-press timer and recycles buffered events once the fragment leaves its
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        clearGestureState();
    }

    /**
     * Always returns true so the editor keeps sending the rest of the touch to this listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int mask = event.getActionMasked();
        switch (mask) {
            case MotionEvent.ACTION_DOWN:
                // A new touch drops the previous gesture choice and buffer, then starts the
                // long-press timer.
                gestureMode = 0;
                activeGesture = null;
                secondaryGesture = null;
                clearGestureState();
                startLongPressTimer(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Second finger down: select the sticker between both touch points
                if (activeGesture == null) {
                    // Runs only if the timer has not chosen pan yet; a later finger during a pan
                    // goes to the pan helper. The buffered events reach scale and rotation before
                    // this event, which the code below sends on.
                    selectOverlayAt(view, event);
                    dispatchPendingEvents(true);
                }
                break;
        }

        // Once a helper is chosen, events go straight to it. Before that, each event is buffered
        // as a copy, because the framework may reuse the original after this call.
        if (activeGesture != null) {
            activeGesture.onTouchEvent(event);
            if (secondaryGesture != null)
                secondaryGesture.onTouchEvent(event);
        } else {
            pendingEvents.add(MotionEvent.obtain(event));
        }
        // At touch end, a touch with no chosen gesture is replayed to the pan helper. Otherwise
        // only the timer and buffer are cleared.
        if (mask == MotionEvent.ACTION_UP || mask == MotionEvent.ACTION_CANCEL) {
            if (activeGesture == null)
                dispatchPendingEvents(false);
            else
                clearGestureState();

            // After moving a sticker, remove it if the editor reports it should be dropped
            if (selectedOverlay != null && gestureMode == PAN_GESURE && mask == MotionEvent.ACTION_UP) {
                // Only an ACTION_UP after a pan on a selected overlay reaches this point; a cancel
                // never does. The removal test uses the image view's current size.
                int width = imageView.getWidth();
                int height = imageView.getHeight();
                if (overlayEditorView.isInRemovalArea(selectedOverlay, width, height)) {
                    viewModel.getOverlayLayout().removeOverlay(selectedOverlay);
                    overlayEditorView.onOverlayRemoved(selectedOverlay);
                }
            }

            // Stops any fade in progress, so a partly faded hint is brought back to full opacity
            // over 250 ms.
            hintView.animate().cancel();
            if (!isHintVisible())
                showHint(HINT_ANIMATION_DURATION);
            // A selection lasts for one touch only.
            selectedOverlay = null;
        }
        return true;
    }

    /**
     * Each start reloads the frames and observes both signals again; each handler removes its own
     * observer after the first value. It also opens the picker unless one is already showing.
     */
    @Override
    public void onStart() {
        super.onStart();
        viewModel.loadFrames();
        viewModel.getPreviewBitmap().observe(getViewLifecycleOwner(), this::onImageBitmapChanged);
        viewModel.getFramesReady().observe(getViewLifecycleOwner(), this::onEncodeRequested);

        showStickerPicker();
    }
}
