/*
 * Scores one bitmap for curation: each getter builds its analyzer on first use and keeps it for
 * later calls, and analyze bundles sharpness, vividness, signature and faces into a PhotoAnalysis.
 */
package app.media4;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;

public class PhotoAnalyzer {
	private Bitmap bitmap;

	private BlockScoreAnalysis sharpnessAnalyzer = null;
	private ContrastScorer vividnessAnalyzer = null;
	private ImageSignature signatureBuilder = null;

	public PhotoAnalyzer(Bitmap bmp) {
		bitmap = bmp;
	}

	public CurationMetrics analyze() {
		return new PhotoAnalysis(getSharpness(), getVividness(), getSignature(), detectFaces());
	}

	public float getSharpness() {
		if (sharpnessAnalyzer == null) {
			sharpnessAnalyzer = new BlockScoreAnalysis(bitmap);
		}
		return sharpnessAnalyzer.getScore();
	}

	public Signature getSignature() {
		if (signatureBuilder == null) {
			signatureBuilder = new ImageSignature(bitmap);
		}
		// computeSignature returns null when hashing fails, so analyze may carry a null signature.
		return signatureBuilder.computeSignature();
	}

	public float getVividness() {
		if (vividnessAnalyzer == null) {
			vividnessAnalyzer = new ContrastScorer(bitmap);
		}
		return vividnessAnalyzer.getContrast();
	}

	@Override
	public String toString() {
		// Builds the sharpness and vividness analyzers if they are not built yet.
		return "Sharpness: " + getSharpness() + "\n" +
		       "Vivacity: " + getVividness() + "\n" +
		       "Faces: " + detectFaces().length;
	}

	public float[] detectFaces() {
		//TODO: implement
		float[] faces = new float[0];
		return faces;
	}
}
