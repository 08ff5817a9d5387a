package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

import java.io.Serializable;

import app.media4.ClipInfo;

/**
 * Holds curation results of a photo or video item.
 */
public class CurationInfo implements Serializable {
    /**
     * The version given to photo info built from a ClipInfo.
     */
    private static String DEFAULT_VERSION = "2c";
    private MediaType mMediaType;
    private Signature mSignature;
    private float mScore;
    private VideoSegmentScore[] mSceneScores;
    private float mSharpness;
    private float mFacesScore;
    private String mVersion;
    private boolean mNonPersonal;
    private static final long serialVersionUID = 1L;

    private CurationInfo() {

    }

    /**
     * A null proxy returns null. Scene scores are set after construction because the photo
     * constructor starts them as an empty array.
     */
    static CurationInfo fromProxy(final CurationInfoProxy curationInfoProxy) {
        if (curationInfoProxy == null) {
            return null;
        }

        final CurationInfo curationInfo = new CurationInfo(Signature.fromProxy(curationInfoProxy.getSignature()),
                                                           curationInfoProxy.getScore(),
                                                           curationInfoProxy.getSharpness(),
                                                           curationInfoProxy.getFacesScore(),
                                                           curationInfoProxy.getVersion(),
                                                           curationInfoProxy.isNonPersonal());
        curationInfo.mSceneScores = VideoSegmentScore.fromVideoSegmentScoreProxies(curationInfoProxy.getSceneScores());
        return curationInfo;
    }

    /**
     * Info with version "1c", which Curator gives to videos, is never treated as non-personal,
     * whatever its flag says. A null argument throws.
     */
    public static boolean isNonPersonalFix(CurationInfo curationInfo) {
        if("1c".equals(curationInfo.getVersion())) {
            return false;
        }
        return curationInfo.isNonPersonal();
    }

    /**
     * Returns the faces score of the item.
     * @return faces score
     */
    public float getFacesScore() {
        return mFacesScore;
    }

    /**
     * Returns an array of scores for video by scene. You can use it to find the best scenes in the video.
     * <br>For a photo created locally returns an empty array.
     * @return an array of {@link VideoSegmentScore}
     */
    public VideoSegmentScore[] getSceneScores() {
        return mSceneScores;
    }

    /**
     * Video: the best scene score.
     * <br>Image: the overall quality score.
     * @return quality value
     */
    public float getScore() {
        return mScore;
    }

    /**
     * Returns image sharpness value. For video returns 0
     * @return image sharpness value, for video 0
     */
    public float getSharpness() {
        return mSharpness;
    }

    /**
     * Returns the signature of the image. For video it's null
     * @return signature of the image, null video
     */
    public Signature getSignature() {
        return mSignature;
    }

    /**
     * Returns the version of the algorithm used for curation
     * @return version of the algorithm used for curation
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Indicates if the item is non-personal content, such as a screenshot.
     *
     * @return true if item should not be claimed personal and given a story treatment
     */
    public boolean isNonPersonal() {
        return mNonPersonal;
    }

    /**
     * Builds photo info from analysis results, with an empty scene score array and
     * DEFAULT_VERSION.
     */
    CurationInfo(ClipInfo clipInfo, boolean nonPersonal) {
        mMediaType = MediaType.PHOTO;
        mSignature = clipInfo.getSignature();
        mScore = clipInfo.getScore();
        mSharpness = clipInfo.getSharpness();
        mFacesScore = clipInfo.getFacesScore();
        mSceneScores = new VideoSegmentScore[0];
        mVersion = DEFAULT_VERSION;
        mNonPersonal = nonPersonal;
    }

    /**
     * mSceneScores must be non-null here. A null signature stays null in the proxy.
     */
    CurationInfoProxy toProxy() {
        final VideoSegmentScoreProxy[] videoSegmentScoreProxies = new VideoSegmentScoreProxy[mSceneScores.length];
        for (int i = 0; i < mSceneScores.length; i++) {
            videoSegmentScoreProxies[i] = mSceneScores[i].toProxy();
        }
        return new CurationInfoProxy(mSignature != null ? mSignature.toProxy() : null,
                                     mScore,
                                     videoSegmentScoreProxies,
                                     mSharpness,
                                     mFacesScore,
                                     mVersion,
                                     mNonPersonal);
    }

    /**
     * Creates curation info for a photo.
     *
     * @param signature {@link Signature}
     * @param score overall score
     * @param sharpness image sharpness
     * @param facesScore score for faces
     * @param version version of algorithm for curation
     * @param isNonPersonal if item should not be treated as personal
     */
    public CurationInfo(Signature signature, float score, float sharpness, float facesScore, String version, boolean isNonPersonal) {
        mMediaType = MediaType.PHOTO;
        mSignature = signature;
        mScore = score;
        // Photos have no scenes, so an empty array spares getSceneScores and toProxy from handling
        // null.
        mSceneScores = new VideoSegmentScore[0];
        mSharpness = sharpness;
        mFacesScore = facesScore;
        mVersion = version;
        mNonPersonal = isNonPersonal;
    }

    /**
     * Creates curation info for a video from its scene scores.
     *
     * @param score best scene score
     * @param sceneScores array of scene scores for video
     * @param version version of algorithm for curation
     * @param isNonPersonal if item should not be treated as personal
     */
    public CurationInfo(float score, VideoSegmentScore[] sceneScores, String version, boolean isNonPersonal) {
        // For video, the signature stays null and sharpness and faces score stay 0.
        mMediaType = MediaType.VIDEO;
        mScore = score;
        // Copies the array so later changes to the caller's array do not reach this object. A null
        // array throws.
        mSceneScores = new VideoSegmentScore[sceneScores.length];
        System.arraycopy(sceneScores, 0, mSceneScores, 0, sceneScores.length);
        mVersion = version;
        mNonPersonal = isNonPersonal;
    }
}
