/*
 * One shared instance, bound to the application context, answers both snapshot queries and
 * streams. The battery snapshot and each battery broadcast pass through the same statusOf mapping,
 * so the read value and the streamed values agree. Each observable wraps its own receiver from
 * broadcasts(), opened on subscribe and closed on dispose.
 */
package com.gallavio.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import io.reactivex.Observable;

/**
 * Reads the battery from the system's sticky battery broadcast: CHARGING while plugged in or
 * charging, LOW when the level (in percent) is under the threshold, OK otherwise. The battery
 * saver state is PowerManager's power save mode. The observables start with the current state
 * and follow the system broadcasts while subscribed.
 */
public class BatteryLevelController implements BatteryLevelControllerI {

    /**
     * Created on the first getInstance call; the lowThreshold of any later call is ignored.
     */
    private static BatteryLevelController instance;

    private final Context context;
    private final int lowThreshold;

    private BatteryLevelController(Context context, int lowThreshold) {
        this.context = context;
        this.lowThreshold = lowThreshold;
    }

    public static synchronized BatteryLevelController getInstance(Context context, int lowThreshold) {
        if (instance == null) {
            // The application context is kept, not the caller's, so a passed activity is not held
            // by the singleton.
            instance = new BatteryLevelController(context.getApplicationContext(), lowThreshold);
        }
        return instance;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // battery intent, or null if none exists.
        return statusOf(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Override
    public Observable<BatteryStatus> getBatteryStatusObservable() {
        // startWith emits the current state before any broadcast; distinctUntilChanged drops
        // repeated broadcasts whose mapped status is unchanged.
        return broadcasts(Intent.ACTION_BATTERY_CHANGED).map(this::statusOf)
                .startWith(getBatteryStatus()).distinctUntilChanged();
    }

    @Override
    public BatterySaverStatus getBatterySaverStatus() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as the saver being off.
        return pm != null && pm.isPowerSaveMode() ? BatterySaverStatus.ON : BatterySaverStatus.OFF;
    }

    @Override
    public Observable<BatterySaverStatus> getBatterySaverStatusObservable() {
        // The power save broadcast is only a change signal, so the mode is read again from
        // PowerManager on each one.
        return broadcasts(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED).map(intent -> getBatterySaverStatus())
                .startWith(getBatterySaverStatus()).distinctUntilChanged();
    }

    private BatteryStatus statusOf(Intent intent) {
        if (intent == null) {
            return BatteryStatus.OK;
        }
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // EXTRA_PLUGGED is non-zero for any power source, so a plugged-in battery counts as
        // CHARGING even when it is not charging.
        if (plugged != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL) {
            return BatteryStatus.CHARGING;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Missing extras give OK, and a non-positive scale would make the division below fail.
        if (level < 0 || scale <= 0) {
            return BatteryStatus.OK;
        }
        // Integer percent, truncated: level 39 of scale 200 gives 19, which is LOW for a threshold
        // of 20.
        return level * 100 / scale < lowThreshold ? BatteryStatus.LOW : BatteryStatus.OK;
    }

    private Observable<Intent> broadcasts(String action) {
        return Observable.create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    emitter.onNext(intent);
                }
            };
            context.registerReceiver(receiver, new IntentFilter(action));
            // Runs when the subscriber disposes, so each receiver is unregistered exactly when its
            // stream ends.
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
        });
    }
}
