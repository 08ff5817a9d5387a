/*
 * Extends the playback control with setting a position as a long.
 */
package audio.playback;

public interface TimedPlaybackControl extends PlaybackControl {
   void setPosition(long position);
}
