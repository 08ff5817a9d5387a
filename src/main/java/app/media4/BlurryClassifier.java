/*
 * Classifies a media item as blurry when sharpness plus a face bonus falls below a threshold that
 * depends on the metrics version.
 */
package app.media4;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

public class BlurryClassifier extends AbstractMediaFilter {

	@Override
	public boolean matches(MediaItem mediaItem, CurationInfo metrics) {
		float votesFor = metrics.getSharpness();
		// A face score above 0.5 adds 0.5 plus the score, so 0.8 adds 1.3; lower scores add
		// nothing.
		float votesAgainst = metrics.getFacesScore() > .5 ? .5f + metrics.getFacesScore() : 0;
		// the threshold depends on the metrics version
		boolean blurry = votesFor + votesAgainst < (metrics.getVersion().endsWith("c") ? -.7f : -.383f);
		return blurry;
	}

	@Override
	public String getName() {
		return "BlurryClassifier";
	}

}
