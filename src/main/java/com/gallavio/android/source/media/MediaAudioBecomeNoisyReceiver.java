/*
 * Keeps a headset-connected flag in step with the integer "state" extra of received intents. On
 * ACTION_AUDIO_BECOMING_NOISY it calls prepare() on the item player of source 512, looked up
 * through the plugin manager of the app instance.
 */
package com.gallavio.android.source.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.util.Log;

/**
 * Tracks headset plug state from the "state" extra, and pauses the player of source 512 (music) when
 * audio becomes noisy.
 */
public class MediaAudioBecomeNoisyReceiver extends BroadcastReceiver {

    /**
     * Starts false and is changed only in onReceive, so it reflects the transitions this receiver
     * instance has seen.
     */
    private boolean headsetConnected=false;

    private static String describeAction(String action) {
        return "Received action intent: "+action;
    }

    public boolean getHeadsetConnected() {
        return headsetConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // describeAction runs only when the logger invokes the lambda.
        Log.debug("MediaAudioBecomeNoisyIntentReceiver", () -> describeAction(action));
        // An intent without "state" leaves the flag alone. With it, the flag moves only on a real
        // transition: 1 while disconnected sets it, 0 while connected clears it, and a repeat or
        // any other value changes nothing.
        if (intent.hasExtra("state")) {
            if ((headsetConnected)
                    && (intent.getIntExtra("state", 0) == 0)) {
                headsetConnected = false;
                Log.debug("MediaAudioBecomeNoisyIntentReceiver", ()-> describeHeadsetConnected());
            } else if ((!headsetConnected)
                    && (intent.getIntExtra("state", 0) == 1)) {
                headsetConnected = true;
                Log.debug("MediaAudioBecomeNoisyIntentReceiver", ()-> describeHeadsetDisconnected());
            }
        }
        // Checked independently of the state handling above, so one intent can both update the
        // flag and reach the player.
        if( action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) ) {
            AppInitializer.getInstanceCompat(context).getPluginManager().getSourceById(512)
                    .getItemPlayer().prepare();
        }
    }

    private static String describeHeadsetConnected() {
        return "Received action intent headset connected";
    }

    private static String describeHeadsetDisconnected() {
        return "Received action intent headset disconnected";
    }
}
