/*
 * Builds and updates the view of a cast controller dialog for a host that is both a Dialog and a
 * CastControllerHost. The host calls onCreate, then createView, and onStop when leaving; the show
 * and hide methods only touch views bound in createView. Every view change goes through
 * runOnUiThread, which drops it when the dialog has no owner activity. Artwork downloads run on a
 * BitmapLoadTask, and onStop cancels any pending one.
 */
package cast.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.TintHelper;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.LogUtils;
import com.gallavio.zefiro.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The type bound lets one owner reference supply both Dialog members (context, views, owner
 * activity) and the host callbacks.
 */
public class CastControllerDialogHelper<T extends Dialog & CastControllerHost> {

	private final T owner;
	private Drawable pauseDrawable;
	private Drawable playDrawable;

	ImageView artworkView;
	/**
	 * Fetch currently in flight, or null; package-private so ArtworkLoadTask can clear it on
	 * completion.
	 */
	CastControllerDialogHelper<T>.BitmapLoadTask artworkTask;
	private Uri artworkUri;
	private View iconContainer;
	private View textContainer;

	/**
	 * Registered in onCreate and removed in onStop, so the same instance must reach both.
	 */
	private Cast.CastListener castListener;
	private ProgressBar progressBar;
	private ImageView playPauseView;
	private TextView emptyView;
	private TextView titleView;
	private TextView subtitleView;

	public CastControllerDialogHelper(T owner) {
		this.owner = owner;
	}

	private int getAccentColor() {
		return owner.getContext().getResources().getColor(R.color.custom_accent);
	}

	/**
	 * Both icons get the same filter built from the accent color; until this runs the drawable
	 * fields are null.
	 */
	private void initDrawables() {
		int color = getAccentColor();

		ColorFilter filter = TintHelper.createColorFilter(color);

		pauseDrawable = owner.getContext()
						.getResources()
						.getDrawable(R.drawable.chromecast_ic_media_route_controller_pause);
		pauseDrawable.setColorFilter(filter);

		playDrawable = owner.getContext()
						.getResources()
						.getDrawable(R.drawable.chromecast_ic_media_route_controller_play);
		playDrawable.setColorFilter(filter);
	}

	/**
	 * Without an owner activity the runnable is dropped after a debug log, so the UI update is
	 * lost rather than queued.
	 */
	final void runOnUiThread(Runnable runnable) {
		Activity activity = owner.getOwnerActivity();
		if (activity == null) {
			LogUtils.debug("CastControllerDialogHelper", "unable to find owner activity, not running the ui manipulation runnable");
			return;
		}
		activity.runOnUiThread(runnable);
	}

