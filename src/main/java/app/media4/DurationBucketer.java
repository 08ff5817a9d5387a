/*
 * Maps a duration in milliseconds to a rate: 28 below 7 s, 17 below 40 s, otherwise 13.
 */
package app.media4;

public final class DurationBucketer {
    public int getIntervalForDuration(long durationMs) {
        int rate;
        if (durationMs < 7_000) {
            rate = 28;
        } else if (durationMs < 40_000) {
            rate = 17;
        } else {
            rate = 13;
        }
        return rate;
    }
}
