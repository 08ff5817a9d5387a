/*
 * Shows a zoomable preview image of the item passed in the host activity's Config and, for videos,
 * a play button that hands the video to another app. onCreate reads the item; onViewCreated sets
 * up the image view, spinner and play icon, then starts loading the large thumbnail. Playback
 * first goes through the bandwidth saver, whose completion callback picks a transcoded or
 * full-size URL and starts an ACTION_VIEW intent. Load failures fall back to a bundled placeholder
 * image, and playback failures end in a localized toast.
 */
package com.gallavio.ui.itempreviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.platform.ServiceLocator;
import app.platform.UrlParser;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.controller.ToastHelper;
import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ThumbnailUrlSource;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Video;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import schedulers.MainThreadScheduler;
import app.screen.ScreenView;
import app.wiring.AppFactory;

import io.reactivex.Single;

import java.util.Objects;

public class MediaItemPreviewFragment extends BaseFragment {

    private static final String TAG_LOG = "MediaItemPreviewFragment";

    private Item item;
    private ImageLoader imageCache;
    private ThumbnailUrlSource keyBuilder;
    private ProgressBar progressBar;
    private GallavioSubsamplingScaleImageView imageView;

    /**
     * Builds the large-thumbnail URL from the item's guid and etag and turns the loader's result
     * into a Single of the bitmap.
     */
    private Single<Bitmap> loadPreviewBitmap() {
        String imageUrl = keyBuilder.getLargeThumbnailUrl(String.valueOf(item.getGuid()), item.getEtag());
        return imageCache
                .loadBitmap(imageUrl, ImageLoadOptions.create()).toSingle();
    }

    private String getVideoMimeType(Video video) {
        UrlParser urlParser = ServiceLocator.getUrlParser();
        String mimeType = urlParser.getMimeType(urlParser.getHostPathExtension(video.getUrl()));
        // Falls back to "video/mp4" when no MIME type is known for the URL's extension.
        return mimeType == null ? "video/mp4" : mimeType;
    }

    private void initServices() {
        keyBuilder = AppFactory.createImageUrlProvider();
        imageCache = AppFactory.createServiceProvider(getActivity().getApplicationContext());
        Controller.getInstance().getBandwidthSaver();
    }

    /**
     * Runs on the main thread; hides the spinner before showing the bitmap, which is either the
     * preview or the placeholder.
     */
    private void showBitmap(Bitmap bitmap) throws Exception {
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        imageView.setImage(ImageSource.bitmap(bitmap));
    }

    /**
     * Hides the spinner and logs a warning; errors from the thumbnail load itself are already
     * replaced by the placeholder upstream.
     */
    private void onLoadError(Throwable e) throws Exception {
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        Log.warn(TAG_LOG, this::getLoadErrorMessage);
    }

    private String getLoadErrorMessage() {
        return "Error loading the preview of the item " + item.getGuid();
    }

    private void onPlayClicked(View v) {
        playVideo();
    }

    private void loadPreview() {
        // Any error from the thumbnail load is swapped for the bundled no-preview image, decoded
        // right here on each call before the load's outcome is known; results arrive on the main
        // thread because the handlers touch views.
        lifecycleDisposable().add(
                loadPreviewBitmap()
                .onErrorResumeNext(
                        Single.just(BitmapFactory.decodeResource(getResources(), R.mipmap.no_preview_image))
                )
                        .observeOn(MainThreadScheduler.mainThread())
                        .subscribe(
                                this::showBitmap,
                                this::onLoadError
                        )
        );
    }

    public static MediaItemPreviewFragment newInstance() {
        return new MediaItemPreviewFragment();
    }

    private void playVideo() {
        try {
            // The bandwidth saver decides whether to go ahead, possibly after a warning, and
            // complete then plays the item whatever confirmedAfterWarning says. The host activity
            // must be a ScreenView, or the cast throws and the catch below shows a play error.
            Controller.getInstance().getBandwidthSaver().requestTransfer(
                    (ScreenView) getActivity(),
                    new BandwidthSaverController.BandwidthTask() {
                        @Override
                        public boolean isBandwidthAvailable(long availableBandwidth) {
                            return item.getSize() > availableBandwidth;
                        }

                        @Override
                        public void complete(boolean confirmedAfterWarning) {
                            playItem(item);
                        }
                    },
                    true,
                    false,
                    false
            );
        } catch (Exception e) {
            Log.error(TAG_LOG, MediaItemPreviewFragment::getPlayErrorMessage, e);
            showPlayError();
        }
    }

