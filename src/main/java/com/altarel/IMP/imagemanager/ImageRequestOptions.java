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
}
