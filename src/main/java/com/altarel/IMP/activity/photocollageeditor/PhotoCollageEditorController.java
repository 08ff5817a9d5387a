/*
 * Runs a collage editing screen over a private copy of a PhotoCollage, serving cell data to
 * PhotoCollageView as its data source and delegate. Touches on the overlay editor are first
 * buffered. A delayed or two-finger hit test picks a sticker overlay or a cell, and the buffered
 * events are then replayed into a one-finger or a two-finger set of gesture helpers that move,
 * scale and rotate the overlay or pan, zoom and fling the cell. Toolbar buttons open modal pickers
 * whose accepted results are written back into the collage and mark it modified. Saving renders a
 * snapshot, sometimes behind an unlock prompt, and willDismiss may write the collage to the media
 * library while onHidden reports the collected edit statistics.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import actions.ActionService;
import common.EventBus;
import logging.Logger;
import app.media4.CustomActionHolder;
import background.BackgroundMonitor;
import features.FeatureFlags;
import res.DimenIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;
import app.res.StyleIds;
import settings.AppSettings;
import settings.Preferences;
import cleanup.ActivityCleaner;
import app.tracking.EditTracker;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceState;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageResult;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.ChoiceDialogController;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ToastHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewControllerUtils;
import com.altarel.realtimes.EditorAction;
import com.altarel.realtimes.EditorCustomAction;
import com.altarel.realtimes.EditorType;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.Sticker;
import com.altarel.util.UnlockState;
import com.altarel.util.UrlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One object serves as click, touch, gesture, scale, rotation, menu and layout listener, so every
 * callback shares the fields below, above all selectedOverlay, hitCellIndex and gestureState,
 * which the touch pipeline sets and clears.
 */
