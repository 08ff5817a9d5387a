/*
 * The background step of starting a preview: if the controller's player is busy, it stops the
 * player and waits up to 500 ms. Then, unless the wait failed, the handler is gone or the player
 * was released, it posts a PreviewPostTask to the controller's handler.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

class PreviewStartTask implements Runnable {
	final FeaturedTracksViewController owner;
	final MediaItem item;

	PreviewStartTask(FeaturedTracksViewController controller, MediaItem item) {
		this.owner = controller;
		this.item = item;
	}

	@Override
	public void run() {
		boolean shouldContinue = true;

		if (owner.previewPlayer != null && !owner.previewPlayer.isIdle()) {
			// the player is busy, so stop it first
			owner.previewPlayer.stop();
			shouldContinue = owner.previewPlayer.awaitStop(500);
		}
		if (shouldContinue && owner.handler != null && owner.previewPlayer != null
				&& !owner.previewPlayer.isReleased()) {
			owner.handler.post(new PreviewPostTask(this));

		}
	}
}
