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
     * Returns the speed for a given clip/track. Speed allows to endorse particular interval
     * of the clip/track by defining the corresponding speed stretch or compression factor.
     *
     * @return The speed factor.
     */
    float getSpeed();

    /**
     * Returns the start time of a given clip/track within the total duration of the story.
     *
     * @return The start time value.
     */
    float getStartTime();

    /**
     * Returns the end time of a given clip/track within the total duration of the story.
     *
     * @return The end time value.
     */
    float getEndTime();
}
