package com.gallavio.features.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Data of the features response: the user's features under the "features" key.
 */
public class FeaturesWrapper implements Serializable {

    @Expose
    @SerializedName("features")
    private List<Feature> features;

    public List<Feature> getFeatures() {
        return features;
    }
}
