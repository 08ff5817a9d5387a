/*
 * Loads cast artwork through the helper's background task, then posts the decoded bitmap to the
 * helper's artwork view on the owner activity's UI thread.
 */
package cast.ui;

import android.app.Dialog;
import android.graphics.Bitmap;

class ArtworkLoadTask<T extends Dialog & CastControllerHost> extends CastControllerDialogHelper<T>.BitmapLoadTask {

	final CastControllerDialogHelper<T> owner;

	ArtworkLoadTask(CastControllerDialogHelper<T> owner) {
		owner.super();
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		owner.runOnUiThread(new SetArtworkRunnable(this, bitmap));

		// Only clears the field if setArtwork has not since replaced this task with a newer one.
		if (this == owner.artworkTask) {
			owner.artworkTask = null;
		}
	}

	class SetArtworkRunnable implements Runnable {

		final Bitmap bitmap;

		final ArtworkLoadTask task;

		SetArtworkRunnable(ArtworkLoadTask task, Bitmap bitmap) {
			this.task = task;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			task.owner.artworkView.setImageBitmap(bitmap);
		}
	}
}