    private static String getPlayErrorMessage(){
        return "Error playing the video";
    }

    /**
     * Opens the URI with ACTION_VIEW, typed only when mimeType is non-empty, and grants read
     * permission on it. Any failure to start an activity, such as no app handling the intent,
     * shows the collection play-error toast instead of the generic one.
     */
    private void startPlayback(String path, String mimeType) {
        Uri pathUri = Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (StringUtils.isNotEmpty(mimeType)) {
            intent.setDataAndType(pathUri, mimeType);
        } else {
            intent.setData(pathUri);
        }
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(intent);
        } catch (Throwable e) {
            showCollectionPlayError();
        }
    }

    /**
     * Only Video items are played; any other item is ignored. A video that PlaybackInfo judges
     * transcoded, from its playback URL, MIME type and transcoding status, opens its playback URL;
     * otherwise the full-size URL opens with a type taken from its extension.
     */
    private void playItem(Item item) {
        try {
            if (item instanceof Video) {
                Video video = (Video) item;
                String fullsizeUrl = video.getUrl();
                String playbackUrl = video.getPlaybackurl();
                String playbackMimeType = video.getPlaybackMimeType();
                String transcodingStatus = video.getTranscodingstatus();

                PlaybackInfo playbackInfo = new PlaybackInfo(playbackUrl, playbackMimeType, transcodingStatus);

                if (playbackInfo.isTranscoded()) {
                    startPlayback(playbackUrl, playbackMimeType);
                } else {
                    startPlayback(fullsizeUrl, getVideoMimeType(video));
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, MediaItemPreviewFragment::getPlayVideoErrorMessage, e);
            showPlayError();
        }
    }

    private static String getPlayVideoErrorMessage(){
        return "Error playing the video";
    }

    /**
     * Used for failures while preparing playback; showCollectionPlayError covers the case where no
     * activity could be started.
     */
    private void showPlayError() {
        ToastHelper.showLocalizedToast("video_play_error_message");
    }

    private void showCollectionPlayError() {
        ToastHelper.showLocalizedToast("collection_video_play_error");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initServices();

        // The Config comes from the host activity's intent, so this fragment works only under an
        // activity launched with the "MediaItemPreviewActivity_config" extra.
        MediaItemPreviewActivity.Config config = (MediaItemPreviewActivity.Config) getActivity()
                .getIntent()
                .getSerializableExtra("MediaItemPreviewActivity_config");

        // Fails fast with a NullPointerException here, instead of later in the views, when the
        // extra is missing.
        Objects.requireNonNull(config, "Config extra cannot be null");

        item = config.getItem();
        Objects.requireNonNull(item, "Item from config extra cannot be null");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_item_preview, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(imageView != null) {
            // Drops the image view's reference to the host activity once the view is gone.
            imageView.setSingleTapListener(null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = view.findViewById(R.id.item_image);

        GallavioSubsamplingScaleImageView.SingleTapListener singleTapListener;
        try {
            // A host that does not implement SingleTapListener makes the cast throw; that is
            // logged and the view is left without a tap listener.
            singleTapListener = (GallavioSubsamplingScaleImageView.SingleTapListener) getActivity();
        } catch (ClassCastException e) {
            Log.warn(TAG_LOG, MediaItemPreviewFragment::getCastErrorMessage);
            singleTapListener = null;
        }

        if (singleTapListener!=null) {
            imageView.setSingleTapListener(singleTapListener);
        }

        imageView.setZoomable(true);
        progressBar = view.findViewById(R.id.openitem_progress);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // The stub is inflated for every item; the play button inside it is shown and wired only
        // when the media type's value is exactly "video".
        View videoIcon = ((ViewStub) view.findViewById(R.id.stub_videoicon)).inflate();
        videoIcon.setVisibility(View.VISIBLE);
        ImageView play = videoIcon.findViewById(R.id.openitem_btnplay);
        if(play != null) {
            if(item.getMediatype().getValue().equals("video")) {
                play.setVisibility(View.VISIBLE);
                play.setOnClickListener(this::onPlayClicked);
            }
        }

        // Loading starts after the views it writes to have been assigned above.
        loadPreview();
    }

    private static String getCastErrorMessage() {
        return "unable to cast activity to singletaplistener";
    }
}
