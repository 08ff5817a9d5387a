package app.media4;

import android.content.Context;

import com.altarel.realtimes.MediaItem;

import logging.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to detect scenes within a video by splitting the video
 * into smaller scene based on scene size by analyzing the video.
 */
public class SceneDetector implements ClipSegmenter
{
	private long minDuration, maxDuration;
	private Context context;

	/**
	 * Constructs a video segmenter
	 * 
	 * @param context
	 *        the android activity context object
	 * @param min
	 *        minimum scene duration in milliseconds
	 * @param max
	 *        maximum scene duration in milliseconds
	 */
	public SceneDetector(Context context, long min, long max)
	{
		this.minDuration = min;
		this.maxDuration = max;
		this.context = context;
	}
	
	/**
	 * Produces one segment from the single-segment planner, capped at maxDuration.
	 */
	private List<ScoredTimeRange> fallbackScenes(MediaItem item)
	{
		SingleSegmentPlanner p = new SingleSegmentPlanner(maxDuration);
		return p.segment(item);
	}
	
	@Override
	/**
	 * Segments the video and returns a list of scenes.
	 * 
	 * @param item
	 *        the video media item
	 * @return the list of {@link ScoredTimeRange}; if the video can't be analyzed or no events are found,
	 *         the scenes of the fallback planner are returned
	 */
	public List<ScoredTimeRange> segment(MediaItem item)
	{
		InputStream videoInputStream = null;
		try
		{
			videoInputStream = context.getContentResolver().openInputStream(item.getAssetUri());
			VideoCurationTrackReader reader = new VideoCurationTrackReader(videoInputStream);
			long[] videoSampleTimes = reader.getSampleTimes();
			int[] frameSampleSizes = reader.getKeyFrameSizes();
			// Without sample times or key-frame sizes no analysis is possible.
			if (videoSampleTimes == null || frameSampleSizes == null)
			{
				return fallbackScenes(item);
			}
			// A null creation date throws here and ends in the fallback.
			long videoCreationDate = item.getCreationDate().getTime();
			long videoDuration = item.getDuration();
			LevelSegmenter segmenter = new LevelSegmenter(videoSampleTimes, frameSampleSizes, videoCreationDate,
			        videoDuration, minDuration, maxDuration);
			List<LevelSegmenter.Segment> segments = segmenter.computeSegments();
			if (segments.size() == 0)
			{
				Logger.log("RP-VideoCuration", "Video scene detection found no events");
				return fallbackScenes(item);
			} else
			{
				List<ScoredTimeRange> scenes = new ArrayList<ScoredTimeRange>();
				for (LevelSegmenter.Segment seg : segments)
				{
					// Makes one scene per segment, in the segmenter's order.
					ScoredTimeRange s = new ScoredTimeRange(item, seg.getKeyStart(), seg.getClampedLength(), seg.getRatio(), seg.getOffset());
					
					scenes.add(s);
				}
				return scenes;
			}
		} catch (Exception e)
		{
			return fallbackScenes(item);
		} finally
		{
			// If the stream never opened, the failing close on null is swallowed here too.
			try {
				videoInputStream.close();
			} catch(Exception e) {
				
			}
		}

	}
}
