package com.altarel.IMP.medialibrary;

import android.app.Activity;

import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.CompositionBuilder;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.SegmentInstruction;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

/**
 * A RealTimes video story: the items it is made of, in the order they are shown, and its theme.
 * Made playable, each photo is a 3 s scene and each video a scene of up to 6 s; the scenes fade
 * in, blend into each other over 1 s and the last fades out, over the theme's music.
 */
public class RealTimesGroup extends Story {

    /** Told how far resolving the composition has got (phase 0: preparing the assets). */
    public interface ProgressHandler {
        void realTimesGroupDidUpdateProgress(RealTimesGroup group, int phase, float value);
    }

    /** Told the composition that plays the story, or why there is none. */
    public interface CompletionHandler {
        void realTimesGroupDidResolvePlayableComposition(RealTimesGroup group, Composition composition, Throwable error);
    }

    private static final long PHOTO_SCENE_MS = 3000;
    private static final long VIDEO_SCENE_MS = 6000;
    private static final long TRANSITION_MS = 1000;

    private Theme theme;
    private long suggestedDuration;
    private int numberOfCreatedVideos;

    public RealTimesGroup(List<MediaItem> items, PropertyMap properties, boolean valid) {
        super(items, properties, valid);
    }

    @Override
    public boolean isVideoStory() {
        return true;
    }

    public synchronized Theme getTheme() {
        if (theme == null) {
            theme = new Theme(this);
        }
        return theme;
    }

    /** Only stories of a premium offer are premium; the app makes none. */
    public boolean getPremiumFlag() {
        return false;
    }

    public Date getEndDate() {
        return getEndDate(false);
    }

    /** Names the story's content: its items' assets and its music. */
    public String getSignature() {
        CRC32 crc = new CRC32();
        for (MediaItem item : getItems()) {
            crc.update(String.valueOf(item.getAssetUrl()).getBytes());
        }
        crc.update(String.valueOf(getTheme().getAudioAsset().getUri()).getBytes());
        return Long.toHexString(crc.getValue());
    }

    /** The global id a video saved of this story gets. */
    public String getGPIDForSavedRealTimes() {
        return "RT_" + getSignature();
    }

    /** The composition is made of the story's content, so it is named by the story's id. */
    public String getGPIDForSavedRealTimes(Composition composition) {
        return getGPIDForSavedRealTimes();
    }

    /** The latest video saved of this story on a device of deviceMask, or null. */
    public MediaItem getMostRecentlySavedRealTimesVideo(int deviceMask) {
        MediaLibrary library = MediaLibrary.getInstance();
        if (library == null) {
            return null;
        }
        GroupQuery query = new GroupQuery(0);
        query.addKey(new EntityKey(getGPIDForSavedRealTimes(), MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, EntityKey.EQUALS));
        MediaItem latest = null;
        for (MediaItem item : library.queryItems(query)) {
            if ((item.getDeviceTypeMask() & deviceMask) != 0 && (latest == null
                    || item.getReleaseDate().after(latest.getReleaseDate()))) {
                latest = item;
            }
        }
        return latest;
    }

    public int getNumberOfCreatedVideos() {
        return numberOfCreatedVideos;
    }

    public void setNumberOfCreatedVideos(int count) {
        numberOfCreatedVideos = count;
    }

    /** About how long resolving takes (ms): a quarter second an item. */
    public long getEstimatedTimeForResolvingPlayableComposition() {
        return getItems().size() * 250L;
    }

    /** The story's length with all its scenes, and without the overlap of the blends. */
    public void computeSuggestedDuration(Activity activity) {
        List<Segment> segments = createSegments();
        long duration = 0;
        for (Segment segment : segments) {
            duration += segment.getDuration();
        }
        suggestedDuration = duration - Math.max(0, segments.size() - 1) * TRANSITION_MS;
    }

    public long getSuggestedDuration() {
        return suggestedDuration;
    }

    public List<Segment> createSegments() {
        List<Segment> segments = new ArrayList<>();
        for (MediaItem item : getItems()) {
            if (item.isVideo()) {
                long clip = Math.min((long) (item.getPlaybackDuration() * 1000), VIDEO_SCENE_MS);
                segments.add(new VideoSegment(item, 0, clip));
            } else {
                segments.add(new PhotoSegment(item, PHOTO_SCENE_MS));
            }
        }
        return segments;
    }

    /**
     * Has the asset cache fetch or prepare the scenes' media (progress in phase 0), then lays the
     * prepared scenes out on the story's timeline. Scenes whose media could not be had are left
     * out.
     */
    public void resolvePlayableComposition(final ProgressHandler progressHandler, final CompletionHandler completionHandler,
                                           final Activity activity) {
        final HelixVideoTranscoder.Profile profile = HelixVideoTranscoder.Profile.ENHANCED;
        CacheManager.getInstance().prepareAssets(createSegments(), profile, new CacheManager.ProgressListener() {
            @Override
            public void onProgress(CacheManager mgr, float progress) {
                progressHandler.realTimesGroupDidUpdateProgress(RealTimesGroup.this, 0, progress);
            }
        }, new CacheManager.CompletionListener() {
            @Override
            public void onComplete(CacheManager mgr, List<Segment> result, boolean downloaded, Throwable error) {
                if (error != null || result == null || result.isEmpty()) {
                    completionHandler.realTimesGroupDidResolvePlayableComposition(RealTimesGroup.this, null,
                            error != null ? error : new IllegalStateException("No scene of the story could be prepared"));
                    return;
                }
                completionHandler.realTimesGroupDidResolvePlayableComposition(RealTimesGroup.this,
                        buildComposition(result, profile, activity), null);
            }
        }, false);
    }

    private Composition buildComposition(List<Segment> segments, HelixVideoTranscoder.Profile profile, Activity activity) {
        List<SegmentInstruction> instructions = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            int transition = i == 0 ? 2 : (i == segments.size() - 1 ? 3 : 1);
            instructions.add(new SegmentInstruction(segments.get(i), transition, TRANSITION_MS));
        }
        Theme theme = getTheme();
        Segment audio = new Segment(-1, new URL(theme.getAudioAsset().getUri()), 0, 0, 0, 0, null, null, 0);
        long maxDuration = theme.getDurationMs() > 0 ? theme.getDurationMs() : 0;
        return new CompositionBuilder(profile, RealTimesFilter.ORIGINAL).build(instructions,
                new ArrayList<SegmentInstruction>(), maxDuration, audio, theme.getAudioAssetType(), activity);
    }

    /** A story made on the fly from picked items: not saved in the library yet. */
    public boolean isAdHocRtGroup() {
        return getObjectID() == 0;
    }

    /** A story the curator suggested: it carries the subtype of the event it was made from. */
    public boolean isSuggestedStory() {
        return getGroupSubtype() != 0;
    }

    /** The story another app hands to the player: its items, in order, under its title. */
    public static RealTimesGroup fromStoryProxy(com.altarel.realtimes.sdksupport.StoryProxy proxy) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        for (com.altarel.realtimes.sdksupport.MediaItemProxy itemProxy : proxy.getItems()) {
            MediaItem item = MediaItem.createFromProxy(itemProxy);
            if (item != null) {
                items.add(item);
            }
        }
        RealTimesGroup group = new RealTimesGroup(items, new PropertyMap(), true);
        group.setTitle(proxy.getTitle());
        return group;
    }
}
