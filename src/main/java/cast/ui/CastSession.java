package cast.ui;

import android.content.Context;

import com.gallavio.client.controller.Cast;

/**
 * Playback session used by the cast controller dialogs to drive the cast device
 * and to receive its events.
 */

public interface CastSession {
	/**
	 * Playback session the cast controller dialogs use to control the device.
	 */
	int getIconResId();
	/**
	 * Its value is passed to the host's setPlaybackState.
	 */
	int getDeviceType();
	void addListener(Cast.CastListener castListener);
	void togglePlayback();
	boolean isPlaying();
	void attach(Context context);
	void removeListener(Cast.CastListener castListener);
}
