package com.altarel.IMP.device;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;

/**
 * Checks a call of the player from the RealTimes SDK (a "realtimes://play/from_sdk" intent) and
 * keeps the activity that answers the caller.
 */
public final class SdkInvocationManager {

    /** The activity that answers an SDK caller with a result code and ends. */
    public interface ResultTarget {
        void sendResultToCallerAndFinish(int resultCode, Intent data);
    }

    private static SdkInvocationManager instance;

    private ResultTarget target;

    private SdkInvocationManager() {
    }

    public static synchronized SdkInvocationManager getInstance() {
        if (instance == null) {
            instance = new SdkInvocationManager();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    /**
     * Null when the call may play; else the code to end it with: cancelled without the SDK's
     * licence, 2 when the intent holds no story (or collage).
     */
    public Integer checkInvocation(Intent intent, ResultTarget target) {
        this.target = target;
        if (!RealTimesSDK.isInitialized()) {
            return Activity.RESULT_CANCELED;
        }
        Object story = intent.getSerializableExtra("Story");
        if (!(story instanceof StoryProxy || story instanceof PhotoCollageProxy)) {
            return 2;
        }
        return null;
    }

    /**
     * The result for the SDK caller: the code, and the asset URLs of the items made for it
     * (DeviceState's recorded items).
     */
    public Intent createResultIntent(int resultCode) {
        ArrayList<String> urls = new ArrayList<>();
        for (MediaItem item : DeviceState.getInstance().getRecordedItems()) {
            if (item.getAssetUrl() != null) {
                urls.add(item.getAssetUrl().asString());
            }
        }
        return new Intent().putExtra("resultCode", resultCode).putStringArrayListExtra("mediaItems", urls);
    }

    /** Back from the SDK's screen ends the call cancelled. */
    public void handleBackPressed() {
        if (target != null) {
            target.sendResultToCallerAndFinish(Activity.RESULT_CANCELED, createResultIntent(Activity.RESULT_CANCELED));
        }
    }
}
