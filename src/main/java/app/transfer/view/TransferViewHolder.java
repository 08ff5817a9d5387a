/*
 * Drives one transfer row built from a root view. The setters look up each child view by id on
 * every call and update its text, images, visibility or progress, and the click methods expose the
 * card and the pause, resume and retry buttons as Rx streams. bindThumbnail keeps the thumbnail
 * area in step with the item: it caches the last thumbnail key and path, so a rebind with the same
 * values reuses the existing thumbnail view and does not reattach the same image. The pause,
 * resume and retry buttons are either shown one at a time or all hidden.
 */
package app.transfer.view;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.media.plugin.MediaTypePlugin;
import app.media.plugin.MediaTypePluginRegistry;
import app.screen.ScreenView;

import com.gallavio.android.mediatype.audio.OperationMusicThumbnailView;
import com.gallavio.android.mediatype.file.FileOperationThumbnailView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Progress;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;

import com.jakewharton.rxbinding2.view.RxView;

public class TransferViewHolder {

    private final View rootView;

    /**
     * Path last attached to the current thumbnail view. It is null after a detach, or after a new
     * view has replaced the old one.
     */
    private String thumbnailPath;
    /**
     * Key of the plugin whose thumbnail view now fills the container; null until the first
     * non-null key is bound.
     */
    private String thumbnailKey;
    /**
     * Passed to each plugin when it builds a thumbnail view.
     */
    private final ScreenView transferSource;

    public TransferViewHolder(ScreenView transferSource, View rootView) {
        this.transferSource = transferSource;
        this.rootView = rootView;
    }

    private void applyFileName(ThumbnailView thumbnailView, String fileName) {
        // Add the file name for FileOperationThumbnailView
        if (thumbnailView instanceof FileOperationThumbnailView) {
            if (StringUtils.isNotNullNorEmpty(fileName)) {
                ((FileOperationThumbnailView)thumbnailView).setFileName(fileName);
            }
        }
    }

    private void applyColorFromSize(ThumbnailView thumbnailView, Long size) {
        // Add the color by media size for OperationMusicThumbnailView
        if (thumbnailView instanceof OperationMusicThumbnailView) {
            if (size != null) {
                ((OperationMusicThumbnailView)thumbnailView).setColorFromSize(size);
            }
        }
    }

    private void applyThumbnailPath(ThumbnailView thumbnailView, String thumbnailPath) {
        // A null view comes from a null key in loadThumbnail, so there is nothing to attach to.
        if (thumbnailView == null) {
            return;
        }

        // A null path detaches the image and clears the cache, so a later non-null path is always
        // attached again.
        if (thumbnailPath == null) {
            thumbnailView.attachThumbnail(null, null);
            this.thumbnailPath = null;
            return;
        }

        // For example, binding "a.jpg" twice attaches it once, and binding "b.jpg" afterwards
        // attaches again.
        if (thumbnailPath.equals(this.thumbnailPath)) {
            return;
        }

        thumbnailView.attachThumbnail(thumbnailPath, null);
        this.thumbnailPath = thumbnailPath;
    }

    private ThumbnailView loadThumbnail(String thumbnailKey) {
        ViewGroup thumbnailContainer = rootView.findViewById(R.id.transferview_thumbnail);

        // A null key leaves the container and the cached key as they are and returns null, which
        // makes every apply step in bindThumbnail do nothing.
        if (thumbnailKey == null) {
            return null;
        }

        // Reuses the first child of the container, which is the view added when this key was first
        // bound.
        if (thumbnailKey.equals(this.thumbnailKey)) {
            // The thumbnail is already in place
            return (ThumbnailView) thumbnailContainer.getChildAt(0);
        }

        // Each new key creates a fresh view from the plugin matched to that key, and that view
        // replaces anything already in the container.
        MediaTypePlugin plugin = MediaTypePluginRegistry.findPlugin(thumbnailKey);
        ThumbnailView thumbnailView = plugin.createThumbnailView(transferSource);
        View thumbnailRootView = (View) thumbnailView.getThumbnailView();

        thumbnailContainer.removeAllViews();
        thumbnailContainer.addView(thumbnailRootView);

        this.thumbnailKey = thumbnailKey;
        // Cleared because the new view has no image yet. Without this, a rebind with a new key but
        // the same path would skip the attach: for example, key A with path p followed by key B
        // with path p must still attach p to B's view.
        this.thumbnailPath = null;

        return thumbnailView;
    }


