package com.altarel.IMP.imagemanager;

/**
 * How the image manager loads an image: scale mode, orientation, sample size and whether it may
 * fetch over the network.
 */
public class ImageRequestOptions {

    private int scaleMode;
    private int orientation;
    private int sampleSize = 1;
    private boolean allowNetwork = true;

    private int colorMode;
    private int imageType;
    private boolean cacheEnabled;

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setAllowNetwork(boolean allowNetwork) {
        this.allowNetwork = allowNetwork;
    }

    int getSampleSize() {
        return sampleSize;
    }

    boolean isNetworkAllowed() {
        return allowNetwork;
    }

    private int priority;
    private boolean fullResolution;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Decodes the whole image, whatever size was asked for. */
    public void setFullResolution(boolean fullResolution) {
        this.fullResolution = fullResolution;
    }

    public boolean isFullResolution() {
        return fullResolution;
    }

    private int cachePolicy;
    private boolean upscalingEnabled = true;

    public void setCachePolicy(int cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    /** The loader only ever samples an image down, so it never upscales either way. */
    public void setUpscalingEnabled(boolean upscalingEnabled) {
        this.upscalingEnabled = upscalingEnabled;
    }
}
