package app.media4;

import com.altarel.realtimes.Signature;

/**
 * {@code ClipInfo} defines the facets required for providing signature segmented result.
 *
 * @see Signature
 *
 */
public interface ClipInfo {

    /**
     * Returns the (K,B) signature for the clip/track.
     *
     * @return The (K,B) signature for the clip/track.
     */
    Signature getSignature();

    /**
     * Returns the sharpness score of the photo.
     *
     * @return The sharpness score.
     */
    float getSharpness();

    /**
     * Returns the faces score of the photo.
     *
     * @return The faces score.
     */
    float getFacesScore();

    /**
     * Returns the overall score of the photo.
     *
     * @return The score.
     */
    float getScore();
}
