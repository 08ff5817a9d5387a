/*
 * Splits a track, given as parallel arrays of sample times and levels, into scored candidate
 * sections. computeSegments first finds the level range and derives margins and floor levels from
 * it. It then flags each sample as inside or outside an "interesting" cluster, deciding from
 * neighbouring levels, times and the current flagged run. Finally it turns each run of flagged
 * samples into a Segment scored by its peak, its rise and fall against nearby unflagged levels,
 * and its duration. The private helpers read flags, minFloor and maxFloor, so they give meaningful
 * results only during or after computeSegments.
 */
package app.media4;

import java.util.ArrayList;
import java.util.List;

public class LevelSegmenter
{
    /**
     * Added to each segment's start time to give the segment's absolute offset.
     */
    private long offset;

    /**
     * Serves as the time of the virtual sample at index size() and as the latest allowed end of a
     * segment's key window.
     */
    private long limit;

    private long minLength;

    private long maxLength;

    /**
     * -1 means not yet set; the first loop of computeSegments replaces it with the smallest level,
     * and maxLevel with the largest.
     */
    private int minLevel = -1;

    private int maxLevel = -1;

    /**
     * Read in parallel with levels; size() uses the shorter length, so extra entries in the longer
     * array are ignored.
     */
    private long times[];

    private int levels[];