public final class PhotoCollageEditorController extends ViewController implements View.OnClickListener,
        MenuController.MenuCompletionListener, View.OnTouchListener, GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureHelper.Listener, PhotoCollageView.DataSource,
        PhotoCollageView.Delegate, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Sticker group names, appended in step with stickerIds each time a sticker is accepted, so
     * both lists keep one entry per added sticker in the same order; onHidden hands both to the
     * event log.
     */
    private ArrayList<String> groupNames = new ArrayList<>();
    private ArrayList<Integer> stickerIds = new ArrayList<>();
    /**
     * Editor-owned copy built in setCollage; onCreateContentView and all the data source callbacks
     * read it, so setCollage has to run before the view is created.
     */
    private PhotoCollage collage;
    /**
     * Set by setCollage and by every markModified(true), cleared only when renderAndSave takes its
     * snapshot; together with a null collageRenderer it enables the save item in the options menu.
     */
    private boolean dirty;
    /**
     * Holds the last argument given to markModified; for an already saved collage (subtype 64) it
     * decides whether willDismiss writes to the library again.
     */
    private boolean shouldSave;
    private PhotoCollageOverlayEditorView overlayEditorView;
    /**
     * Overlay hit by the current gesture, or null when the gesture hit a cell or nothing; onTouch
     * clears it on ACTION_UP and ACTION_CANCEL.
     */
    private PhotoCollageOverlay selectedOverlay;
    /**
     * Rotation the selected overlay had when it was hit, so onPanUpdate can apply the detector
     * angle relative to it instead of stacking angles from earlier gestures.
     */
    private float overlayAngle;
    /**
     * Helper receiving live touch events for the current gesture; while it is null, onTouch
     * buffers copies of the events in pendingTouchEvents instead.
     */
    private AlertPresenter primaryTouchHandler;
    /**
     * Second receiver, used only for two-finger gestures, where it gets each event right after
     * primaryTouchHandler.
     */
    private AlertPresenter secondaryTouchHandler;
    private PhotoCollageView collageView;
    private View topPanel;
    private ImageButton menuButton;
    private View hintView;
    private BasePlayer gestureDetector;
    private ScaleGestureHelper scaleDetector;
    private RotationGestureHelper dragDetector;
    /**
     * Gesture phase: 0 idle, 1 after onScroll moved an overlay or a cell, 2 after onSingleTapUp on
     * an overlay, 3 while a scale gesture runs; dispatchPendingTouches and ACTION_DOWN reset it to
     * 0.
     */
    private int gestureState;
    /**
     * Handler carrying the delayed hit test posted by schedulePressCheck; clearPendingTouches
     * removes its callbacks and drops it.
     */
    private Handler pressHandler;
    /**
     * Non-null while a render is in progress; both render completion callbacks reset it on the UI
     * thread, which re-enables the options menu save item.
     */
    private CollageRenderer collageRenderer;
    /**
     * True if some collage item is not local-only.
     */
    private boolean hasNonLocalItems = false;
    /**
     * Which hint fade is running, so a repeated showHint or hideHint in the same direction returns
     * without restarting the animation.
     */
    private int hintAnimState;
    private static final int HINT_ANIM_NONE = 0;
    private static final int HINT_ANIM_FADE_IN = 1;
    private static final int HINT_ANIM_FADE_OUT = 2;
    /**
     * Count of stickers accepted during this session; onHidden reports it and then sets it back to
     * 0.
     */
    private int stickersAddedCount = 0;
    /**
     * Sum of picker.getSelectedCount() over every accepted photo picker session, reported by
     * onHidden as the selected total.
     */
    private int accumulatedWidth;
    /**
     * Sum of picker.getDeselectedCount() over every accepted photo picker session, reported by
     * onHidden as the deselected total.
     */
    private int accumulatedHeight;

    private final EditTracker editTracker = new EditTracker();
    /**
     * Copies made with MotionEvent.obtain, which must each be recycled; clearPendingTouches does
     * this after replay or discard.
     */
    private List<MotionEvent> pendingTouchEvents = new ArrayList<MotionEvent>(16);

    /**
     * Session event record: begin() runs at view creation, the editing paths fill it in, and
     * onHidden records it.
     */
    private CollageEventLog collageEventLog = new CollageEventLog();

    private static final String TAG = "RP-Collage";
    /**
     * Read with a default of true, so the pan and zoom tip shows until showPanZoomTipOnce stores
     * false.
     */
    private static final String FIRST_USE_PAN_ZOOM_TIP_NEEDS_SHOW_PREF_KEY = "collage.editor.first.panzoom.tip.done";
    // Render size of the collage, also used to scale border metrics for tracking
    private static final int MAX_COLLAGE_SIZE = 1600;

    private ProgressDialog progressDialog;

    /**
     * Set once any cell swap happens; reported by onHidden.
     */
    private boolean cellsChanged = false;

    /**
     * Incremented each time renderAndSave starts a render; onHidden reports hadEdits as editCount
     * > 0.
     */
    private int editCount;

    /* Store information about the current gesture that hit a cell or overlay, if any. */
    private int hitCellIndex = -1;

    /**
     * Indicates whether to persist a collage when the editor is dismissed.
     */
    private boolean shouldPersist = false;

    /**
     * Fades the hint out. It returns early if a fade-out is already running, otherwise cancels any
     * fade-in first; a duration of 0 or less hides the hint at once with alpha 0, and a positive
     * duration fades it and sets INVISIBLE when the animation ends.
     */
    private void hideHint(long duration) {
        if (hintAnimState == HINT_ANIM_FADE_OUT) {
            return;
        } else {
            hintView.animate().cancel();
            hintAnimState = HINT_ANIM_NONE;
        }

        if (duration > 0) {
            hintAnimState = HINT_ANIM_FADE_OUT;

            hintView.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hintAnimState = HINT_ANIM_NONE;
                            hintView.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            hintView.setVisibility(View.INVISIBLE);
            hintView.setAlpha(0f);
        }
    }

    /**
     * Records where the finger went down in raw screen coordinates and, 90 ms later, hit-tests
     * there and replays the buffered events into the one-finger detector. If a second finger lands
     * first, dispatchPendingTouches(true) calls clearPendingTouches, which removes this runnable
     * before it fires.
     */
    private void schedulePressCheck(final MotionEvent event) {
        pendingTouchEvents.clear();
        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();

        pressHandler = new Handler();
        pressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hitTestOverlay(rawX, rawY);
                dispatchPendingTouches(false);
            }
        }, 90);
    }

    /**
     * Two-finger hit test. Pointer coordinates are relative to the view, so the view's screen
     * position is added to put them in the same screen space as the raw coordinates used by
     * hitTestOverlay. Example: the view at screen (0,50) with pointers at (100,200) and (300,400)
     * gives (100,250) and (300,450).
     */
    private void hitTestPointers(View v, MotionEvent event) {
        int[] location = { 0, 0 };
        v.getLocationOnScreen(location);

        final int ptr0x = (int) event.getX(0) + location[0];
        final int ptr0y = (int) event.getY(0) + location[1];
        final int ptr1x = (int) event.getX(1) + location[0];
        final int ptr1y = (int) event.getY(1) + location[1];
        selectedOverlay = overlayEditorView.findOverlayByPointers(ptr0x, ptr0y, ptr1x, ptr1y);
        overlayAngle = selectedOverlay != null ? selectedOverlay.getRotation() : 0f;

        // With no overlay under the fingers, the cell is looked up at the midpoint; in the example
        // above that is (200,350).
        if (selectedOverlay == null) {
            hitCellIndex = collageView.cellIndexAt((ptr0x + ptr1x) / 2, (ptr0y + ptr1y) / 2);
        }
    }

    /**
     * Builds a popup with one item, id 1. It can be chosen only when there are unsaved edits and
     * no render is running, and menuControllerDidComplete turns that choice into saveAndExit.
     */
    private void showOptionsMenu() {
        Menu menu = Menu.createPopupMenu();
        menu.addResourceItem(StringResIds.optionsMenuTitle, 1).setEnabled(dirty && collageRenderer == null);

        MenuController menuController = new MenuController(menu);
        menuController.show(menuButton, this);
    }

    private void showPanZoomTipOnce() {
        // The flag is stored as false before the toast is shown, so the tip appears only while the
        // stored preference still reads true.
        if (Preferences.getBoolean(FIRST_USE_PAN_ZOOM_TIP_NEEDS_SHOW_PREF_KEY, true)) {
            Preferences.putBoolean(FIRST_USE_PAN_ZOOM_TIP_NEEDS_SHOW_PREF_KEY, false);

            ToastHelper.showToast(getActivity(), StringResIds.panZoomTipText);
        }
    }

    private void resetTransform() {
        editTracker.recordTransformReset();
        collageView.resetTransform();
    }

    /**
     * Opens the sticker picker modally. On result 1 it adds the chosen sticker as a new overlay
     * and updates the counters and trackers. The event log marks the sticker session as ended
     * whether or not a sticker was chosen.
     */
    private void showStickerPicker() {
        editTracker.recordStickerPickerOpened();
        final StickerPickerController picker = new StickerPickerController();
        picker.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                // A modal can change the system UI flags, so the low-profile flag is reapplied
                // after each one closes.
                restoreSystemUi();

                if (result == 1) {
                    markModified(true);
                    Sticker sticker = picker.getSelectedSticker();
                    PhotoCollageOverlay overlay = new StickerOverlay(picker.getSelectedSticker());

                    FileDeleteHandler overlays = collage.getOverlays();
                    // New stickers start at 16% of full scale when the feature flag is on and at
                    // 25% otherwise.
                    if (FeatureFlags.getInstance().isEnabled()) {
                        overlay.setScaleX(0.16f);
                        overlay.setScaleY(0.16f);
                    } else {
                        overlay.setScaleX(0.25f);
                        overlay.setScaleY(0.25f);
                    }
                    // Centre coordinates of 0.5 and 0.5 place the sticker in the middle of the
                    // collage.
                    overlay.setCenterX(0.5f);
                    overlay.setCenterY(0.5f);
                    overlays.addOverlay(overlay);
                    overlayEditorView.refresh();
                    collageEventLog.setStickerAdded(true);
                    stickersAddedCount++;
                    stickerIds.add(sticker.getId());
                    groupNames.add(sticker.getGroupName());
                    editTracker.recordStickerAdded(sticker);
                }
                collageEventLog.setStickerSessionEnded(true);
            }
        });
    }

    /**
     * Wraps the render in a runnable that shows progress, copies the collage, clears dirty, counts
     * the edit and starts a CollageRenderer at MAX_COLLAGE_SIZE, handing the finished result to
     * callback. When any item is not local-only, the runnable waits behind runWhenUnlocked, with a
     * message chosen by the display context.
     */
    private void renderAndSave(final CollageRenderer.RenderCallback callback) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                showProgress(StringResIds.savingMessage);

                // Take a snapshot of the collage.
                final PhotoCollage snapshot = new PhotoCollage(collage);

                dirty = false;
                editCount++;

                collageRenderer = new CollageRenderer(getActivity(), snapshot, MAX_COLLAGE_SIZE);
                collageRenderer.render(false, new CollageRenderer.ProgressCallback() {
                    @Override
                    public void onProgress(final CollageRenderer renderer, final float progress) {
                        // Progress callbacks are posted to the UI thread before the dialog is
                        // touched, and an update is dropped once the dialog is gone or hidden.
                        ViewControllerUtils.runOnUiThread(getActivity(), new Runnable() {

                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    // Rounds up, so 0.333 becomes 34 and only a progress of
                                    // exactly 0 shows 0.
                                    int percent = (int) Math.ceil(progress * 100);

                                    progressDialog.setProgress(percent);
                                }
                            }
                        });
                    }
                }, callback);
            }
        };

        if (hasNonLocalItems) {
            int messageId;
            DeviceState deviceState = DeviceState.getInstance();
            if (deviceState.getCollageDisplayContext() == PhotoCollageViewer.CollageDisplayContext.COLLAGE) {
                messageId = StringResIds.unlockCollageText;
            } else {
                messageId = StringResIds.unlockPhotoText;
            }

            runWhenUnlocked(action, messageId, StringResIds.unlockMessage);
        } else {
            action.run();
        }
    }

    /**
     * Runs action at once when UnlockState reports unlocked; otherwise it shows a dialog and runs
     * action only if it closes with result 1, so any other result drops the action.
     */
    private void runWhenUnlocked(final Runnable action, int titleId, int descriptionId) {
        if (!UnlockState.getInstance().isUnlocked()) {
            ChoiceDialogController.showItemsDialogWithTitleRes(StringResIds.unlockDialogTitle, titleId, descriptionId,
                    StringResIds.continueButton, null, new PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                            if (result == 1) {
                                action.run();
                            }
                        }
                    });
        } else {
            action.run();
        }
    }

    /**
     * Forwards uri to the registered editor custom action, only in offline-only mode and only when
     * CustomActionHolder holds an action.
     */
    private void sendCustomAction(String uri) {
        EditorCustomAction customAction = CustomActionHolder.getEditorAction();
        if (AppSettings.getInstance().isOfflineOnly() && customAction != null) {
            customAction.execute(EditorType.COLLAGES_EDITOR, EditorAction.CUSTOM_ACTION, uri);
        }
    }

    /**
     * Chooses the handlers for the rest of the gesture: the scale helper plus the rotation helper
     * for two fingers, or the gesture detector alone for one. It then replays every buffered event
     * into them in arrival order, so the detectors see the whole gesture from its ACTION_DOWN. The
     * handlers stay set afterwards, and onTouch forwards later events to them directly.
     */
    private void dispatchPendingTouches(boolean isMultiTouch) {
        gestureState = 0;

        if (isMultiTouch) {
            primaryTouchHandler = scaleDetector;
            secondaryTouchHandler = dragDetector;
        } else {
            primaryTouchHandler = gestureDetector;
            secondaryTouchHandler = null;
        }

        for (MotionEvent pendingTouchEvent : pendingTouchEvents) {
            primaryTouchHandler.onTouchEvent(pendingTouchEvent);

            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(pendingTouchEvent);
            }
        }

        clearPendingTouches();
    }

    /**
     * Overlays take priority over cells. hitCellIndex is reset first and looked up only when no
     * overlay is at the point, so at most one of the two targets is set. The result is true when
     * either was hit.
     */
    private boolean hitTestOverlay(int x, int y) {
        hitCellIndex = -1;

        selectedOverlay = overlayEditorView.findOverlayAt(x, y);
        overlayAngle = selectedOverlay != null ? selectedOverlay.getRotation() : 0f;
        if (selectedOverlay == null) {
            hitCellIndex = collageView.cellIndexAt(x, y);
        }

        return selectedOverlay != null || hitCellIndex != -1;
    }

    /**
     * Persists the collage. An ad hoc collage (16) gets an insertion date first, then every
     * collage is switched to the saved subtype 64 and given an artwork URL stamped with the
     * current time, before MediaLibrary saves it with the given insertion flags. Any exception is
     * logged and swallowed, so callers cannot tell whether the save worked.
     */
    private void saveToLibrary(int insertionFlags) {
        try {
            if (collage.getGroupSubtype() == 16) {
                collage.setLibraryInsertionDate(new Date());
            }

            collage.setGroupSubtype(64);
            collage.setArtworkURL(ImageManager.createArtworkURL(collage, System.currentTimeMillis()));

            collage.prepareForSave();

            List collageList = new ArrayList<>();
            collageList.add(collage);
            MediaLibrary.getInstance().save(collageList, null, 16, insertionFlags, 4, null);

            // Request the collage artwork image
            int size = computeCollageSize();
            ImageManager.getInstance().requestImage(
                    collage.getArtworkURL(), size, size, 2, null, new ImageRequestListener() {
                @Override
                public void imageRequestDidComplete(ImageRequest request, ImageResult result, Throwable error) {
                    // no-op
                }
            });

            Thread.sleep(100);
        } catch (Exception e) {
            Logger.e("RP-Application", "saved failed: " + e);
        }
    }

    /**
     * Mirror of hideHint: returns if a fade-in is running, otherwise cancels any fade-out.
     * Visibility is set to VISIBLE before fading, because a view at alpha 0 that is still
     * INVISIBLE would not show the fade.
     */
    private void showHint(long duration) {
        if (hintAnimState == HINT_ANIM_FADE_IN) {
            return;
        } else {
            hintView.animate().cancel();
            hintAnimState = HINT_ANIM_NONE;
        }

        if (duration > 0) {
            hintAnimState = HINT_ANIM_FADE_IN;

            hintView.setVisibility(View.VISIBLE);
            hintView.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hintAnimState = HINT_ANIM_NONE;
                        }
                    });
        } else {
            hintView.setAlpha(1f);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * markModified(false) only clears shouldSave; dirty and the collage's change marker are set on
     * true and are never cleared here.
     */
    private void markModified(boolean modified) {
        shouldSave = modified;

        if (shouldSave) {
            collage.markChanged();
            dirty = true;
        }
    }

    /**
     * Cancels the pending delayed hit test and recycles every buffered copy. It runs on each
     * ACTION_DOWN, after a replay, at gesture end and in onDestroyView.
     */
    private void clearPendingTouches() {
        if (pressHandler != null) {
            pressHandler.removeCallbacksAndMessages(null);
            pressHandler = null;
        }

        for (MotionEvent pendingTouchEvent : pendingTouchEvents) {
            pendingTouchEvent.recycle();
        }

        pendingTouchEvents.clear();
    }

    /**
     * Opens the border editor on the collage. On result 1 the new border and spacing are compared
     * field by field with the current ones before they are overwritten, so the tracker flags only
     * what actually changed; then the layout is updated and the view refreshed.
     */
    private void showBorderEditor() {
        editTracker.recordBorderEditorOpened();
        final ReleaseAction editor = new ReleaseAction();
        editor.setCollage(collage);
        editor.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                restoreSystemUi();

                if (result == 1) {
                    markModified(true);
                    PhotoCollageBorder border = new PhotoCollageBorder(editor.getBorderData());

                    PhotoCollageBorder collageBorder = collage.getLayout().getBorder();
                    if (border.getWidth() != collageBorder.getWidth()) {
                        editTracker.markBorderWidthChanged(true);
                    }
                    if (border.getCornerRadius() != collageBorder.getCornerRadius()) {
                        editTracker.markBorderCornerChanged(true);
                    }
                    if (border.getColor() != collageBorder.getColor()) {
                        editTracker.markBorderColorChanged(true);
                    }
                    float over = editor.getSpacing();
                    if (over != collage.getLayout().getSpacing()) {
                        editTracker.markSpacingChanged(true);
                    }

                    collage.getLayout().setBorder(border);
                    collage.getLayout().setSpacing(editor.getSpacing());

                    collageView.refreshBorder();
                    collageView.refreshSpacing();

                    boolean isBorderColored = border.getType() == PhotoCollageBorder.Type.COLOR;
                    collageEventLog.setBorderColored(isBorderColored);
                    // The colour is logged only for COLOR borders; other border types log an empty
                    // string.
                    collageEventLog.setBorderColor(isBorderColored ? border.getColor().getHexValue() : "");
                    // Border width and spacing are fractions of the collage size, scaled to pixels
                    // at the render size: a width of 0.01 logs round(0.01 × 1600) = 16.
                    collageEventLog.setBorderWidth(
                            Math.round(border.getWidth() * PhotoCollageEditorController.MAX_COLLAGE_SIZE));
                    collageEventLog.setSpacing(Math.round(editor.getSpacing() * PhotoCollageEditorController.MAX_COLLAGE_SIZE));
                }
            }
        });
    }

    /**
     * The return value is used for the publish button, which shows only in offline-only mode.
     */
    private int getSaveButtonVisibility() {
        boolean show = AppSettings.getInstance().isOfflineOnly();
        return show ? View.VISIBLE : View.GONE;
    }

    private void restoreSystemUi() {
        View v = getView();
        // ORs in the low-profile flag, so any other system UI flags already set stay in place.
        v.setSystemUiVisibility(v.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Cleared even when it was already null, so the next showProgress builds a new dialog.
        progressDialog = null;
    }

    private void resetSelection() {
        collageView.clearSelection();
    }

    /**
     * Largest square that fits the screen. Phones use no inset; other devices subtract the
     * orientation's inset on both sides. Example: a 1200×1900 view with a 40 px inset gives 1200 −
     * 80 = 1120.
     */
    private int computeCollageSize() {
        int inset = isPhone() ? 0 : getResources().getDimensionPixelSize(
                isLandscape() ? DimenIds.landscapeInset : DimenIds.portraitInset);
        return Math.min(getView().getWidth(), getView().getHeight()) - 2 * inset;
    }

    private boolean isHintVisible() {
        // Counts as visible only when fully opaque, so a hint that is mid-fade is treated as
        // hidden.
        return hintView.getVisibility() == View.VISIBLE && hintView.getAlpha() == 1f;
    }

    /**
     * Renders and saves, then on the UI thread closes the progress dialog, records the item on
     * success, clears collageRenderer and shows a saved toast in trial mode. onSaveFinished is
     * called whether or not rendering failed.
     */
    private void saveAndExit() {
        renderAndSave(new CollageRenderer.RenderCallback() {
            @Override
            public void onRenderFinished(CollageRenderer renderer, PhotoCollage collage, final MediaItem item,
                                         final Throwable error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();

                        if (error == null) {
                            DeviceState.getInstance().recordItem(item);
                        }

                        collageRenderer = null;

                        editTracker.recordSaved();
                        AppConfig config = AppSettings.getInstance();
                        if (config.isTrialMode()) {
                            int stringId;
                            DeviceState deviceState = DeviceState.getInstance();
                            if (deviceState.getCollageDisplayContext() == PhotoCollageViewer.CollageDisplayContext.COLLAGE) {
                                stringId = StringResIds.savedCollageText;
                            } else {
                                stringId = StringResIds.savedPhotoText;
                            }

                            ToastHelper.showToast(getActivity(), stringId);
                        }

                        onSaveFinished(error);
                    }
                });
            }
        });
    }

    /**
     * Refreshes the cells and gives the overlay editor the collage's current overlay list.
     */
    private void reloadData() {
        collageView.refresh();
        overlayEditorView.setLayout(collage.getOverlays());
    }

    /**
     * Opens the photo and layout picker on the current collage. On result 1 it adds the picker's
     * pending items, takes its layout, and reloads both views, after updating the tracker, the
     * event log and the running selected and deselected counts.
     */
    private void showPhotoPicker() {
        editTracker.recordPhotoPickerOpened();
        final PhotoCollageLayoutController picker = new PhotoCollageLayoutController();
        picker.loadCollage(collage);
        picker.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                restoreSystemUi();

                if (result == 1) {
                    if (picker.isNavigating()) {
                        editTracker.markPagesChanged(true);
                    }
                    collageEventLog.setNavigated(picker.isNavigating());

                    accumulatedWidth += picker.getSelectedCount();
                    accumulatedHeight += picker.getDeselectedCount();

                    markModified(true);
                    collage.addMediaItems(picker.getPendingItems());
                    collage.setLayout(picker.getCurrentLayout());
                    reloadData();
                }
            }
        });
    }

    /**
     * Prefers the asset URL when one is present, then falls back to the content Uri; it returns
     * null when the item has neither.
     */
    private String getItemUri(MediaItem item) {
        String uri = null;
        if (UrlUtils.isPresent(item.getAssetUrl())) {
            uri = item.getAssetUrl().asString();
        } else {
            Uri contentUri = item.getAssetUri();
            if (contentUri != null) {
                uri = contentUri.toString();
            }
        }
        return uri;
    }

    private void notifyAnalytics() {
        new ActivityCleaner().report(getActivity(), editTracker);
    }

    /**
     * Reuses one spinner dialog and only updates its message. The dialog cannot be cancelled by
     * touch or back, so only dismissProgressDialog closes it.
     */
    private void showProgress(int messageId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    private void startCellLongPress(int index, MotionEvent event) {
        collageView.beginCellDrag(index, event);
    }

    /**
     * Opens the collage's media editor with editing and saving enabled. On result 1 it shows an
     * unavailable dialog if the editor reports an error; otherwise it passes the selected item to
     * ActionService. When any item is not local-only, this waits behind runWhenUnlocked, like
     * renderAndSave.
     */
    private void showMediaEditor() {
        Runnable mediaEditor = new Runnable() {
            @Override
            public void run() {
                final PlaybackListener editor = new PlaybackListener();
                editor.setCollage(collage);
                editor.setEditable(true);
                editor.setSaveEnabled(true);
                editor.showModal(new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        restoreSystemUi();

                        if (result == 1) {
                            if (editor.getError() != null) {
                                int titleId = StringResIds.unavailableTitle;
                                ChoiceDialogController.showDialogByRes(titleId, titleId,
                                        StringResIds.unavailableMessage, null);
                            } else {
                                editTracker.recordMediaEditorOpened();
                                MediaItem selectedItem = editor.getSelectedItem();
                                MediaActionViewController mediaViewController = new MediaActionViewController();
                                ActionService actionService = ActionService.getInstance();
                                actionService.perform(selectedItem, mediaViewController);
                            }
                        }
                    }
                });
            }
        };

        if (hasNonLocalItems) {
            int messageId;

            DeviceState deviceState = DeviceState.getInstance();
            if (deviceState.getCollageDisplayContext() == PhotoCollageViewer.CollageDisplayContext.COLLAGE) {
                messageId = StringResIds.mediaEditCollageText;
            } else {
                messageId = StringResIds.unlockPhotoText;
            }

            runWhenUnlocked(mediaEditor, messageId, StringResIds.mediaEditMessage);
        } else {
            mediaEditor.run();
        }
    }

    @Override
    public int getCellCount(PhotoCollageView view) {
        return collage.getLayout().getCellCount();
    }

    /**
     * Called by the collage view when a cell is panned; the offsets are written straight into the
     * layout's cell.
     */
    @Override
    public void setCellOffset(PhotoCollageView view, int cellIndex, float cellX, float cellY) {
        CollageCell cell = collage.getLayout().getCell(cellIndex);
        cell.offsetX = cellX;
        cell.offsetY = cellY;

        markModified(true);
    }

    /**
     * Keeps a copy, so edits never touch the caller's collage. Suggested (2) and ad hoc (16)
     * collages start as modified, so willDismiss saves them; saved (64) ones start unmodified; any
     * other subtype throws IllegalArgumentException. dirty is set true afterwards in every case,
     * so the menu save item starts enabled.
     */
    public void setCollage(PhotoCollage collage) {
        this.collage = new PhotoCollage(collage);

        // Group subtypes: 2 suggested, 16 ad hoc, 64 saved
        switch (this.collage.getGroupSubtype()) {
            case 2:
            case 16:
                markModified(true);
                break;
            case 64:
                markModified(false);
                break;
            default:
                throw new IllegalArgumentException();
        }

        List<MediaItem> items = this.collage.getItems();
        // Stops at the first item that is not local-only; one such item is enough to require the
        // unlock prompt.
        for (MediaItem item : items) {
            if (!item.isLocalOnly()) {
                hasNonLocalItems = true;
                break;
            }
        }

        dirty = true;
    }

    @Override
    public float getCellScale(PhotoCollageView view) {
        return collage.getLayout().getCellScale();
    }

    /**
     * Scans newUri into a new MediaItem and puts it both in the cell and at the old item's
     * position in the item list. If the old item is not in the list, indexOf gives -1 and set
     * throws.
     */
    public void replaceCellItem(String newUri, int cellIndex) {
        CollageCell cell = collage.getLayout().getCell(cellIndex);
        MediaItem oldItem = cell.item;
        MediaItem newItem = MediaScanner.scanItem(newUri, null, null);

        List<MediaItem> items = collage.getItems();
        int index = items.indexOf(oldItem);
        items.set(index, newItem);

        cell.item = newItem;

        editTracker.recordCellReplaced();

        reloadData();
    }

    /**
     * Finds the first cell whose item URI equals existingUri and replaces that item; only the
     * first match changes, and no match only logs a warning.
     */
    public void replaceCellPhoto(String newUri, String existingUri) {
        for(int i = 0 ; i < collage.getLayout().getCellCount() ; i++){
            MediaItem item = collage.getLayout().getCell(i).item;
            if(item != null  ){
                String itemUri = getItemUri(item);
                if (existingUri.equals(itemUri)) {
                    replaceCellItem(newUri,i);
                    return;
                }
            }
        }

        Logger.warn(TAG, "Cannot find cell with uri=" + existingUri);
    }

    /**
     * Acts only when remote configuration is on: it reports analytics, then closes with result 1
     * on success or with the default result on failure.
     */
    public void onSaveFinished(Throwable error) {
        AppConfig config = AppSettings.getInstance();

        if (config.isRemoteConfigured()) {
            notifyAnalytics();

            if (error == null) {
                dismiss(1);
            } else {
                dismiss();
            }
        }
    }

    /**
     * Rotates the selected overlay by the detector's angle relative to the rotation captured at
     * hit time: starting at 30 with a detector angle of 10, the value passed is −30 + 10 = −20.
     */
    @Override
    public void onPanUpdate(RotationGestureHelper detector) {
        if (selectedOverlay != null) {
            if (isHintVisible()) {
                hideHint(250);
            }

            overlayEditorView.setOverlayAngle(selectedOverlay, -overlayAngle + detector.getAngle());

            markModified(true);
        }
    }

    /**
     * Returns the spacing between cells.
     *
     * @param collageView The requesting view.
     * @return The cell spacing.
     */
    @Override
    public float getCellSpacing(PhotoCollageView collageView) {
        return collage.getLayout().getSpacing();
    }

    @Override
    public void onSaveProgressDismissed() {
        dismissProgressDialog();
    }

    @Override
    public void showSaveProgress() {
        showProgress(StringResIds.progressMessage);
    }

    /**
     * Stores the given value in the cell's scale field.
     */
    @Override
    public void setCellRotation(PhotoCollageView collageView, int cellIndex, float rotation) {
        collage.getLayout().getCell(cellIndex).scale = rotation;
        markModified(true);
    }

    /**
     * Swaps the contents of the two cells. Cells of the same kind also swap scale and offsets, so
     * each photo keeps its framing. Cells of different kinds reset both to scale 1 and offsets
     * 0.5. The method always returns true.
     */
    @Override
    public boolean swapCells(PhotoCollageView view, int cellIndexRef1, int cellIndexRef2) {
        CollageCell cell1 = collage.getLayout().getCell(cellIndexRef2);
        CollageCell cell0 = collage.getLayout().getCell(cellIndexRef1);

        if (cell0.getKind() == cell1.getKind()) {
            // The replacement cell has the same kind as the cell being replaced,
            // which mean we can swap the cell data to preserve the transforms.
            float rotation = cell0.scale;
            float cellOffsetX = cell0.offsetX;
            float cellOffsetY = cell0.offsetY;

            MediaItem temp = cell0.item;
            cell0.item = cell1.item;
            cell0.scale = cell1.scale;
            cell0.offsetX = cell1.offsetX;
            cell0.offsetY = cell1.offsetY;

            cell1.item = temp;
            cell1.scale = rotation;
            cell1.offsetX = cellOffsetX;
            cell1.offsetY = cellOffsetY;
        } else {
            // The replacement cell and the cell being replaced are of different
            // kinds and so we need to reset their transforms.
            MediaItem temp = cell0.item;
            cell0.item = cell1.item;
            cell0.scale = 1;
            cell0.offsetX = 0.5f;
            cell0.offsetY = 0.5f;

            cell1.item = temp;
            cell1.scale = 1;
            cell1.offsetX = 0.5f;
            cell1.offsetY = 0.5f;
        }

        markModified(true);
        cellsChanged = true;
        collageView.refreshCell(cellIndexRef1);
        collageView.refreshCell(cellIndexRef2);

        return true;
    }

    @Override
    public CollageCell getCell2(PhotoCollageView view, int cellIndex) {
        return collage.getLayout().getCell(cellIndex);
    }

    @Override
    public int getModalTheme() {
        return StyleIds.modalTheme;
    }

    public void requestDismiss() {
        // canDismiss always returns true. The result differs by configuration: remote-configured
        // builds dismiss with the default result, others with 1.
        if (canDismiss()) {
            notifyAnalytics();
            AppConfig config = AppSettings.getInstance();
            if (config.isRemoteConfigured()) {
                dismiss();
            } else {
                dismiss(1);
            }
        }
    }

    @Override
    public PhotoCollageBorder getCellBorder(PhotoCollageView collageView) {
        return collage.getLayout().getBorder();
    }

    /**
     * Only result 0 goes on to act on the item, and item 1, the save item built in
     * showOptionsMenu, triggers saveAndExit.
     */
    @Override
    public void menuControllerDidComplete(MenuController menuController, MenuItem item, int result) {
        restoreSystemUi();

        if (result != 0) {
            return;
        }

        switch (item.getId()) {
            case 1:
                saveAndExit();
                break;
        }
    }

    /**
     * Always consumes back, routing it through requestDismiss.
     */
    @Override
    public boolean onBackKeyPressed() {
        requestDismiss();
        return true;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Every button except clear-selection leaves edit-photo mode before its action runs.
        if (id != ResourceIds.clearSelectionButton) {
            collageView.setInEditPhotoMode(false);
        }

        if (id == ResourceIds.closeButton) {
            requestDismiss();
        } else if (id == ResourceIds.mediaEditorButton) {
            showMediaEditor();
        } else if (id == ResourceIds.menuButton) {
            showOptionsMenu();
        } else if (id == ResourceIds.photoPickerButton) {
            showPhotoPicker();
        } else if (id == ResourceIds.borderButton) {
            showBorderEditor();
        } else if (id == ResourceIds.stickerButton) {
            showStickerPicker();
        } else if (id == ResourceIds.resetButton) {
            resetTransform();
        } else if (id == ResourceIds.clearSelectionButton) {
            resetSelection();
        } else if (id == ResourceIds.saveButton) {
            saveAndExit();
        }
    }

    /**
     * Inflates the editor, wires listeners and gesture helpers, and applies context and
     * configuration rules to the toolbar and buttons, then starts the event log and records the
     * entry point. It reads collage, so setCollage must have been called first.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = LayoutIds.collageEditor;

        View view = inflater.inflate(layoutId, container, false);
        topPanel = view.findViewById(ResourceIds.topPanel);

        hintView = view.findViewById(ResourceIds.hintView);

        view.findViewById(ResourceIds.closeButton).setOnClickListener(this);

        menuButton = ((ImageButton) view.findViewById(ResourceIds.menuButton));
        menuButton.setOnClickListener(this);
        // The menu button starts hidden.
        menuButton.setVisibility(View.GONE);

        overlayEditorView = (PhotoCollageOverlayEditorView) view.findViewById(ResourceIds.overlayEditor);
        overlayEditorView.setOnTouchListener(this);

        collageView = (PhotoCollageView) view.findViewById(ResourceIds.collageView);
        collageView.setDataSource(this);
        collageView.setDelegate(this);
        collageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        TextView hintTextView = (TextView) view.findViewById(ResourceIds.hintText);
        boolean isCollageContext;
        DeviceState deviceState = DeviceState.getInstance();
        if (deviceState.getCollageDisplayContext() == PhotoCollageViewer.CollageDisplayContext.COLLAGE) {
            isCollageContext = true;
        } else {
            isCollageContext = false;
        }
        hintTextView.setText(isCollageContext ? StringResIds.collageHintText : StringResIds.photoHintText);

        Button editorButton = (Button) view.findViewById(ResourceIds.photoPickerButton);
        View borderEditorButton = view.findViewById(ResourceIds.borderButton);
        View stickerPickerButton = view.findViewById(ResourceIds.stickerButton);
        View resetButton = view.findViewById(ResourceIds.resetButton);
        View clearSelectionButton = view.findViewById(ResourceIds.clearSelectionButton);

        // The four tool buttons are removed and added back so their order follows the context:
        // border before sticker for collages, sticker before border otherwise, where the photo
        // picker is also hidden.
        ViewGroup toolbar = (ViewGroup) view.findViewById(ResourceIds.toolbar);
        toolbar.removeView(borderEditorButton);
        toolbar.removeView(stickerPickerButton);
        toolbar.removeView(resetButton);
        toolbar.removeView(clearSelectionButton);

        if (isCollageContext) {
            editorButton.setVisibility(View.VISIBLE);
            toolbar.addView(borderEditorButton);
            toolbar.addView(stickerPickerButton);
            toolbar.addView(resetButton);
            toolbar.addView(clearSelectionButton);
        } else {
            editorButton.setVisibility(View.GONE);
            toolbar.addView(stickerPickerButton);
            toolbar.addView(borderEditorButton);
            toolbar.addView(resetButton);
            toolbar.addView(clearSelectionButton);
        }

        editorButton.setOnClickListener(this);
        borderEditorButton.setOnClickListener(this);
        stickerPickerButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        clearSelectionButton.setOnClickListener(this);

        ImageButton saveButton = (ImageButton) view.findViewById(ResourceIds.publishButton);
        saveButton.setVisibility(getSaveButtonVisibility());
        // The publish button asks for confirmation, then renders and saves. Only on success does
        // it report, record the save and publish, send the custom action with the item's asset URL
        // and close with result 1; on failure it just closes the progress dialog and the editor
        // stays open.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialogController.showItemsDialogWithTitleRes(StringResIds.exportDialogTitle,
                        StringResIds.exportDialogMessage, StringResIds.exportDialogButton, StringResIds.continueButton,
                        null, new PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController viewController,
                                                                            int result) {
                                if (result == 1) {
                                    renderAndSave(new CollageRenderer.RenderCallback() {
                                        @Override
                                        public void onRenderFinished(CollageRenderer renderer, PhotoCollage collage, final MediaItem item,
                                                                     final Throwable error) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissProgressDialog();

                                                    collageRenderer = null;
                                                    if (error == null) {
                                                        notifyAnalytics();

                                                        DeviceState state = DeviceState.getInstance();
                                                        state.recordItem(item);

                                                        editTracker.recordSaved();
                                                        editTracker.recordPublished();
                                                        sendCustomAction(item.getAssetUrl().asString());
                                                        dismiss(1);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
            }
        });

        AppConfig config = AppSettings.getInstance();

        ImageButton mediaEditorButton = ((ImageButton) view.findViewById(ResourceIds.mediaEditorButton));
        mediaEditorButton.setOnClickListener(this);
        mediaEditorButton.setVisibility(config.isAdSupported() ? View.VISIBLE : View.GONE);

        gestureDetector = new BasePlayer(getContext(), this);
        // Long press must be on for onLongPress to start cell drags.
        gestureDetector.setIsLongpressEnabled(true);

        scaleDetector = new ScaleGestureHelper(getContext(), this);
        // Quick scale is turned off, so a double-tap then drag does not start a scale and the
        // double tap reaches onDoubleTap.
        scaleDetector.setQuickScaleEnabled(false);

        dragDetector = new RotationGestureHelper(this);

        final View export = view.findViewById(ResourceIds.saveButton);

        // A text id of 0 means no override, and the layout's text stays.
        int textResId = getSaveButtonTextId();

        if (textResId != 0) {
            ((Button) export).setText(textResId);
        }

        // These casts rely on the save button view being a Button.
        if (!config.isShareEnabled()) {
            ((Button) export).setText("");
        }

        if (!config.isUnlimitedExport()) {
            ((Button) export).setCompoundDrawables(null, null, null, null);
        }

        export.setOnClickListener(this);

        // Cloud stickers are acquired only when the feature is enabled; otherwise the sticker
        // button is hidden. onDestroyView always calls release.
        if (config.isRtsEnabled()) {
            CloudStickersManager.acquire(getContext());
        } else {
            stickerPickerButton.setVisibility(View.GONE);
        }

        if (!config.shouldShowContextBeforeFirstRun()) {
            mediaEditorButton.setVisibility(View.GONE);
            menuButton.setEnabled(false);
        }

        // collage event tracking starts from where collage editor creates
        collageEventLog.begin();

        int groupSubtype = collage.getGroupSubtype();
        // setCollage allows only subtypes 2, 16 and 64, so each case here sets an entry point.
        switch (groupSubtype) {
            case 16:
                collageEventLog.setEntryPoint("Ad_Hoc");
                break;
            case 2:
                collageEventLog.setEntryPoint("Suggested");
                break;
            case 64:
                collageEventLog.setEntryPoint("Saved");
                break;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pending touches are cleared before the views are nulled, because the delayed hit test
        // uses overlayEditorView and collageView.
        clearPendingTouches();

        dismissProgressDialog();

        collageView = null;
        menuButton = null;
        overlayEditorView = null;
        topPanel = null;
        hintView = null;

        CloudStickersManager.release();

        super.onDestroyView();
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Toggles zoom on the cell hit by this gesture; a double tap on an overlay or on empty
        // space is not handled.
        if (hitCellIndex != -1) {
            return collageView.toggleCellZoom(hitCellIndex);
        }

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

    // -- Gesture detection
    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling is applied only to a cell that this gesture already scrolled, so a fling without
        // an earlier onScroll is ignored.
        if (gestureState == 1) {
            if (hitCellIndex != -1) {
                return collageView.flingCell(hitCellIndex, velocityX, velocityY);
            }
        }

        return false;
    }

    /**
     * Runs on every layout pass of the collage view and fits the overlay editor's bounds to the
     * collage frame, adjusted for the top panel.
     */
    @Override
    public void onGlobalLayout() {
        Rect bounds = new Rect(collageView.getLeft(), collageView.getTop(), collageView.getRight(),
                collageView.getBottom());
        bounds = ViewControllerUtils.computeOverlayBounds(bounds, topPanel, overlayEditorView);
        overlayEditorView.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Fills in and records the session event, reports the photo count and releases the collage
     * view. It then undoes onVisible: the background monitor resumes, the resume event is posted
     * and the system UI returns to visible.
     */
    @Override
    protected void onHidden() {
        collageEventLog.setCompleted(true);
        collageEventLog.setHadEdits(editCount > 0);
        collageEventLog.setCellCount(collage.getLayout().getCellCount());
        collageEventLog.setSelectedTotal(accumulatedWidth);
        collageEventLog.setDeselectedTotal(accumulatedHeight);
        collageEventLog.setStickersAdded(stickersAddedCount);
        collageEventLog.setGroupNames(groupNames);
        collageEventLog.setStickerIds(stickerIds);
        collageEventLog.setCellsChanged(cellsChanged);
        EventTracker.getInstance().record(collageEventLog);

        editTracker.recordPhotoCount(collage.getPhotoCount());

        collageView.release();

        stickersAddedCount = 0;
        EventBus.getInstance().post("app.resume.background.activity", null, this);
        BackgroundMonitor.getInstance().resume();
        getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        super.onHidden();
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // Cell drags start only in layouts with more than one cell. selectedOverlay is cleared so
        // later scroll callbacks go to the cell branch.
        int cellIndex = collageView.cellIndexAt(event);

        if (cellIndex != -1 && collage.getLayout().getCellCount() > 1) {
            selectedOverlay = null;
            startCellLongPress(cellIndex, event);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Acts only after onScaleBegin has claimed the gesture.
        if (gestureState == 3) {
            if (selectedOverlay != null) {
                float factor = detector.getScaleFactor();

                // Overlay scale factors are pushed 0.08% further from 1 on each event: 0.98
                // becomes about 0.9792 and 1.02 about 1.0208; a factor of exactly 1 goes to the
                // else branch and becomes 1.0008. Cells get the raw factor.
                if (factor < 1) {
                    factor /= 1.0008f;
                } else {
                    factor *= 1.0008f;
                }

                if (isHintVisible()) {
                    hideHint(250);
                }

                overlayEditorView.scaleOverlay(selectedOverlay, factor);

                markModified(true);
                return true;
            } else if (hitCellIndex != -1) {
                collageEventLog.setGesturesUsed(true);
                return collageView.scaleCell(
                        hitCellIndex, detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        }

        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A scale can start only from the idle phase, so it cannot take over a gesture already in
        // another phase.
        if (gestureState == 0) {
            gestureState = 3;
            return true;
        }

        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (gestureState == 3) {
            gestureState = 0;
        }
    }

    /**
     * The selected overlay takes priority over the cell. Either hit puts the gesture in phase 1,
     * which later enables onFling and the drag commit on ACTION_UP.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (selectedOverlay != null) {
            gestureState = 1;

            if (isHintVisible()) {
                hideHint(250);
            }

            // Handles are hidden only when the overlay still belongs to the collage's overlay
            // list.
            if (collage.getOverlays().containsOverlay(selectedOverlay)) {
                overlayEditorView.hideHandles();
            }

            overlayEditorView.moveOverlay(selectedOverlay, distanceX, distanceY);

            markModified(true);
            return true;
        } else if (hitCellIndex != -1) {
            gestureState = 1;
            collageEventLog.setGesturesUsed(true);
            return collageView.scrollCell(hitCellIndex, distanceX, distanceY);
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        // no-op
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (selectedOverlay != null) {
            if (collage.getOverlays().containsOverlay(selectedOverlay)) {
                overlayEditorView.hideHandles();
            }
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // A tap moves an overlay gesture to phase 2 only from idle, so a tap after scrolling or
        // scaling leaves the phase alone.
        if (selectedOverlay != null && gestureState == 0) {
            gestureState = 2;

            if (collage.getOverlays().containsOverlay(selectedOverlay)) {
                overlayEditorView.hideHandles();
            }
        }

        return true;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        final int action = event.getActionMasked();

        // In edit-photo mode every event is consumed here. Only ACTION_DOWN on a cell acts: it
        // passes the cell photo's URI to PhotoCollageActivity for editing, or shows a toast when
        // the item has no URI.
        if (collageView.isInEditPhotoMode()) {
            if (action == MotionEvent.ACTION_DOWN) {
                int cellIndex = collageView.cellIndexAt(event);
                if (cellIndex != -1 && collage.getLayout().getCellCount() > 0) {

                    CollageCell cell = collageView.getCellView(cellIndex).getCell();
                    MediaItem item = cell.item;

                    Activity activity = getActivity();
                    // The activity must still be alive and be a PhotoCollageActivity before
                    // editCellPhoto is called.
                    if (activity != null && !activity.isDestroyed() && !activity.isFinishing() &&
                            activity instanceof PhotoCollageActivity) {
                        PhotoCollageActivity collageActivity = (PhotoCollageActivity)activity;
                        String uri = null;
                        if (cell.item != null) {
                            uri = getItemUri(item);
                        }

                        if (uri == null) {
                            Log.e(TAG, "Cannot edit collage photo: invalid photo uri");
                            ToastHelper.showToast(activity, "Cannot edit photo");
                        } else {
                            resetSelection();
                            collageActivity.editCellPhoto(uri);
                        }

                    }
                }
            }

            return true;
        }

        switch (action) {
            // A new gesture clears all touch state and starts buffering; the 90 ms delayed check
            // decides later whether this is a one-finger gesture.
            case MotionEvent.ACTION_DOWN:
                collageView.resetTouchState();
                gestureState = 0;
                primaryTouchHandler = null;
                secondaryTouchHandler = null;

                clearPendingTouches();
                schedulePressCheck(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger arriving before the delayed check fires switches to the
                // two-finger path. Once the handlers are chosen, later fingers are ignored.
                if (primaryTouchHandler == null) {
                    hitTestPointers(v, event);
                    dispatchPendingTouches(true);
                }
                break;
        }

        if (primaryTouchHandler != null) {
            primaryTouchHandler.onTouchEvent(event);
            // Update second event handler only when the first is not reset.
            if (secondaryTouchHandler != null) {
                secondaryTouchHandler.onTouchEvent(event);
            }
        } else {
            // A copy is buffered because the framework reuses the event after dispatch.
            pendingTouchEvents.add(MotionEvent.obtain(event));
        }

        // This runs after the event was forwarded, so the detectors see ACTION_UP before the hit
        // state is cleared.
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // When a finger lifts within 90 ms, no hit test has run, so the buffer is replayed
                // with selectedOverlay still null and hitCellIndex still −1.
                if (primaryTouchHandler == null) {
                    dispatchPendingTouches(false);
                } else {
                    clearPendingTouches();
                }

                // When a draggable overlay was scrolled and the finger lifts, the overlay is
                // removed from the collage's overlay list and committed to the editor view.
                if (selectedOverlay != null && gestureState == 1 && action == MotionEvent.ACTION_UP &&
                        overlayEditorView.isDraggable(selectedOverlay)) {
                    collage.getOverlays().removeOverlay(selectedOverlay);
                    overlayEditorView.commitOverlay(selectedOverlay);

                    markModified(true);
                }

                hintView.animate().cancel();

                if (!isHintVisible()) {
                    showHint(250);
                }

                // Hit state is cleared at gesture end; the next ACTION_DOWN and hit test set it
                // again.
                selectedOverlay = null;
                hitCellIndex = -1;
                break;
        }

        return true;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        EventTracker.getInstance().logEvent("RealTimes_Collage");
        // Background work is suspended while the editor is on screen; onHidden resumes it.
        BackgroundMonitor.getInstance().suspend();
        EventBus.getInstance().post("app.suspend.background.activity", null, this);

        reloadData();
        showPanZoomTipOnce();
        restoreSystemUi();
    }

    public int getSaveButtonTextId() {
        // A device option can override the save button text; without one, 0 tells
        // onCreateContentView to keep the layout's text.
        Integer resId = (Integer) DeviceState.getInstance().getOption("option_editor_save_button_text_id");

        if (resId != null) {
            return resId;
        }

        return 0;
    }


    /**
     * Persists only when shouldPersist is true. Suggested and ad hoc collages are always saved,
     * with their own subtype as the insertion flags; saved ones only if markModified last received
     * true. Any other subtype throws IllegalStateException.
     */
    @Override
    protected void willDismiss(int result) {
        if (shouldPersist == false) {
            return;
        }

        int groupSubType = collage.getGroupSubtype();

        // Group subtypes: 2 suggested, 16 ad hoc, 64 saved
        switch (groupSubType) {
            case 2:
                saveToLibrary(2);
                break;
            case 16:
                saveToLibrary(16);
                break;
            case 64:
                if (shouldSave) {
                    saveToLibrary(64);
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    private boolean canDismiss() {
        return true;
    }

    @Override
    public List<PhotoCollageOverlay> getOverlays(PhotoCollageView photoCollageView) {
        // Returns null; the overlay editor gets its overlay list from reloadData.
        return null;
    }

    @Override
    public List<View> getCellViews(PhotoCollageView photoCollageView) {
        return null;
    }

    @Override
    public void onCellSelected(PhotoCollageView photoCollageView, int position, boolean cellDragSelect) {

    }

    @Override
    public void onCellDeselected(PhotoCollageView photoCollageView) {

    }

    @Override
    public boolean onCellDrop(PhotoCollageView photoCollageView, int index, DragEvent dragEvent, View view) {
        // Always reports that the drop was not handled.
        return false;
    }
}
