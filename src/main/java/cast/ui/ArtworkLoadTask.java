package cast.ui;

import android.graphics.Bitmap;

/**
 * Loads artwork for one helper and posts the bitmap to its artwork view on the UI thread.
 */
class ArtworkLoadTask extends CastControllerDialogHelper.BitmapLoadTask {

	final CastControllerDialogHelper owner;

	ArtworkLoadTask(CastControllerDialogHelper owner) {
		// A qualified super call is required because BitmapLoadTask is an inner class of the
		// helper.
		owner.super();
		this.owner = owner;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		owner.runOnUiThread(new SetArtworkRunnable(this, bitmap));

		// Clears the slot only if a newer task has not replaced this one.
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