    public LevelSegmenter( long[] times, int[] levels, long offset, long limit, long minLength, long maxLength )
    {
        this.times = times;
        this.levels = levels;
        this.offset = offset;
        this.limit = limit;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    private int size()
    {
        return Math.min( times.length, levels.length );
    }

    /**
     * Returns the first index of the highest level in [start, end), or -1 when the range is empty.
     */
    private int maxIndexInRange( int start, int end )
    {
        int maxLevel = -1;
        int maxIndex = -1;

        for( int i = start; i < end; i++ )
        {
            int level = levelAt( i );

            if( level > maxLevel )
            {
                maxIndex = i;
                maxLevel = level;
            }
        }

        return maxIndex;
    }

    /**
     * Walks back from index - 1 through the contiguous flagged samples whose time lies within
     * duration of sample index - 1 and returns their highest level, or -1 if sample index - 1 is
     * unflagged.
     */
    private int maxLevelWithin( int index, long duration )
    {
        int maxLevel = -1;
        for( int i = index - 1; i >= 0; i-- )
        {
            if (timeAt( index - 1 ) - timeAt( i ) > duration)
            {
                break;
            }
            if (flags[i] == false)
            {
                break;
            }

            maxLevel = Math.max( maxLevel, levelAt( i ) );
        }

        return maxLevel;
    }

    /**
     * Returns the time from the start of the flagged run ending just before index up to index.
     * Example: times 0, 1000, 2000 with samples 0 and 1 flagged gives 2000 - 0 = 2000 for index 2.
     */
    private long runDuration( int index )
    {
        int i = index - 1;
        while( i >= 0 && flags[i] )
        {
            i--;
        }
        return timeAt( index ) - timeAt( i + 1 );
    }

    /**
     * Indices before the start use minFloor and indices past the end use maxFloor, so scans that
     * step outside the track compare against the floors.
     */
    private int levelAt( int index )
    {
        if( index < 0 )
        {
            return minFloor;
        }
        else if( index > size() - 1 )
        {
            return maxFloor;
        }
        else
        {
            return levels[index];
        }
    }

    /**
     * Index size() maps to limit; any other out-of-range index gives -1.
     */
    private long timeAt( int index )
    {
        if( index >= 0 && index < size() )
        {
            return times[index];
        }
        else if( index == size() )
        {
            return limit;
        }
        return -1;
    }

    /**
     * Skips back over the flagged run before index, then takes the lowest level among the
     * unflagged samples within 3500 of that run's start, always counting the nearest unflagged
     * sample. Returns minFloor when no unflagged sample precedes the run.
     */
    private int minLevelBefore( int index )
    {
        int minLevel = -1;
        int i = index - 1;
        while( i >= 0 && flags[i] )
        {
            i--;
        }

        if (i < 0)
        {
            return minFloor;
        }

        long posit0 = timeAt( i + 1 );

        for( int j = i; j >= 0; j-- )
        {
            if( flags[j] )
            {
                break;
            }
            if( i > j && posit0 - timeAt( j ) > 3500 )
            {
                break;
            }

            int level = levelAt( j );
            if( minLevel == -1 || level < minLevel )
            {
                minLevel = level;
            }
        }

        return minLevel;
    }

    /**
     * Starts from the level at index, which is maxFloor when index equals size(), and scans
     * forward until a flagged sample, a point more than 3500 after sample index - 1, or past the
     * virtual sample at size(), which counts with time limit and level maxFloor.
     */
    private int minLevelAfter( int index )
    {
        int minLevel = levelAt( index );

        for( int i = index ; true; i++ )
        {
            if (i < size() && flags[i])
            {
                break;
            }
            if (i > size())
            {
                break;
            }
            if ((timeAt( i ) - timeAt( index - 1 )) > 3500)
            {
                break;
            }
            minLevel = Math.min( minLevel, levelAt( i ) );
        }

        return minLevel;
    }

    private int nextLevel( int index )
    {
        return levelAt( index + 1 );
    }

    private long nextTime( int index )
    {
        return timeAt( index + 1 );
    }

    private int prevLevel( int index )
    {
        return levelAt( index - 1 );
    }

    private long prevTime( int index )
    {
        return timeAt( index - 1 );
    }

    /**
     * One entry per sample, allocated by computeSegments; true marks a sample inside a cluster.
     */
    private boolean[] flags;

    private int span;

    private int wideMargin;

    private int narrowMargin;

    private int smallStep;

    /**
     * Levels used for the virtual samples before the first and after the last, set from the first
     * and last levels less a margin but never below the overall minimum.
     */
    private int minFloor;

    private int maxFloor;

    /**
     * Counts the contiguous flagged samples directly before index.
     */
    private int flaggedRunBefore( int index )
    {
        int run = 0;
        for( int i = index - 1; i >= 0; i-- )
        {
            if (flags[i] == false)
                break;
            run++;
        }
        return run;
    }

    /**
     * Holds one candidate section; of its fields only offset, clamped length, key start and ratio
     * are exposed.
     */
    public class Segment
    {

        public long getOffset()
        {
            return offset;
        }

        public long getClampedLength()
        {
            return clampedLength;
        }

        public long getKeyStart()
        {
            return keyStart;
        }

        private long startTime;
        private long endTime;
        /**
         * Shadows the outer offset field and holds the absolute start, that is the outer offset
         * plus startTime.
         */
        private long offset;
        private long duration;
        private int peakLevel;
        private long peakTime;
        private int leadIn;
        private int tailOut;
        private double score;
        private double ratio;

        public double getRatio()
        {
            return ratio;
        }

        private long clampedLength;
        private long keyStart;
        private long keyEnd;
    }

    public List<Segment> computeSegments()
    {
        List<Segment> segs = new ArrayList<>();

        // first gather basic data on all sample points
        for( int i = 0; i < size(); i++ )
        {
            int level = levelAt( i );

            if( minLevel == -1 || level < minLevel )
            {
                minLevel = level;
            }
            if (maxLevel == -1 || level > maxLevel)
            {
                maxLevel = level;
            }
        }

        // Integer division sets the margins and step. Example: levels 20 to 140 give span 120,
        // both margins 30 and smallStep 20.
        span = maxLevel - minLevel;
        narrowMargin = wideMargin = span / 4;
        smallStep = span / 6;

        // establish the minimum level for the beginning and end of the track
        minFloor = Math.max( minLevel, levelAt( 0 ) - wideMargin );
        maxFloor = Math.max( minLevel, levelAt( size() - 1 ) - narrowMargin );
        flags = new boolean[size()];

        // Flag the sample points that belong to "interesting" ranges of levels.
        flags[0] = true;

        for( int i = 0; i < size(); i++ )
        {
            int level = levelAt( i );

            // A sample right after a flagged one decides whether the cluster continues. Any other
            // sample starts a cluster only if it rises more than 8% of span above the recent
            // unflagged minimum; with span 100, level 50 over a minimum of 40 gives 0.10 and is
            // flagged.
            if ( i > 0 && flags[i - 1])
            {
                int maxPrevLevel = maxLevelWithin( i, 3500 );
                int run = flaggedRunBefore( i );
                long prevTime = prevTime( i );
                long nextTime = nextTime( i );
                int prevLevel = prevLevel( i );
                int nextLevel = nextLevel( i );
                long duration = runDuration( i );
                int maxNextLevel = maxLevelWithin( i, 3500 );

                // Set when the level lies more than 8% of span below the peak of the flagged run
                // within the last 3500.
                boolean dropFromPeak = maxPrevLevel > 0 && ((double)maxPrevLevel - level) / span > 0.08;
                boolean longRun = run >= 2;
                boolean wideGap = prevTime > 0 && nextTime > 0 && nextTime - prevTime > 3500;
                boolean flatNeighbors = ((double)nextLevel - prevLevel) / span <= 0.08;
                boolean nextBelowPeak = maxPrevLevel > 0 && ((double)maxPrevLevel - nextLevel) / span >= 0.02;
                boolean risingNext = ((double)nextLevel - level) / span >= 0.20;
                boolean longDuration = duration > 500;
                boolean steepRise = (nextLevel - maxNextLevel) / span > 0.6;
                boolean veryLongDuration = duration > 1500;
                boolean nextAbovePeak = nextLevel > 0 && maxNextLevel > 0 && ((double)nextLevel - maxNextLevel) / span > 0.20;

                // The first group keeps the sample unless it dropped from the recent peak and each
                // of the two exceptions fails. The second group then ends the cluster before a
                // sharp rise that follows a run longer than 500 with a steep jump, or longer than
                // 1500 with the next level more than 20% of span above the recent peak.
                flags[i] = (!dropFromPeak
                                || (!longRun && !wideGap && !flatNeighbors)
                                || (!wideGap && !nextBelowPeak && !risingNext))
                        && (((!longDuration || !steepRise) && (!veryLongDuration || !nextAbovePeak))
                                || !risingNext);
            }
            else
            {
                int minPrevLevel = minLevelBefore( i );

                flags[i] = ((double)level - minPrevLevel) / span > 0.08;
            }
        }

        // Scan through the flagged clusters and score each one as a
        // candidate section.
        int bi = 0;
        while (true)
        {
            // bi is the first flagged sample at or after the current position and ei the index
            // just after its run, so [bi, ei) is one cluster.
            while( bi < size() && flags[bi] == false )
            {
                bi++;
            }

            int ei = bi;
            while( ei < size() && flags[ei] )
            {
                ei++;
            }

            Segment seg = new Segment();
            int maxIndex = maxIndexInRange( bi, ei );

            int minStartLevel = minLevelBefore( bi );
            // The fall is measured from the cluster's peak down to the lowest unflagged level
            // within 3500 after its last sample.
            int minEndLevel = minLevelAfter( ei );

            seg.startTime = timeAt( bi );
            seg.endTime = timeAt( ei );
            seg.offset = offset + seg.startTime;
            seg.duration = seg.endTime - seg.startTime;
            seg.peakLevel = levelAt( maxIndex );
            seg.peakTime = timeAt( maxIndex );

            if ( bi == 0 )
            {
                // A cluster at the track start has no unflagged samples before it, so its lead-in
                // is fixed at wideMargin.
                seg.leadIn = wideMargin;
            }
            else
            {
                seg.leadIn = seg.peakLevel - minStartLevel;
            }
            seg.tailOut = seg.peakLevel - minEndLevel;

            // Duration is capped at 4000 and divided as a long, so it adds whole multiples of
            // smallStep. Example: peak 80, leadIn 30, tailOut 30, duration 2500, smallStep 20
            // gives 80 + 22.5 + 9.9 + 2 * 20 = 152.4.
            seg.score = seg.peakLevel
                    + seg.leadIn * 0.75
                    + seg.tailOut * 0.33
                    + (Math.min( (seg.duration), 4000 ) / 1000) * smallStep;
            // Because the score adds bonuses to the peak, this ratio can exceed 1.
            seg.ratio = seg.score / maxLevel;

            // Example: duration 2500 with minLength 3000 and maxLength 10000 gives 3000; the key
            // window starts at the cluster start.
            seg.clampedLength = Math.max( Math.min( seg.duration, maxLength ), minLength );
            seg.keyStart = seg.startTime;
            seg.keyEnd = seg.keyStart + seg.clampedLength;

            // Segments whose key window would run past limit are dropped, though scanning goes on.
            if( seg.keyEnd <= limit )
            {
                segs.add( seg );
            }

            // Stops after a cluster that reaches the last sample. Otherwise ei is an unflagged
            // sample, so resuming at ei + 1 skips nothing flagged.
            if (ei >= size())
            {
                break;
            }

            bi = ei + 1;
        }

        return segs;
    }

}
