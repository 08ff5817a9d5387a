/*
 * Callback reporting a position given as a long value.
 */
package audio.playback;

public interface PositionListener {
   void onPosition(long position);
}
