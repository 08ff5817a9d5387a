package ah;

/**
 * One encoding of a featured track, as the track service sends it (JSON).
 */
public class CloudTrackInfo {
    public long bitrate;
    public double duration;
    public long fileSize;
    public int profile;
    public String fileName;
}