	private void setProgressVisible(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Toggles playback, then posts an icon refresh that reads isPlaying at the moment the runnable
	 * runs.
	 */
	private void setupPlayPauseButton() {
		playPauseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				owner.getCastSession().togglePlayback();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!owner.getCastSession().isPlaying()) {
							playPauseView.setImageDrawable(pauseDrawable);
						} else {
							playPauseView.setImageDrawable(playDrawable);
						}
					}
				});
			}
		});
	}

	/**
	 * Keeps the button and the progress bar exclusive: showing one hides the other. INVISIBLE
	 * keeps the button's layout space.
	 */
	private void setPlayPauseVisible(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playPauseView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				setProgressVisible(!visible);
			}
		});
	}

	/**
	 * Connect and ready events push the session's device type to the host as the playback state;
	 * ready also has the host refresh its controls first. Disconnect and connection changes are
	 * ignored.
	 */
	private Cast.CastListener createCastListener(final CastSession castSession) {

		return new Cast.CastListener() {

			@Override
			public void onConnect() {

				int state = castSession.getDeviceType();
				owner.setPlaybackState(state);
			}

			@Override
			public void onDisconnect() {

			}

			@Override
			public void onConnectionChanged(boolean connected) {

			}

			@Override
			public void onReady() {

				owner.updateControls();
				int state = castSession.getDeviceType();
				owner.setPlaybackState(state);
			}
		};
	}

	/**
	 * When the flag is true the artwork, icon and text containers and the play/pause button become
	 * GONE and the empty view shows the text; when false the containers become VISIBLE, the empty
	 * view GONE, and the button is left alone.
	 */
	private void setMediaInfoState(final boolean visible, String text) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int visibility = visible ? View.GONE : View.VISIBLE;
				artworkView.setVisibility(visibility);
				iconContainer.setVisibility(visibility);
				textContainer.setVisibility(visibility);
				emptyView.setText(text);
				emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
				if (visible) {
					playPauseView.setVisibility(visibility);
				}
			}
		});
	}

	/**
	 * Looks up the platform dialog title by its android id at run time; if the view is not found
	 * only a log line is written.
	 */
	private void hideTitle() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int resourceId = owner.getContext()
								.getResources()
								.getIdentifier("title", "id", "android");
				View title = owner.findViewById(resourceId);
				if (title != null) {
					LogUtils.debug("CastControllerDialogHelper", "hiding title ");
					title.setVisibility(View.GONE);
				} else {
					LogUtils.debug("CastControllerDialogHelper", "title not found, unable to hide it");
				}
			}
		});
	}

	private void hideTitleDivider() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int resourceId = owner.getContext()
								.getResources()
								.getIdentifier("titleDivider", "id", "android");
				View title = owner.findViewById(resourceId);
				if (title != null) {
					LogUtils.debug("CastControllerDialogHelper", "hiding title divider");
					title.setVisibility(View.GONE);
				} else {
					LogUtils.debug("CastControllerDialogHelper",
									"title divider not found, unable to hide it");
				}
			}
		});
	}


	public void hidePlayPause() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playPauseView.setVisibility(View.INVISIBLE);
			}
		});
		setProgressVisible(false);
	}

	/**
	 * Passes false: the media containers are shown and the empty view, though given the text, is
	 * hidden.
	 */
	public void showEmptyMediaInfo() {
		setMediaInfoState(false, Controller.getInstance()
						.getSourceManager()
						.getString("chromecast_no_media_info"));
	}

	/**
	 * Passes true: the media containers go away and the empty view shows the no-media message.
	 */
	public void hideMediaInfo() {

		setMediaInfoState(true, Controller.getInstance()
						.getSourceManager()
						.getString("chromecast_no_media_info"));

	}

	/**
	 * The drawable swap and the visibility change are two separate UI-thread requests, made in
	 * call order.
	 */
	public void showPlayButton() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playPauseView.setImageDrawable(playDrawable);
			}
		});
		setPlayPauseVisible(true);
	}

	public void hideControls() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playPauseView.setVisibility(View.INVISIBLE);
			}
		});
		setProgressVisible(false);
	}

	/**
	 * Here the visibility change is requested from inside the runnable, after the drawable is set.
	 */
	public void showPauseButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playPauseView.setImageDrawable(pauseDrawable);
				setPlayPauseVisible(true);
			}
		});
	}

	/**
	 * A cancelled AsyncTask calls onCancelled instead of onPostExecute, so its bitmap is never
	 * set; cancel(true) also interrupts the worker thread.
	 */
	public void onStop() {
		LogUtils.debug("CastControllerDialogHelper", "onStop");
		CastSession castSession = owner.getCastSession();
		if (castSession != null) {
			castSession.removeListener(castListener);
		}

		if (artworkTask != null) {
			artworkTask.cancel(true);
			artworkTask = null;
		}
	}

	/**
	 * The host-resolved icon is shown at once as a placeholder, and -1 clears the view. A download
	 * starts only for a new non-null URI, cancelling any previous one. Example: two calls with the
	 * same URI refresh the placeholder twice but start one task.
	 */
	public void setArtwork(Uri artworkUri) {

		final int iconResId = owner.resolveIconResource(owner.getCastSession().getIconResId());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iconResId == -1) {
					artworkView.setImageDrawable(null);
				} else{
					artworkView.setImageResource(iconResId);
				}
			}
		});

		if (this.artworkUri != null && this.artworkUri.equals(artworkUri)) {
			return;
		}

		// Stored before the null check, so passing null resets the cache and the next non-null URI
		// always loads.
		this.artworkUri = artworkUri;

		if (artworkUri == null) {
			return;
		}

		if (artworkTask != null) {
			artworkTask.cancel(true);
		}
		artworkTask = new ArtworkLoadTask<>(this);
		artworkTask.execute(this.artworkUri);
	}

	/**
	 * setArtwork runs inside the UI runnable, so its own posts come from the main thread.
	 */
	public void setMetadata(final String title, final String subtitle, final Uri artworkUri) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleView.setText(title);
				subtitleView.setText(subtitle);
				setArtwork(artworkUri);
			}
		});
	}



	/**
	 * Must follow onCreate, since it reads the session and the click handler uses the tinted
	 * drawables. It hides the platform title and divider, then asks the host to refresh controls
	 * and apply the device type as playback state.
	 */
	public View createView() {

		View v = owner.getLayoutInflater().inflate(R.layout.dialogmediaroute, null);
		artworkView = (ImageView) v.findViewById(R.id.iconView);
		iconContainer = v.findViewById(R.id.iconContainer);
		textContainer = v.findViewById(R.id.textContainer);

		playPauseView = (ImageView) v.findViewById(R.id.playPauseView);
		titleView = (TextView) v.findViewById(R.id.titleView);
		subtitleView = (TextView) v.findViewById(R.id.subTitleView);
		progressBar = (ProgressBar) v.findViewById(R.id.loadingView);
		emptyView = (TextView) v.findViewById(R.id.emptyView);

		hideTitle();
		hideTitleDivider();

		owner.updateControls();
		int deviceType = owner.getCastSession().getDeviceType();
		owner.setPlaybackState(deviceType);


		setupPlayPauseButton();
		return v;
	}

	public void hidePlayPauseView() {
		setPlayPauseVisible(false);
	}


	/**
	 * Inner task so it can reach the helper's owner; subclasses supply onPostExecute. The no-arg
	 * constructor sets a 0x0 target, which skips scaling.
	 */
	abstract class BitmapLoadTask extends AsyncTask<Uri, Void, Bitmap> {
		private final int targetWidth;
		private final int targetHeight;

		public BitmapLoadTask() {
			this(0, 0);
		}

		public BitmapLoadTask(int targetWidth, int targetHeight) {
			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;
		}

		/**
		 * Scales by the smaller of the two ratios so the result fits the target with its aspect
		 * ratio kept, rounding to the nearest pixel. Example: 400x200 into 100x100 gives factor
		 * 0.25, so 100x50.
		 */
		private Bitmap scaleBitmap(Bitmap bitmap) {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			int widthDifference = bitmapWidth - targetWidth;
			int heightDifference = bitmapHeight - targetHeight;

			if (widthDifference == 0 && heightDifference == 0)
				return bitmap;

			float scaleFactor;
			if (widthDifference > 0 || heightDifference > 0) {
				scaleFactor = Math.min((float) targetWidth / (float) bitmapWidth,
								(float) targetHeight / (float) bitmapHeight);
			} else {
				scaleFactor = Math.min((float) targetWidth / (float) bitmapWidth,
								(float) targetHeight / (float) bitmapHeight);
			}

			return Bitmap.createScaledBitmap(bitmap,
							(int) (bitmapWidth * scaleFactor + 0.5f),
							(int) (bitmapHeight * scaleFactor + 0.5f),
							false);
		}

		/**
		 * Uses the shared thread pool instead of the serial default executor, so this load does
		 * not queue behind other AsyncTasks.
		 */
		public void execute(Uri uri) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
		}

		@Override
		protected Bitmap doInBackground(Uri... prms) {
			if (prms.length != 1 || prms[0] == null) {
				return null;
			}

			// Resolved up front because both the non-200 and the I/O failure paths decode this
			// icon.
			final int resourceId = owner.resolveIconResource(owner.getCastSession().getIconResId());
			if (resourceId == -1) {
				return null;
			}

			URL url = null;
			try {
				url = new URL(prms[0].toString());
			} catch (MalformedURLException e) {
				return null;
			}

			HttpURLConnection connection = null;
			Bitmap result = null;
			try {
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				int responseCode = connection.getResponseCode();
				if (responseCode == 200) {
					BufferedInputStream buffer = new BufferedInputStream(connection.getInputStream());
					result = BitmapFactory.decodeStream(buffer);
				} else {
					result = BitmapFactory.decodeResource(owner.getContext().getResources(),
									resourceId);
				}

				if (targetWidth > 0 && targetHeight > 0) {
					result = scaleBitmap(result);
				}
				return result;

			} catch (IOException e) {
				// Recover by using default bitmap;
				result = BitmapFactory.decodeResource(owner.getContext()
								.getResources(), resourceId);

				if (targetWidth > 0 && targetHeight > 0) {
					result = scaleBitmap(result);
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			return result;
		}
	}


	/**
	 * Attaches the session to the context, prepares the tinted drawables and registers the
	 * listener that onStop removes.
	 */
	public void onCreate(Context context) {
		LogUtils.debug("CastControllerDialogHelper", "onCreate");
		CastSession castSession = owner.getCastSession();
		castSession.attach(context);

		initDrawables();
		castListener = createCastListener(castSession);
		castSession.addListener(castListener);
	}

	public void clearMediaInfo() {
		setMediaInfoState(true, Controller.getInstance()
						.getSourceManager()
						.getString("chromecast_no_media_info"));
	}
}
