/*
 * Holds a start time, end time and score, set once in the constructor and exposed through getters.
 */
package app.media4;

import com.altarel.realtimes.MediaItem;

public class ScoredTimeRange {
	private long endTime;
	private long startTime;
	private double score;

	public ScoredTimeRange(MediaItem mediaItem, long start, long end, double s, long fade) {
		startTime = start;
		endTime = end;
		score = s;
	}

	public long getEndTime() {
		return endTime;
	}

	public double getScore() {
		return score;
	}

	public long getStartTime() {
		return startTime;
	}
}
