/*
 * Holds the analysis values of one photo behind the ClipInfo getters. One constructor merges
 * per-region scores into a single score and the other takes that score as given. getScore is
 * recomputed from weight and sharpness on each call.
 */
package app.media4;

import com.altarel.realtimes.Signature;

public class LocalPhotoAnalysis implements ClipInfo
{
    private float sharpness;
    private float weight;
    private float score;
    private Signature signature;

    public LocalPhotoAnalysis(float sharpness, float weight, Signature signature,
                              float[] scores)
    {
        this.sharpness = sharpness;
        this.weight = weight;
        this.signature = signature;
        this.score = combineRegions(scores);
    }

    public LocalPhotoAnalysis(float sharpness, float weight, Signature signature,
                              float score)
    {
        this.sharpness = sharpness;
        this.weight = weight;
        this.signature = signature;
        this.score = score;
    }

    /**
     * Combines the scores as 1 minus the product of (1 - v). For {0.5, 0.5} the product is 0.25,
     * giving 0.75. A null or empty array gives 0.
     */
    private float combineRegions(float[] scores)
    {
        float combinedScore = 1f;

        if (scores != null)
            for (float value : scores)
                combinedScore *= (1f - value);

        return 1f - combinedScore;
    }

    private float normalize(float value)
    {
        return (value - 15.829f) / 9.119f;
    }

    private float computeTotal()
    {
        return weight * (0.730f + sharpness * 0.157f);
    }

    @Override
    public float getSharpness()
    {
        return sharpness;
    }

    @Override
    public Signature getSignature()
    {
        return signature;
    }

    @Override
    public float getFacesScore()
    {
        // getFacesScore holds the combined region score, and getScore the normalized weighted
        // sharpness.
        return score;
    }

    @Override
    public float getScore()
    {
        // Example: weight 2 and sharpness 1 give 2 * (0.730 + 0.157) = 1.774, which normalize
        // turns into about -1.541.
        return normalize(computeTotal());
    }

    @Override
    public String toString()
    {
        return "LocalPhotoAnalysis [sharpness=" + sharpness + ", total=" + sharpness * weight + "]";
    }
}
