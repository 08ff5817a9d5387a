package ui;

/**
 * The playback state marks of a track's thumbnail: preparing, playing or non-playing.
 */
public interface ListActions {
    void markAsPreparing();
    void markAsPlaying();
    void markAsNonPlaying();
}
