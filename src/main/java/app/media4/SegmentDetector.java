/*
 * Finds runs of elevated values in a time series and turns each into a scored, length-clamped
 * clip. buildSegments sets range statistics in fields, marks each sample as in or out of a run,
 * then groups consecutive marked samples into Segment2 objects; the private helpers read those
 * fields, so they depend on that order. Indices just outside the samples map to floorValue,
 * ceilValue and endTime so runs touching either end can be measured.
 */
package app.media4;

import java.util.ArrayList;
import java.util.List;

public class SegmentDetector
{
    private long startOffset;
    private long minSegmentLength;
    private long maxSegmentLength;
    private long endTime;
    private int[] values;
    private long[] timestamps;

    private int range;
    private int marginLow;
    private int marginHigh;
    private int step;
    private int minValue = -1;
    private int maxValue = -1;
    /**
     * boundaries[i] is true when sample i belongs to a run.
     */
    private boolean[] boundaries;
    private int floorValue;
    private int ceilValue;


    public class Segment2
    {
        private long startTime;         // timestamp of the peak start
        private long endTime;           // timestamp of the peak end
        private long duration;          // duration of the peak
        private int peakValue;          // magnitude of the peak
        private long peakTime;          // timestamp of peak
        private long absoluteStart;     // peak start shifted by the start offset
        private int leadIn;             // range from a local minimum to the first max peak value
        private int leadOut;            // range from the first max peak value to a subsequent local minimum
        private double score;           // score per the algorithm
        private double normalizedScore; // score divided by the maximum value
        private long clipStart;         // start time of the clip
        private long clipEnd;           // end time of the clip
        private long clipDuration;      // duration of resulting clip


        public long getAbsoluteStart()
        {
            return absoluteStart;
        }


        public long getClipDuration()
        {
            return clipDuration;
        }


        public long getClipStart()
        {
            return clipStart;
        }


        public double getNormalizedScore()
        {
            return normalizedScore;
        }
    }


    public SegmentDetector(long[] timestamps, int[] values, long startOffset, long endTime,
                           long minSegmentLength, long maxSegmentLength)
    {
        this.timestamps = timestamps;
        this.values = values;
        this.startOffset = startOffset;
        this.endTime = endTime;
        this.minSegmentLength = minSegmentLength;
        this.maxSegmentLength = maxSegmentLength;
    }


    /**
     * First index of the largest value in [startIdx, endIdx), or -1 for an empty range, which
     * valueAt and timeAt map to floorValue and -1.
     */
    private int peakIndex(int startIdx, int endIdx)
    {
        int index = -1;
        int max = -1;
        int val;

        for (int i = startIdx; i < endIdx; i++) {
            val = valueAt(i);
            if (val > max) {
                max = val;
                index = i;
            }
        }

        return index;
    }


    /**
     * Max over the run ending at idx - 1, counting only samples within maxlen of that run's last
     * timestamp; -1 if sample idx - 1 is outside a run.
     */
    private int maxValueBefore(int idx, long maxlen)
    {
        int max = -1;

        for (int i = idx - 1; (i >= 0) && (timeAt(idx - 1) - timeAt(i) <= maxlen) && boundaries[i]; i--) {
            max = Math.max(max, valueAt(i));
        }

        return max;
    }


    private long runDuration(int idx)
    {
        long start;
        int i;

        for (i = idx - 1; (i >= 0) && boundaries[i]; i--) {
            ;
        }

        start = timeAt(i + 1);

        return timeAt(idx) - start;
    }


    private int sampleCount()
    {
        return Math.min(timestamps.length, values.length);
    }


    private int valueAt(int idx)
    {
        if (idx < 0) {
            return floorValue;
        }

        if (idx > sampleCount() - 1) {
            return ceilValue;
        }

        return values[idx];
    }


