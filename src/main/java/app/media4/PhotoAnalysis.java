/*
 * Holds photo curation metrics. It derives a face value from block scores and a vivacity value
 * from sharpness weighted by face score, shifted and scaled by fixed constants.
 */
package app.media4;

import com.altarel.realtimes.Signature;

public class PhotoAnalysis implements CurationMetrics
{
	private float sharpness;
	private float faceScore;
	private Signature signature;
	private float[] blockScores;
	
	private float computeWeightedSharpness()
	{
		return (0.157f*sharpness + 0.730f)*faceScore;
	}
	
	public PhotoAnalysis(float sharpness, float faceScore, Signature signature,	float[] blockScores)
	{
		this.sharpness = sharpness;
		this.faceScore = faceScore;
		this.signature = signature;
		this.blockScores = blockScores;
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
	public float getFaces()
	{
		// Computes 1 minus the product of (1 − s) over all block scores. For [0.5, 0.2] that is 1
		// − 0.5·0.8 = 0.6. A null or empty array gives 0.
		float exposure = 1;
		if (blockScores != null)
		{
			for (float s : blockScores)
				exposure *= (1 - s);
		}
		
		return 1 - exposure;
	}
	
	@Override
	public float getVivacity()
	{
		// For example, sharpness 100 and faceScore 1 give 0.157·100 + 0.73 = 16.43, and (16.43 −
		// 15.829)/9.119 ≈ 0.066.
		return normalize(computeWeightedSharpness());
	}
	
	@Override
	public boolean isCandidate()
	{
		// Takes a face value of 0.6 from the example above, which passes this test.
		return this.getFaces() > 0.5;
	}
	
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("LocalPhotoAnalysis [sharpness=");
        builder.append(sharpness);
        builder.append(", total=");
        // The "total" shown here is the plain product sharpness·faceScore, not the weighted
        // vivacity value.
        builder.append(sharpness*faceScore);
        builder.append("]");
        return builder.toString();
    }
    
    private float normalize(float score)
    {
        return (score - 15.829f)/9.119f;
    }

	@Override
	public String getVersion()
	{
		return "1c";
	}

}
