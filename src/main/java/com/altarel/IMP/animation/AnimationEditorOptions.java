/*
 * Holds the launch choices of the animation editor and carries them between components as a
 * Parcelable. The parcel constructor reads the fields in exactly the order writeToParcel writes
 * them. Fields that are never set keep the defaults below.
 */
package com.altarel.IMP.animation;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

/**
 * What the caller of the animation editor chooses: where the export is saved, the animation's
 * size and frame rate, whether a GIF or a video is made, and how often a video repeats the frames.
 */
public class AnimationEditorOptions implements Parcelable {

    /**
     * Null until setSaveDir is called; exportAnimation uses it as the folder of the export file.
     */
    private String saveDir;
    private Size animationSize = new Size(1080, 1080);
    private int defaultFrameRate = 15;
    private AnimationExportType exportType = AnimationExportType.GIF;
    private int videoRepeatCount = 1;

    public AnimationEditorOptions() {
    }

    protected AnimationEditorOptions(Parcel in) {
        saveDir = in.readString();
        // Size goes into the parcel as two ints, width then height, so they are read back in that
        // order.
        animationSize = new Size(in.readInt(), in.readInt());
        defaultFrameRate = in.readInt();
        // Stored by ordinal, so reordering the constants of AnimationExportType changes what a
        // parcel decodes to.
        exportType = AnimationExportType.values()[in.readInt()];
        videoRepeatCount = in.readInt();
    }

    public String getSaveDir() {
        return saveDir;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public Size getAnimationSize() {
        return animationSize;
    }

    public int getDefaultFrameRate() {
        return defaultFrameRate;
    }

    public AnimationExportType getExportType() {
        return exportType;
    }

    public int getVideoRepeatCount() {
        return videoRepeatCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(saveDir);
        dest.writeInt(animationSize.getWidth());
        dest.writeInt(animationSize.getHeight());
        dest.writeInt(defaultFrameRate);
        dest.writeInt(exportType.ordinal());
        dest.writeInt(videoRepeatCount);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * Parcelable looks for this static field by the name CREATOR.
     */
    public static final Creator<AnimationEditorOptions> CREATOR = new Creator<AnimationEditorOptions>() {
        @Override
        public AnimationEditorOptions createFromParcel(Parcel in) {
            return new AnimationEditorOptions(in);
        }

        @Override
        public AnimationEditorOptions[] newArray(int size) {
            return new AnimationEditorOptions[size];
        }
    };
}