    /**
     * Each call builds a new stream from RxView.clicks, which sets the view's click listener on
     * subscription, so only the most recent subscriber to a given view receives clicks.
     */
    public Observable<Object> cardClicks() {
        return RxView.clicks((CardView) rootView.findViewById(R.id.transferview_card));
    }

    public Observable<Object> pauseClicks() {
        return RxView.clicks((ImageButton) rootView.findViewById(R.id.transferview_control_button_pause));
    }

    public Observable<Object> resumeClicks() {
        return RxView.clicks((ImageButton) rootView.findViewById(R.id.transferview_control_button_resume));
    }

    public Observable<Object> retryClicks() {
        return RxView.clicks((ImageButton) rootView.findViewById(R.id.transferview_control_button_retry));
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * GONE removes the buttons from the layout, unlike the INVISIBLE used by the other visibility
     * setters.
     */
    public void hideControlButtons() {
        rootView.findViewById(R.id.transferview_control_button_resume).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_pause).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_retry).setVisibility(View.GONE);
    }

    public void setDetailsText(String text) {
        TextView textView = rootView.findViewById(R.id.transferview_details);
        textView.setText(text);
    }

    public void setErrorImageResource(int errorImageResource) {
        ImageView imageView = rootView.findViewById(R.id.transferview_errorimage);
        imageView.setImageResource(errorImageResource);
    }

    public void setErrorImageVisible(boolean errorVisible) {
        ImageView imageView = rootView.findViewById(R.id.transferview_errorimage);
        // INVISIBLE keeps the image's space in the layout, so hiding it does not shift
        // neighbouring views.
        imageView.setVisibility(errorVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setProgressState(Progress progress) {
        ProgressBar progressBar = rootView.findViewById(R.id.transferview_progress);

        // A null progress switches the bar to indeterminate and sets it to 0. Otherwise, for
        // example at 42 percent, the bar becomes determinate at 42.
        boolean indeterminate = progress == null;
        progressBar.setIndeterminate(indeterminate);

        int percent = progress != null ? progress.getPercent() : 0;

        // The two-argument setProgress, which animates the change, exists only from API level 24
        // (N), so older releases use the plain setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(percent, true);
        } else {
            progressBar.setProgress(percent);
        }
    }

    public void setProgressIndeterminate(boolean indeterminate) {
        ProgressBar progressBar = rootView.findViewById(R.id.transferview_progress);
        progressBar.setIndeterminate(indeterminate);
    }

    public void setProgressVisible(boolean progressVisible) {
        ProgressBar progressBar = rootView.findViewById(R.id.transferview_progress);
        progressBar.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSubtitle(String subtitleText) {
        TextView textView = rootView.findViewById(R.id.transferview_subtitle);
        textView.setText(subtitleText);
    }

    /**
     * The order matters: loadThumbnail may swap the view and reset the cached path before
     * applyThumbnailPath compares against it, and the name and color steps then act on whichever
     * view is current.
     */
    public void bindThumbnail(String thumbnailKey, String fileName, String thumbnailPath, Long size) {
        ThumbnailView thumbnailView = loadThumbnail(thumbnailKey);
        applyThumbnailPath(thumbnailView, thumbnailPath);
        applyFileName(thumbnailView, fileName);
        applyColorFromSize(thumbnailView, size);
    }

    public void setOverlayVisible(boolean overlayVisible) {
        View view = rootView.findViewById(R.id.transferview_overlay);
        view.setVisibility(overlayVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTitle(String titleText) {
        TextView textView = rootView.findViewById(R.id.transferview_title);
        textView.setText(titleText);
    }

    public void setVisible(boolean visible) {
        rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each show method makes exactly one of the three buttons visible and sets the other two to
     * GONE.
     */
    public void showPauseButton() {
        rootView.findViewById(R.id.transferview_control_button_resume).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_pause).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.transferview_control_button_retry).setVisibility(View.GONE);
    }

    public void showResumeButton() {
        rootView.findViewById(R.id.transferview_control_button_resume).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.transferview_control_button_pause).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_retry).setVisibility(View.GONE);
    }

    public void showRetryButton() {
        rootView.findViewById(R.id.transferview_control_button_resume).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_pause).setVisibility(View.GONE);
        rootView.findViewById(R.id.transferview_control_button_retry).setVisibility(View.VISIBLE);
    }

}
