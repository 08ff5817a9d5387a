/*
 * Callback for producer errors, carrying a code and a long extra value and returning a boolean.
 */
package audio.playback;

import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;

public interface ErrorListener {
   boolean onError(MediaProducerWrapper producer, int what, long extra);
}
