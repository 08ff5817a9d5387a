/*
 * Callbacks for playback state changes, progress, frame size and recording progress.
 */
package audio.playback;

public interface PlaybackListener {
   void onPlaybackPaused();

   void onPlaybackProgressUpdate(long position, long duration);

   void onPlaybackSizeUpdate(int width, int height);

   void onPlaybackStarted(boolean started);

   void onPlaybackStopped(boolean stopped);

   void onRecordingProgressUpdate(int progress);
}
