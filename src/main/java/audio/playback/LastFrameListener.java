/*
 * Callback that receives a saved frame as a Bitmap.
 */
package audio.playback;

import android.graphics.Bitmap;

public interface LastFrameListener {
   void onLastFrameSaved(Bitmap frame);
}
