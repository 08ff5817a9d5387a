/*
 * Callback run when a producer finishes a seek operation.
 */
package audio.playback;

import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;

public interface SeekListener {
   void onSeekComplete(MediaProducerWrapper producer);
}
