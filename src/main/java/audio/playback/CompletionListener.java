/*
 * Callback run when a producer, given through its wrapper, finishes.
 */
package audio.playback;

import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;

public interface CompletionListener {
   void onCompletion(MediaProducerWrapper producer);
}
