package app.media4;

import com.altarel.realtimes.Signature;

/**
 * Per-item quality scores, plus a version and a signature that identify them.
 */
public interface CurationMetrics {
	float getSharpness();
	float getFaces();

	float getVivacity();

	/**
	 * A string denoting the version of this set of metrics.
	 */
	String getVersion();

	/**
	 * Returns the opaque signature of this metrics instance.
	 */
	Signature getSignature();
	
	boolean isCandidate();
	
	
}
