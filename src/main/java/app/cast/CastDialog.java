/*
 * Cast controller dialog that hands view building and control display to a
 * CastControllerDialogHelper and acts as that helper's host. The constructor creates the helper
 * and calls its onCreate before the media route framework asks for the control view.
 * setPlaybackState maps small integer states to helper calls. updateControls reads the remote
 * media info from the ChromecastController singleton to fill in title, subtitle and image. onStop
 * notifies the helper before the superclass stops.
 */
package app.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.mediarouter.app.MediaRouteControllerDialog;

import cast.ui.CastControllerDialogHelper;
import cast.ui.CastControllerHost;

import com.gallavio.zefiro.R;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;

public class CastDialog extends MediaRouteControllerDialog implements CastControllerHost {
    private final CastControllerDialogHelper presenter;
    /**
     * Refreshed from the session only when state 1 arrives.
     */
    private RemoteMediaPlayer remotePlayer;

    public CastDialog(Context context) {
        super(context, R.style.chromecast_casting_dialog);

        presenter = new CastControllerDialogHelper(this);
        presenter.onCreate(context);
    }

    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        return presenter.createView();
    }

    @Override
    public ChromecastController getCastSession() {
        return ChromecastController.getInstance();
    }

    @Override
    public int resolveIconResource(int deviceType) {
        // Fixed lookup: types 1 and 4 have their own values, and any other type gets -1.
        switch (deviceType) {
            case 1:
                return 2131230991;
            case 4:
                return 0;
        }
        return -1;
    }

    @Override
    public void setPlaybackState(int state) {
        // State 1 also clears the shown media info when the remote item has finished, meaning the
        // player is idle with the finished reason. Any state outside 1 to 4 hides all controls.
        switch (state) {
        case 1:
            presenter.hidePlayPause();
            remotePlayer = getCastSession().getRemotePlayer();
            if (remotePlayer != null && remotePlayer
                    .getMediaStatus() != null && remotePlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                    && remotePlayer.getMediaStatus().getIdleReason() ==
                        MediaStatus.IDLE_REASON_FINISHED) {
                presenter.clearMediaInfo();
            }
            break;
        case 2:
            presenter.hidePlayPauseView();
            break;
        case 3:
            presenter.showPauseButton();
            break;
        case 4:
            presenter.showPlayButton();
            break;
        default:
            presenter.hideControls();
            break;
        }
    }

    @Override
    public void updateControls() {
        MediaInfo mediaInfo = getCastSession().getRemoteMediaInfo();
        // With no remote media, the info area is hidden and no metadata is set.
        if (mediaInfo == null) {
            presenter.hideMediaInfo();
            return;
        }
        // The info area is shown empty first, so it stays blank when the media has no metadata.
        // Only the first image, if there is one, becomes the picture; otherwise null is passed.
        presenter.showEmptyMediaInfo();
        if (mediaInfo.getMetadata() != null) {
            MediaMetadata metaData =
                    mediaInfo.getMetadata();
            String title =
                    metaData.getString(MediaMetadata.KEY_TITLE);
            String artist =
                    metaData.getString(MediaMetadata.KEY_SUBTITLE);
            Uri imgUrl = null;
            if (metaData.hasImages()) {
                imgUrl = metaData.getImages().get(0).getUrl();
            }
            presenter.setMetadata(title, artist, imgUrl);
        }
    }

    @Override
    protected void onStop() {
        presenter.onStop();
        super.onStop();
    }
}
