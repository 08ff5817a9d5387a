/*
 * Stand-in for the RealTimes SDK's photo collage viewer (the SDK and its collage editor can't be
 * had). Opening the editor needs the SDK's licence key: without one createPhotoCollage fails with
 * InvalidSDKKeyException, as the SDK does.
 */
package com.altarel.realtimes;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Map;

public class PhotoCollageViewer {

    public enum CollageDisplayContext {
        COLLAGE,
        STICKER
    }

    public interface CollageViewingCompletionHandler {
        void onViewingCompleted(List<MediaItem> items, Exception exception);
    }

    private final Fragment fragment;
    private CollageViewingCompletionHandler handler;
    private int requestCode;

    public PhotoCollageViewer(Fragment fragment) {
        this.fragment = fragment;
    }

    public void createPhotoCollage(List<MediaItem> items, Map<String, Object> options, int requestCode,
                                   CollageViewingCompletionHandler handler) throws InvalidSDKKeyException {
        RealTimesSDK.validateKey();
        this.requestCode = requestCode;
        this.handler = handler;
    }

    /**
     * A result for this viewer's request ends the viewing; the editor returns no saved items here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (handler != null && requestCode == this.requestCode) {
            handler.onViewingCompleted(null, null);
            handler = null;
        }
    }
}
