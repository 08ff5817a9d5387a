/*
 * Stand-in for the RealTimes SDK's option helpers (the SDK can't be had): the default soundtrack
 * option value, as the asset, cover, title and artist it names.
 */
package com.altarel.realtimes;

import java.util.HashMap;
import java.util.Map;

public final class SdkOptionsUtil {

    private SdkOptionsUtil() {
    }

    public static Map<String, Object> defaultAudioConfiguration(String assetName, int coverDrawableId, String title, String artist) {
        Map<String, Object> audio = new HashMap<>();
        audio.put("asset", assetName);
        audio.put("cover", coverDrawableId);
        audio.put("title", title);
        audio.put("artist", artist);
        return audio;
    }
}
