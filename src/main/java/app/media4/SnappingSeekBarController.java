package app.media4;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.SeekBar;

import com.altarel.IMP.ui.application.AppState;

import logging.Logger;

/**
 * A Controller responsible for managing snap behavior of a given {@link SeekBar}. It can be set
 * to provide callbacks to a {@link SnapListener}.
 * <p>
 * It is also responsible for providing user feedback through haptics.
 *
 */
public class SnappingSeekBarController
{
    /**
     * A class to keep track of the snapping position
     */
    private final app.util.ValueRange snapModel;
    /**
     * A numeric threshold determining how closely the snapping value needs to be to trigger a
     * snap command to the listener class.
     */
    private final float snapThreshold;
    /**
     * The current state of the {@link android.widget.SeekBar} value
     */
    private float currentValue;
    /**
     * The current state of whether we are seeking near a snap
     */
    private boolean touchNearSnap;
    /**
     * The current snap state of the seek bar
     */
    private boolean snapping;
    /**
     * Whether the haptic feedback has been fired during this snap event
     */
    private boolean hapticFired;
    /**
     * The listener which is called on touch start, touch release and value changes
     */
    private SnapListener listener;
    private final SeekBar seekBar;
    /**
     * Object for managing a progress range for the SeekBar.
     */
    private final app.util.ValueRange progressRange;

    /**
     * Constructor for a SnappingSeekBarController, which pairs with a SeekBar in order to modulate both value and progress of the SeekBar
     *
     * @param seekBar  The given SeekBar for which the SnappingSeekBarController will be responsible
     * @param model    The value range for the SeekBar, mapped from the progress of the SeekBar
     */
    public SnappingSeekBarController(SeekBar seekBar, app.util.ValueRange model)
    {
        this.seekBar = seekBar;
        this.snapModel = model;
        this.progressRange = createProgressRange(seekBar);

        // The threshold is in progress units, for example 10 when progress runs from 0 to 100.
        this.snapThreshold = 0.1f * (this.progressRange.max - this.progressRange.min);
        // currentValue lives in snapModel's value space, while the SeekBar works in progress
        // space.
        this.currentValue = this.progressRange.mapTo(seekBar.getProgress(), this.snapModel);
    }

    /**
     * Create an appropriate range for the given seek bar, accounting for API-level dependent
     * availability of minimum values.
     *
     * @param seekBar target seek bar
     * @return range where min is 0, unless on Oreo+, in which case it's the minimum value
     */
    private app.util.ValueRange createProgressRange(SeekBar seekBar)
    {
        // SeekBar.getMin exists only from API 26. Before that the minimum is always 0.
        int min = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? seekBar.getMin() : 0;
        return new app.util.ValueRange(min, seekBar.getMax());
    }