    /**
     * Indices other than 0 to sampleCount give -1, which c3 and c5 screen out with their > 0
     * checks.
     */
    private long timeAt(int idx)
    {
        if ((idx >= 0) && (idx < sampleCount())) {
            return timestamps[idx];
        }

        if (idx == sampleCount()) {
            return endTime;
        }

        return -1;
    }


    /**
     * Skips back over any run ending at idx - 1, then returns the minimum of the unmarked stretch
     * before it, always including its nearest sample and otherwise only samples within 3500 of the
     * timestamp just after that stretch; floorValue when nothing precedes.
     */
    private int minValueBefore(int idx)
    {
        int min = -1;
        long idxTime;

        for (idx--; (idx >= 0) && boundaries[idx]; idx--) {
            ;
        }

        if (idx < 0) {
            return floorValue;
        }

        idxTime = timeAt(idx + 1);

        for (int i = idx; (i >= 0) && !boundaries[i] && ((idx <= i) || ((idxTime - timeAt(i)) <= 3500L)); i--) {
            int v = valueAt(i);
            if ((min == -1) || (v < min)) {
                min = v;
            }
        }

        return min;
    }


    /**
     * Minimum over unmarked samples from idx up to the next run, including the ceilValue slot at
     * sampleCount, within 3500 of the timestamp of sample idx - 1.
     */
    private int minValueAfter(int idx)
    {
        int min = valueAt(idx);

        for (int i = idx; ((i >= sampleCount()) || !boundaries[i]) && (i <= sampleCount())
                          && ((timeAt(i) - timeAt(idx - 1)) <= 3500L); i++) {
            min = Math.min(min, valueAt(i));
        }

        return min;
    }


    private int nextValue(int idx)
    {
        return valueAt(idx + 1);
    }


    private long nextTime(int idx)
    {
        return timeAt(idx + 1);
    }


    private int previousValue(int idx)
    {
        return valueAt(idx - 1);
    }


    private long previousTime(int idx)
    {
        return timeAt(idx - 1);
    }


    private int countBoundariesBefore(int idx)
    {
        int count = 0;

        for (idx--; (idx >= 0) && boundaries[idx]; idx--) {
            count++;
        }

        return count;
    }


