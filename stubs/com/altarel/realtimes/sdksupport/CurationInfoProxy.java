/*
 * Stand-in for the RealTimes SDK's curation info transfer object (the SDK can't be had).
 */
package com.altarel.realtimes.sdksupport;

import java.io.Serializable;

public class CurationInfoProxy implements Serializable {
    private final SignatureProxy signature;
    private final float score;
    private final VideoSegmentScoreProxy[] sceneScores;
    private final float sharpness;
    private final float facesScore;
    private final String version;
    private final boolean nonPersonal;

    public CurationInfoProxy(SignatureProxy signature, float score, VideoSegmentScoreProxy[] sceneScores, float sharpness,
                             float facesScore, String version, boolean nonPersonal) {
        this.signature = signature;
        this.score = score;
        this.sceneScores = sceneScores;
        this.sharpness = sharpness;
        this.facesScore = facesScore;
        this.version = version;
        this.nonPersonal = nonPersonal;
    }

    public SignatureProxy getSignature() {
        return signature;
    }

    public float getScore() {
        return score;
    }

    public VideoSegmentScoreProxy[] getSceneScores() {
        return sceneScores;
    }

    public float getSharpness() {
        return sharpness;
    }

    public float getFacesScore() {
        return facesScore;
    }

    public String getVersion() {
        return version;
    }

    public boolean isNonPersonal() {
        return nonPersonal;
    }
}