    /**
     * Fires a short vibration using the haptic engine
     */
    private void vibrate()
    {
        // A haptic failure is only logged, so seeking continues without vibration.
        try
        {
            Context context = AppState.getInstance().getApplicationContext();
            if (context != null)
            {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // newer
                    v.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else
                {
                    // deprecated
                    v.vibrate(25);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error("RT-UiUtils", "Haptic feedback error - cannot vibrate", ex);
        }
    }

    /**
     * Checks if a value is within threshold of a snap point
     *
     * @param value the value to check
     * @return true if the value is within snap threshold
     */
    private boolean isNearSnap(float value)
    {
        // The value is mapped to progress units first, because snapThreshold is measured in
        // progress units.
        return Math.abs(snapModel.mapTo(value, progressRange) - progressRange.getDefaultValue()) < snapThreshold;
    }

    /**
     * Checks if movement from previousValue to currentValue crosses the snap point
     *
     * @param previousValue the previous progress value
     * @param currentValue  the new value
     * @return true if movement crosses the snap point
     */
    private boolean crossedSnap(float previousValue, float currentValue)
    {
        // A crossing is a change of sign relative to snapModel.defaultValue. Starting exactly on the
        // snap value never counts, while landing exactly on the center counts because signum gives
        // 0 there.
        return previousValue != snapModel.getDefaultValue()
                && Math.signum(previousValue - snapModel.defaultValue) != Math.signum(currentValue - snapModel.defaultValue);
    }

    /**
     * Set the snapped value and watch for snap value changes
     *
     * @param listener A listener to watch for snapped value and touchUp events
     */
    public void setListener(SnapListener listener)
    {
        // A null listener only detaches the SeekBar callback. The previous listener stays in the
        // field.
        if (listener == null)
        {
            this.seekBar.setOnSeekBarChangeListener(null);
        }
        else
        {
            this.listener = listener;
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                /**
                 * This method is called whenever the progress of the SeekBar changes. As this
                 * function may also be called when the progress is set programmatically (not by
                 * the user) we must watch if this change is initiated by the user to handle
                 * snapping and dispatch the correct listener calls.
                 *
                 * @param seekBar  the SeekBar that this call comes from
                 * @param progress the new progress of the SeekBar
                 * @param fromUser indicates if this call was initiated by a user interaction
                 */
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // The old value is kept so a crossing can be detected and listeners are
                    // notified only on real changes.
                    float lastValue = SnappingSeekBarController.this.currentValue;

                    SnappingSeekBarController.this.currentValue = SnappingSeekBarController.this.progressRange
                            .mapTo(progress, SnappingSeekBarController.this.snapModel);

                    if (fromUser)
                    {
                        // Leaving the snap zone resets the touch and haptic state
                        if (!isNearSnap(SnappingSeekBarController.this.currentValue))
                        {
                            SnappingSeekBarController.this.touchNearSnap = false;
                            SnappingSeekBarController.this.hapticFired = false;
                        }

                        // Snapping needs three things: the touch did not start inside the snap
                        // zone, the value is now near the snap, and the bar is either already
                        // snapping or has just crossed the snap point. A drag that begins inside
                        // the zone therefore cannot snap until it has left the zone once.
                        SnappingSeekBarController.this.snapping = !SnappingSeekBarController.this.touchNearSnap
                                && isNearSnap(SnappingSeekBarController.this.currentValue)
                                && (SnappingSeekBarController.this.snapping || crossedSnap(lastValue, SnappingSeekBarController.this.currentValue));
                        if (SnappingSeekBarController.this.snapping)
                        {
                            SnappingSeekBarController.this.currentValue = SnappingSeekBarController.this.snapModel.getDefaultValue();
                            // setProgress calls back into this method with fromUser false, so the
                            // nested call skips the snap logic. The cast truncates toward zero.
                            seekBar.setProgress((int) SnappingSeekBarController.this.snapModel.mapTo(SnappingSeekBarController.this.currentValue, SnappingSeekBarController.this.progressRange));
                            // Vibrates only once per visit to the snap zone. The flag is cleared
                            // when the value leaves the zone.
                            if (!SnappingSeekBarController.this.hapticFired)
                            {
                                SnappingSeekBarController.this.vibrate();
                                SnappingSeekBarController.this.hapticFired = true;
                            }
                        }

                    }

                    if (SnappingSeekBarController.this.currentValue != lastValue)
                        SnappingSeekBarController.this.listener.onSnapValueChanged(SnappingSeekBarController.this.currentValue, fromUser, SnappingSeekBarController.this.snapping);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    SnappingSeekBarController.this.snapping = false;
                    SnappingSeekBarController.this.touchNearSnap = isNearSnap(SnappingSeekBarController.this.currentValue);
                    // When a touch starts inside the zone, the haptic is marked as already fired,
                    // so no buzz happens until the thumb leaves the zone and comes back.
                    SnappingSeekBarController.this.hapticFired = SnappingSeekBarController.this.touchNearSnap;
                    SnappingSeekBarController.this.listener.onTouchStarted();
                }


                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    SnappingSeekBarController.this.listener.onTouchReleased();
                }
            });
        }
    }

    /**
     * Set the seekbar progress to a specific value in given value space
     *
     * @param value new value
     */
    public void setValue(float value)
    {
        // This triggers onProgressChanged with fromUser false, which updates currentValue and
        // notifies the listener without snapping.
        seekBar.setProgress((int) snapModel.mapTo(value, progressRange));
    }

    /**
     * An interface for a class to watch for when a snap event is
     * started by touching the SeekBar, ended by releasing the touch,
     * and for every event of the position travelling, including the values
     * that are considered snapped on point, and those that are not.
     */
    public interface SnapListener
    {
        /**
         * Fired when a touch event is released
         */
        void onTouchReleased();

        /**
         * Fired when a touch interaction is initiated
         */
        void onTouchStarted();

        /**
         * Fired whenever the thumb of the SeekBar changes position
         *
         * @param value    the value of the thumb as a float when the control is snapped,
         *                 or the same value unsnapped as a float.
         * @param fromUser whether the change was initiated by the user
         * @param snapping a boolean value indicating whether the control is currently snapping
         */
        void onSnapValueChanged(float value, boolean fromUser, boolean snapping);
    }
}
