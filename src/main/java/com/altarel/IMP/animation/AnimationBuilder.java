package com.altarel.IMP.animation;

import android.net.Uri;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what an animation is made of (its photos in order, size, frame rate and, for videos,
 * how often the photos repeat) and builds the Animation the exporters write.
 */
public class AnimationBuilder {

    private final List<Uri> frames;
    private Size animationSize;
    private int frameRate = 15;
    private int repeatCount = 1;

    public AnimationBuilder(List<Uri> frames) {
        this.frames = new ArrayList<>(frames);
    }

    public void setAnimationSize(Size animationSize) {
        this.animationSize = animationSize;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public List<Uri> getFrames() {
        return frames;
    }

    public Size getAnimationSize() {
        return animationSize;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public Animation build(String title) {
        return new Animation(frames, animationSize, frameRate, repeatCount, title);
    }
}
