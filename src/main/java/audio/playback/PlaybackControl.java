/*
 * Common lifecycle for players and recorders: prepare, start, pause, stop and release, plus
 * seeking and listeners for preparation, errors, completion and seeks.
 */
package audio.playback;

public interface PlaybackControl {
   void clearListeners();

   boolean isPlaying();

   void pause();

   void prepare();

   void release();

   void seekTo(int position);

   void setCompletionListener(CompletionListener listener);

   void setErrorListener(ErrorListener listener);

   void setPreparedListener(PreparedListener listener);

   void setSeekListener(SeekListener listener);

   void start();

   void stop();
}
