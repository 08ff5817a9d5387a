/*
 * Scores photos and videos for quality and stores the result on each MediaItem as CurationInfo.
 * curateItems walks the list once on the caller's thread. Photos are decoded and analyzed with one
 * shared face detector, or given fixed fallback values when they cannot be loaded, and are flagged
 * non-personal when they look like screenshots. Videos are split into scenes, and only the
 * highest-scoring scenes are kept. The listener hears start, per-item progress and completion, and
 * the detector is released whether or not an item fails.
 */
package com.altarel.realtimes;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.vision.face.FaceDetector;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import app.media4.BitmapLoader;
import app.media4.FaceScorer;
import app.media4.ImageQualityAnalyzer;
import app.media4.LocalPhotoAnalysis;
import app.media4.ClipInfo;
import app.media4.ScoredTimeRange;
import app.media4.SceneDetector;
import logging.Logger;

public class Curator {

    public final static int SCENE_COUNT_LIMIT = 10;

    private Context context;

    /**
     * The key is validated before any state is set, so a failing check leaves no instance.
     */
    public Curator(Context context) throws InvalidSDKKeyException {
        RealTimesSDK.validateKey();
        this.context = context;
    }

    /**
     * Returns -Float.MAX_VALUE for an empty array, so a video with no detected scenes gets that as
     * its score.
     */
    private float maxScore(VideoSegmentScore[] sceneScores) {
        float max = -Float.MAX_VALUE;
        for (VideoSegmentScore seg : sceneScores) {
            if (seg.getScore() > max) {
                max = seg.getScore();
            }
        }
        return max;
    }

    private CurationInfo curateVideo(MediaItem item) {

        Uri uri = item.getAssetUri();

        // Only content: and file: URIs are analyzed; any other video gets null curation info.
        if (!(com.altarel.util.UriUtils.isContentUri(uri) || com.altarel.util.UriUtils.isFileUri(uri))) {
            return null;
        }

        SceneDetector detector = new SceneDetector(context, 5000L, 5000L);

        List<ScoredTimeRange> rawscenes = detector.segment(item);

        // Keep only the highest-scoring scenes
        List<ScoredTimeRange> topScenes = topScenes(rawscenes);

        VideoSegmentScore[] sceneScores = toScores(topScenes);

        // Video results are tagged version "1c" and are never non-personal.
        return new CurationInfo(maxScore(sceneScores), sceneScores, "1c", false);

    }

    private List<ScoredTimeRange> topScenes(List<ScoredTimeRange> rawscenes) {

        // Sorts the detector's list in place, highest score first, and returns a view of its first
        // SCENE_COUNT_LIMIT entries rather than a copy; if there are fewer scenes than the limit,
        // all are kept.
        Collections.sort(rawscenes, Collections.reverseOrder(new Comparator<ScoredTimeRange>() {
            @Override
            public int compare(ScoredTimeRange o1, ScoredTimeRange o2) {
                return Double.compare(o1.getScore(), o2.getScore());
            }
        }));

        return rawscenes.subList(0, Math.min(SCENE_COUNT_LIMIT, rawscenes.size()));
    }

    private static boolean isMediaUri(Uri uri) {
        return com.altarel.util.UriUtils.isContentUri(uri) || com.altarel.util.UriUtils.isFileUri(uri);
    }

    /**
     * A name without a dot gives lastIndexOf -1, so the whole name is tested as the extension.
     * "IMG_1.PNG" matches by extension and "Screenshot_x.jpg" by prefix, both case-insensitively.
     */
    private static boolean isScreenshotName(String filename) {
        String extension = filename.substring(filename.lastIndexOf('.') + 1);
        return filename.toLowerCase().startsWith("screenshot_") || extension.toLowerCase().equals("png");
    }

