/*
 * A step posted to the handler that asks the owning controller to load the preview URL for the
 * start task's item and prints any exception.
 */
package app.media4;

class PreviewPostTask implements Runnable {
	final PreviewStartTask startTask;

	PreviewPostTask(PreviewStartTask t) {
		this.startTask = t;
	}

	@Override
	public void run() {
		try {
			startTask.owner.loadPreviewUrl(startTask.item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
