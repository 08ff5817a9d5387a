package com.altarel.IMP.animation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

/**
 * Renders an animation's frames into a video. This is a plain stand-in for the editor's video
 * renderer (OpenGL drawing into a MediaCodec encoder's surface, which can't run here): it keeps
 * the frames it is given and refuses to encode, so a video export ends with its error.
 */
public class VideoRenderer {

    private final AnimationHost host;
    private final List<Uri> frames;

    public VideoRenderer(AnimationHost host, List<Uri> frames) {
        this.host = host;
        this.frames = frames;
    }

    public void encode(String path, Animation.ExportSettings settings, ContentResolver resolver, ContentValues extras)
            throws IOException {
        throw new IOException("No video encoder for " + frames.size() + " frames at " + settings.size + " to " + path);
    }
}
