/*
 * Scores an image by averaging part of its sorted block scores from scoreGrid. The result is
 * computed on the first getScore call and cached after that.
 */
package app.media4;

import android.graphics.Bitmap;

import logging.Logger;

import java.io.PrintWriter;
import java.util.Arrays;

public class BlockScoreAnalysis extends SharpnessGridAnalyzer {
	private Float cachedScore;
	private float threshold = -0.7f;
	private PrintWriter logWriter;

	public BlockScoreAnalysis(Bitmap image) {
		super(image, 1);
	}

	private float computeScore() {
		float[] delta = scoreGrid();
		StringBuilder normalized = new StringBuilder();
		for (float myFloat : delta) {
			normalized.append(myFloat + " ");
		}
		if (logWriter != null) {
			logWriter.println("Normalized block scores: " + normalized.toString());
		} else {
			Logger.w( "RP-VideoCuration", "Normalized block scores: " +
				normalized.toString());
		}
		// Sorts in ascending order, so the low indices hold the weakest blocks.
		Arrays.sort(delta);
		int almost = 0;
		for (float f : delta) {
			if (f > threshold) {
				almost++;
			}
		}
		float sum = 0;
		float count;
		// With at least eight scores above -0.7, the mean of sorted entries 4 to 11 (eight values)
		// is used. Otherwise the mean of the five lowest is used.
		if (almost >= 8) {
			for (int i = 4; i < 12; i++) {
				sum += delta[i];
			}
			count = 8f;
		} else {
			for (int i = 0; i <= 4; i++) {
				sum += delta[i];
			}
			count = 5f;
		}
		return sum / count;
	}
	
	@Override
	public float getScore() {
		if (cachedScore == null) {
			cachedScore = computeScore();
		}
		return cachedScore;

	}
}
