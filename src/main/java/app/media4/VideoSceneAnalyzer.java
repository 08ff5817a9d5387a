/*
 * Turns a video item into scene events. It reads sample times and key frame sizes from the asset
 * stream and passes them, with the item's start time and duration, to a segment detector bounded
 * by minEventGap and maxEventLength. Each segment found becomes one SceneEvent. Missing parse
 * data, an empty segment list or any exception falls back to a prefix analyzer limited by
 * maxEventLength. The finally block closes the stream whenever it was opened.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

public class VideoSceneAnalyzer implements SceneAnalyzer {
    private long maxEventLength;
    private long minEventGap;

    /**
     * The arguments come in the order gap then length, the reverse of the field declarations.
     */
    public VideoSceneAnalyzer(long minEventGap, long maxEventLength) {
        this.minEventGap = minEventGap;
        this.maxEventLength = maxEventLength;
    }

    private List<SceneEvent> fallbackAnalyze(MediaItem item){
        // in case we don't manage to extract scenes from video - we will segment it
        Logger.debug("RP-VideoCuration", "Fallbacking to PrefixVideoSceneAnalyzer");
        PrefixVideoSceneAnalyzer prefixAnalyzer = new PrefixVideoSceneAnalyzer(maxEventLength);
        return prefixAnalyzer.analyze(item);
    }

    @Override
    public List<SceneEvent> analyze(MediaItem item) {
        InputStream stream = null;
        try {
            stream = item.getAssetUrl().openStream();
            RealTimesTrackReader reader = new RealTimesTrackReader(stream);
            long[] times = reader.getSampleTimes();
            int[] sample_sizes = reader.getKeyFrameSizes();

            // A missing array from either reader call is treated as a failed parse.
            if(times == null || sample_sizes == null) {
                Logger.warn("RP-VideoCuration", "Mp4 parsing failed");
                return fallbackAnalyze(item);
            }

            // The release date gives the absolute start in ms. The playback duration is scaled by
            // 1000 and truncated, so 12.5 becomes 12500 ms.
            long start_time = item.getReleaseDate().getTime();
            long video_duration_ms = (long) (item.getPlaybackDuration() * 1000.0);
            SegmentDetector segmentDetector = new SegmentDetector(times, sample_sizes, start_time, video_duration_ms,
                    minEventGap, maxEventLength);
            List<SegmentDetector.Segment2> segments = segmentDetector.buildSegments();
            if(segments.size() == 0) {
                Logger.warn("RP-VideoCuration", "Video scene detection found no events");
                return fallbackAnalyze(item);
            }
            List<SceneEvent> events = new ArrayList<>();
            for(SegmentDetector.Segment2 s : segments)
                events.add(new SceneEvent(item, s.getClipStart(), s.getClipDuration(),s.getNormalizedScore(), s.getAbsoluteStart()));
            return events;
        } catch(Exception e) {
            Logger.error("RP-VideoCuration", e.getMessage(), e);
            return fallbackAnalyze(item);
        } finally {
            // Errors raised while closing are swallowed, so they cannot replace the events or the
            // fallback result.
            if(stream != null) {
                try {
                    stream.close();
                } catch (Exception e){}
            }
        }
    }
}