    public List<Segment2> buildSegments()
    {
        List<Segment2> segments = new ArrayList<Segment2>();

        for (int i = 0; i < sampleCount(); i++) {
            int v = valueAt(i);

            minValue = ((minValue == -1) || (v < minValue)) ? v : minValue;
            maxValue = (maxValue == -1) || (v > maxValue) ? v : maxValue;
        }

        range = maxValue - minValue;
        marginLow = range / 4;
        marginHigh = range / 4;
        step = range / 6;

        // Example: values 10 to 130 give range 120, margins 30, step 20, and a first value of 50
        // gives floor max(10, 20) = 20.
        floorValue = Math.max(minValue, valueAt(0) - marginLow);
        ceilValue = Math.max(minValue, valueAt(sampleCount() - 1) - marginHigh);

        boundaries = new boolean[sampleCount()];

        boundaries[0] = true;

        for (int i = 0; i < sampleCount();i++) {
            int v = valueAt(i);

            if ((i > 0) && boundaries[i - 1]) {
                int maxValueBefore = maxValueBefore(i, 3500);
                int boundariesBefore = countBoundariesBefore(i);
                long previousTime = previousTime(i);
                long nextTime = nextTime(i);
                int previousValue = previousValue(i);
                int nextValue = nextValue(i);
                long runDuration = runDuration(i);
                int maxBefore = maxValueBefore(i, 3500);

                // c1 is a drop of more than 8% of range below the run's recent max; c2 to c4 are a
                // run of two or more samples, a neighbour gap over 3500, or no rise over 8% from
                // previous to next; c5 to c7 are that gap, a next value at least 2% below the max,
                // or a 20% rise from v.
                boolean c1 = maxValueBefore > 0
                             && ((double) maxValueBefore - valueAt(i)) / range > 0.08;
                boolean c2 = (boundariesBefore >= 2);
                boolean c3 = ((previousTime > 0) && (nextTime > 0) && (nextTime - previousTime > 3500));
                boolean c4 = ((double) nextValue - previousValue) / range <= 0.08;
                boolean c5 = ((previousTime > 0) && (nextTime > 0) && (nextTime - previousTime > 3500));
                boolean c6 = ((maxValueBefore > 0) && (((double) maxValueBefore - nextValue) / range >= 0.02));
                boolean c7 = (((double) nextValue - v) / range >= 0.2);
                // c8 to c12 catch a new surge: with range 120, the next value is at least 24 above
                // v and more than 72 above the recent max after a run over 500, or more than 24
                // above it after 1500.
                boolean c8 = (runDuration > 500);
                boolean c9 = (((double) nextValue - maxBefore) / range > 0.6);
                boolean c10 = (runDuration > 1500);
                boolean c11 = ((nextValue > 0) && (maxBefore > 0) && (((double) nextValue - maxBefore) / range > 0.2));
                boolean c12 = (((double) nextValue - v) / range >= 0.2);

                // The sample leaves the run when c1 holds with one of c2 to c4 and one of c5 to
                // c7, or when the surge test holds; after a surge the next sample reopens a run
                // because its rise over v clears the 8% test.
                boundaries[i] = (!c1 || (!c2 && !c3 && !c4) || (!c5 && !c6 && !c7))
                                && (((!c8 || !c9) && (!c10 || !c11)) || !c12);
            } else {
                // Outside a run, a sample opens one when it beats the preceding minimum by more
                // than 8% of range, 9.6 when the range is 120.
                int minValueBefore = minValueBefore(i);

                boundaries[i] = (((double) v - minValueBefore) / range) > 0.08;
            }

        }

        // When the samples end outside a run, the last pass yields an empty run at sampleCount
        // whose clip starts at endTime and is clamped up to minSegmentLength, so the endTime check
        // drops it whenever that length is positive.
        for (int i = 0; i < sampleCount();) {
            while ((i < sampleCount()) && !boundaries[i]) {
                i++;
            }

            int startIdx = i;

            while ((i < sampleCount()) && boundaries[i]) {
                i++;
            }

            int endIdx = i;

            Segment2 seg = new Segment2();

            int peak = peakIndex(startIdx, endIdx);
            int lminStart = minValueBefore(startIdx);
            int lminEnd = minValueAfter(endIdx);

            seg.startTime = timeAt(startIdx);
            seg.endTime = timeAt(endIdx);
            seg.absoluteStart = startOffset + seg.startTime;
            seg.duration = seg.endTime - seg.startTime;
            seg.peakValue = valueAt(peak);
            seg.peakTime = timeAt(peak);
            // A run starting at index 0 takes marginLow as its lead-in.
            seg.leadIn = (startIdx == 0) ? marginLow : seg.peakValue - lminStart;
            seg.leadOut = seg.peakValue - lminEnd;
            // Integer division adds step once per full 1000 of duration, at most 4 times: peak
            // 130, lead-in 40, lead-out 60 and duration 2700 give 130 + 30 + 19.8 + 40 = 219.8,
            // about 1.69 after dividing by max 130.
            seg.score =
                    seg.peakValue + (seg.leadIn * 0.75) + (seg.leadOut * 0.33) + (Math.min(seg.duration, 4000L) / 1000L) * step;
            seg.normalizedScore = seg.score / maxValue;
            // Clamps into [minSegmentLength, maxSegmentLength], the minimum winning if they cross;
            // 2700 with limits 3000 and 6000 gives 3000.
            seg.clipDuration = Math.max(Math.min(seg.duration, maxSegmentLength), minSegmentLength);
            seg.clipStart = seg.startTime;
            seg.clipEnd = seg.clipStart + seg.clipDuration;

            if (seg.clipEnd <= endTime) {
                segments.add(seg);
            }
        }

        return segments;
    }
}
