/*
 * Preview page for a video item that puts a play button over the preview and opens playback in
 * another app. Each click cancels any running ResourceLoadTask and starts a new one. Its resolved
 * item passes through the bandwidth saver and ends in an ACTION_VIEW intent. The playback URL and
 * type are used when PlaybackInfo reports transcoding; otherwise the original URL is used with a
 * type taken from its extension.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import app.platform.ServiceLocator;
import app.platform.UrlParser;
import app.screen.ScreenView;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.client.controller.ToastHelper;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import media.MediaItem;
import media.VideoItem;

/**
 * Handles media items of type video.
 */
public class VideoItemFragment extends CollectionItemPreviewFragment {

    private ImageView playButton;
    /**
     * The one load in flight; a new click or onDestroy cancels it so that a stale result does not
     * open a player.
     */
    private ResourceLoadTask loadTask2;

    /**
     * Content type for the original URL: the MIME type of the URL's host path extension, or
     * "video/mp4" when none is known.
     */
    private String resolveMimeType(VideoItem videoItem) {
        UrlParser urlParser = ServiceLocator.getUrlParser();
        String extension = urlParser.getHostPathExtension(videoItem.getUrl());
        String mimeType = urlParser.getMimeType(extension);
        return mimeType == null ? "video/mp4" : mimeType;
    }

    private void onPlayClicked(View view) {
        loadVideoUrl();
    }

    private void onItemResolved(MediaItem mediaItem) {
        playWithBandwidthCheck(mediaItem);
    }

    @Override
    public boolean isZoomable() {
        return false;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ViewStub stubVideoIcon = (ViewStub) rootView.findViewById(R.id.stub_videoicon);
        // The stub is inflated on each view creation, and the play button is looked up in the
        // inflated layout and wired only if found.
        View inflatedStub = stubVideoIcon.inflate();
        inflatedStub.setVisibility(View.VISIBLE);
        playButton = (ImageView) inflatedStub.findViewById(R.id.openitem_btnplay);
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(
                    v -> onPlayClicked(v)
            );
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadTask2 != null){
            loadTask2.cancel(true);
        }
    }

    private void loadVideoUrl(){
        // Cancelling the previous task first means only the latest click's result is played.
        if(loadTask2 != null){
            loadTask2.cancel(true);
        }

        loadTask2 = new ResourceLoadTask(
                item -> onItemResolved(item),
                getProgressBar());

        loadTask2.execute();
    }

    private void playWithBandwidthCheck(MediaItem mediaItem){
        Controller.getInstance().getBandwidthSaver().requestTransfer((ScreenView) getHostActivity(), new BandwidthSaverController.BandwidthTask() {
            @Override
            public boolean isBandwidthAvailable(long dataSize) {
                // Bandwidth is always reported as available, so requestTransfer goes on to
                // complete whatever the data size; the three flags are passed as is.
                return true;
            }
            @Override
            public void complete(boolean confirmedAfterWarning) {
                openResolvedItem(mediaItem);
            }
        }, true, false, false);
    }

    private void openVideo(String url, String contentType) {
        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With a null or empty type only the URI is set, leaving the receiving app to work out the
        // type.
        if (StringUtils.isNotEmpty(contentType)) {
            intent.setDataAndType(uri, contentType);
        } else {
            intent.setData(uri);
        }
        // setFlags replaces any existing flags with read permission on the URI for the receiving
        // app.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Context context = getContext();
            context.startActivity(intent);
        } catch (Throwable t) {
            reportPlayError();
        }
    }

    private void openResolvedItem(MediaItem mediaItem) {
        // Items other than VideoItem fall through and nothing is opened.
        if(mediaItem instanceof VideoItem) {
            VideoItem videoItem = (VideoItem) mediaItem;
            String url = videoItem.getUrl();
            String playbackUrl = videoItem.getPlaybackUrl();
            String playbackContentType = videoItem.getPlaybackContentType();
            String transcodingStatus = videoItem.getTranscodingStatus();
            PlaybackInfo playbackInfo = new PlaybackInfo(playbackUrl, playbackContentType, transcodingStatus);
            // Transcoded items play from playbackUrl with its stated type; otherwise the original
            // URL goes out with the extension's MIME type, for example "video/mp4" when
            // getMimeType returns null.
            if (playbackInfo.isTranscoded()) {
                openVideo(playbackUrl, playbackContentType);
            } else {
                openVideo(url, resolveMimeType(videoItem));
            }
        }
    }

    private void reportPlayError() {
        ToastHelper.showLocalizedToast("collection_video_play_error");
    }
}
