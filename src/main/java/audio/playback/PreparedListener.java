/*
 * Callback telling whether a producer's preparation succeeded.
 */
package audio.playback;

import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;

public interface PreparedListener {
   void onPrepared(MediaProducerWrapper producer, boolean success);
}
