package com.altarel.IMP.realtimes;

import android.graphics.Color;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * A story's theme. Its audio is music (looped under the story, faded down at each end) or a
 * narration (played once as recorded). A group's theme takes the group's title, place and first
 * item (its picture is the story's thumbnail) and the app's default music; a duration of -1 means
 * the story lasts as long as its scenes.
 */
public class Theme {

    public enum AudioAssetType {
        ASSET_TYPE_MUSIC,
        ASSET_TYPE_NARRATION
    }

    public static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.DKGRAY;

    private final String title;
    private final String subtitle;
    private final MediaItem firstItem;
    private final AudioAsset audioAsset;
    private final AudioAssetType audioAssetType;
    private final long durationMs;
    private final int sceneCount;
    private final List<SceneSelection> sceneSelections;

    public Theme(RealTimesGroup group) {
        List<MediaItem> items = group.getItems();
        this.title = group.getTitle();
        this.subtitle = group.getLocationName();
        this.firstItem = items.isEmpty() ? null : items.get(0);
        this.audioAsset = AudioAsset.createDefaultCloudTrack();
        this.audioAssetType = AudioAssetType.ASSET_TYPE_MUSIC;
        this.durationMs = -1;
        this.sceneCount = items.size();
        this.sceneSelections = new ArrayList<SceneSelection>();
        for (Segment segment : group.createSegments()) {
            sceneSelections.add(new SceneSelection(segment, true));
        }
    }

    /** The story's scenes in order, each selected: one for each of the group's items. */
    public List<SceneSelection> getSceneSelections() {
        return sceneSelections;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public TextAlignment getTextAlignment() {
        return TextAlignment.CENTER;
    }

    /** The title's font (a res/font id; 0 keeps the default font). */
    public int getFontId() {
        return 0;
    }

    /** The colour behind the title lines over the thumbnail. */
    public int getFallbackColor() {
        return Color.argb(96, 0, 0, 0);
    }

    public MediaItem getFirstItem() {
        return firstItem;
    }

    /** The picture of the story's thumbnail: its first item's. */
    public URL getDescriptor() {
        return firstItem != null ? firstItem.getAssetUrl() : null;
    }

    public AudioAsset getAudioAsset() {
        return audioAsset;
    }

    public AudioAssetType getAudioAssetType() {
        return audioAssetType;
    }

    /** The story's length, or -1 when it lasts as long as its scenes. */
    public long getDurationMs() {
        return durationMs;
    }

    /** The time the story's opening takes before the watermark shows. */
    public long getPlaybackOffset() {
        return 0;
    }

    /** Only premium themes are free of the watermark; the app's themes are all standard. */
    public boolean isPremium() {
        return false;
    }

    public boolean isDisabled() {
        return false;
    }

    /** The scenes the theme plays: one for each of the group's items. */
    public int getSceneCount() {
        return sceneCount;
    }

    /** The app's themes are all played by this version. */
    public boolean isUnsupported() {
        return false;
    }

    /** Each story makes and keeps its own theme; no theme is shared between stories to clear. */
    public static void clearCache() {
    }
}
