package com.altarel.IMP.animation;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An animation as the exporters write it: its photos in order, shown frameRate a second. A GIF
 * loops its frames itself; a video holds them repeatCount times over.
 */
public class Animation {

    private final List<Uri> frames;
    private final Size size;
    private final int frameRate;
    private final int repeatCount;
    private final String title;

    public Animation(List<Uri> frames, Size size, int frameRate, int repeatCount, String title) {
        this.frames = Collections.unmodifiableList(new ArrayList<>(frames));
        this.size = size;
        this.frameRate = frameRate;
        this.repeatCount = Math.max(1, repeatCount);
        this.title = title;
    }

    public List<Uri> getFrames(AnimationExportType type) {
        if (type == AnimationExportType.GIF) {
            return frames;
        }
        List<Uri> repeated = new ArrayList<>(frames.size() * repeatCount);
        for (int i = 0; i < repeatCount; i++) {
            repeated.addAll(frames);
        }
        return repeated;
    }

    /** Milliseconds each frame is shown. */
    public int getFrameDelay() {
        return 1000 / frameRate;
    }

    /** The frames a video is rendered from. */
    public List<Uri> getRenderSource() {
        return getFrames(AnimationExportType.VIDEO);
    }

    public ExportSettings getExportSettings(AnimationExportType type) {
        return new ExportSettings(type, size, frameRate);
    }

    /** The media store entry an exported video is published with. */
    public ContentValues getExportExtras() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        return values;
    }

    /** The format an export is written in. */
    public static final class ExportSettings {
        public final AnimationExportType type;
        public final Size size;
        public final int frameRate;

        ExportSettings(AnimationExportType type, Size size, int frameRate) {
            this.type = type;
            this.size = size;
            this.frameRate = frameRate;
        }
    }
}
