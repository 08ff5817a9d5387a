/*
 * Callbacks the cast dialog helper needs from its host dialog.
 */
package cast.ui;

public interface CastControllerHost {
	void setPlaybackState(int state);
	void updateControls();
	int resolveIconResource(int iconResId);
	CastSession getCastSession();
}