    private boolean isScreenshot(MediaItem mi) {

        boolean result = false;

        try{

            Uri uri = mi.getAssetUri();


            if(com.altarel.util.UriUtils.isFileUri(uri)) {
                result = isScreenshotName(uri.getLastPathSegment());
            } else if(com.altarel.util.UriUtils.isContentUri(uri)) {
                ContentResolver cr = context.getContentResolver();
                {

                    try (InputStream in = cr.openInputStream(uri)) {

                        byte[] buf = new byte[4];

                        // A stream shorter than four bytes, or a short read, leaves the item
                        // marked personal.
                        int len = in.read(buf, 0, 4);
                        if (len == buf.length) {
                            // PNG file signature
                            if (buf[0] == (byte) 0x89 && buf[1] == 'P' && buf[2] == 'N' && buf[3] == 'G') {
                                result = true;
                            }
                        }
                    }
                }

            } else if("rtexternal".equals(uri.getScheme())) {
                // Items under the "rtexternal" scheme are judged by their last path segment name,
                // in the same way as file URIs.
                if(uri.getLastPathSegment() != null) {
                    result = isScreenshotName(uri.getLastPathSegment());
                }
            }
        } catch(Exception ex) {
            // Any failure, including an unreadable stream, is logged and counts as not a
            // screenshot.
            Logger.warn("RP-VideoCuration", "isScreenshot failed, assuming false ", ex);
        }

        return result;
    }

    private VideoSegmentScore[] toScores(List<ScoredTimeRange> scenes) {

        VideoSegmentScore[] sceneScores = new VideoSegmentScore[scenes.size()];

        for(int i=0; i<scenes.size(); i++) {
            ScoredTimeRange scene = scenes.get(i);
            sceneScores[i] = new VideoSegmentScore(scene.getStartTime(), scene.getEndTime(), (float)scene.getScore());
        }

        return sceneScores;
    }

    private Bitmap loadBitmap(MediaItem item) {

        Bitmap bm = null;

        try {
            Uri uri = item.getAssetUri();
            // Unsupported URIs and any loading exception both return null, which curateItems turns
            // into the fallback analysis.
            if(!isMediaUri(uri)) return null;

            bm = new BitmapLoader().load(uri, context.getContentResolver());
        } catch(Exception ex) {}

        return bm;
    }

    public void curateItems(List<MediaItem> items, Map<String,Object> options, OnCurationListener listener) {

        if(listener != null) {
            listener.onCurationStarted(this);
        }

        // Progress is reported before incrementing, so n items report 0, 1/n, up to (n-1)/n; an
        // empty list skips progress but still reports completion.
        double total = items.size();
        double completed = 0;

        FaceDetector faceDetector = FaceScorer.createDefaultDetector();

        try {
            for (MediaItem item : items) {

                CurationInfo info;

                if (item.getMediaType() == MediaType.PHOTO) {
                    Bitmap bm = loadBitmap(item);
                    ClipInfo clipInfo;
                    // Bitmap will be null for missing Library items
                    if(bm != null) {
                        Logger.debug("RP-VideoCuration",  item.getTitle() + "");

                        clipInfo = new ImageQualityAnalyzer(bm, faceDetector).analyze();
                    } else {
                        // These fixed values let a photo still receive curation info when its
                        // bitmap cannot be loaded.
                        byte[] empty = new byte[8];
                        clipInfo = new LocalPhotoAnalysis(0.181f, -1.0f, new Signature(empty), null);
                    }

                    // Screenshot detection runs for every photo, whether or not its bitmap loaded.
                    boolean nonPersonal = isScreenshot(item);
                    info = new CurationInfo(clipInfo, nonPersonal);
                } else {
                    info = curateVideo(item);
                }
                item.setCurationInfo(info);

                if(listener != null) {
                    listener.onCurationProgress(this, completed / total);
                }
                completed += 1;


            }

            // An exception from any item skips this callback, though the finally block still
            // releases the detector.
            if(listener != null) {
                listener.onCurationCompleted(this);
            }
        } finally {
            faceDetector.release();
        }

    }

    /**
     * Curates the story's items the same way as curateItems, writing the results onto those items.
     */
    public void curateStory(Story story, Map<String,Object> options, OnCurationListener listener) {

        curateItems(story.getItems(), options, listener);

    }

    public interface OnCurationListener {

        void onCurationStarted(Curator curator);

        void onCurationProgress(Curator curator, double progress);

        void onCurationCompleted(Curator curator);
    }


}
