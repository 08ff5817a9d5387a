package com.altarel.IMP.realtimes;

/**
 * A story's theme. Its audio is music (looped under the story, faded down at each end) or a
 * narration (played once as recorded).
 */
public class Theme {

    public enum AudioAssetType {
        ASSET_TYPE_MUSIC,
        ASSET_TYPE_NARRATION
    }
}
