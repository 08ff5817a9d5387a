package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A piece of a track: its source, where in the source it starts (sourceOffset, ms) and the span
 * of the story it fills (startTime to endTime, ms).
 */
public class TrackSection {

    /**
     * Where the source is read from: a file, an asset of the app, or an http stream.
     */
    public enum SourceType {
        file,
        asset,
        httpStream
    }

    private final URL source;
    private final int sourceOffset;
    private final int startTime;
    private final int endTime;

    public TrackSection(URL source, int sourceOffset, int startTime, int endTime) {
        this.source = source;
        this.sourceOffset = sourceOffset;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public URL getSource() {
        return source;
    }

    /**
     * From the source's scheme: "asset" for assets, "http"/"https" for streams, a file otherwise.
     */
    public SourceType getSourceType() {
        String scheme = source.getScheme();
        if ("asset".equals(scheme)) {
            return SourceType.asset;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return SourceType.httpStream;
        }
        return SourceType.file;
    }

    public String getFilePath() {
        return source.getPath();
    }

    /**
     * The asset's path in the app's assets: host and path of the source, with a "?p=" query read
     * as one more path part ("asset://audio?p=10" is "audio/10").
     */
    public String getAssetPath() {
        String path = source.getHost() + source.getPath();
        return path.replace("?p=", "/");
    }

    public int getSourceOffset() {
        return sourceOffset;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public int getDuration() {
        return endTime - startTime;
    }
}
