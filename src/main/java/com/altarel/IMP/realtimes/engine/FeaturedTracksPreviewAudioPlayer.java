/*
 * Wraps one Android MediaPlayer at a time behind a small state machine guarded by the object's
 * monitor. play builds a player and prepares it asynchronously; its prepared, completion and error
 * callbacks lead to start or stop. stop takes the current player out under the lock and releases
 * it outside, and setState wakes awaitStop waiters and posts every real change to the listener
 * through the handler. RELEASED is final: setState ignores any change after it.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.altarel.IMP.ui.application.AppState;

import java.util.Map;

/**
 * Plays the preview of a featured track from its URL (with the request headers the track's server
 * needs). States and errors reach the listener on the handler given at construction. stop() ends
 * the playback; awaitStop waits until it has. A released player plays nothing more.
 */
public class FeaturedTracksPreviewAudioPlayer {

    public enum FeaturedTracksPreviewAudioPlayerState {
        IDLE, PREPARING, PLAYING, RELEASED
    }

    public enum FeaturedTracksPreviewAudioPlayerError {
        ITEM_TO_PREVIEW_NOT_SET, ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET, MEDIA_EXTRACTOR_DATASOURCE_ERROR,
        MEDIA_FORMAT_ERROR, WRONG_MIME_TYPE, MEDIA_CODEC_IO_ERROR, MEDIA_CODEC_INIT_ERROR, UNSPECIFIED_ERROR
    }

    public interface Listener {
        void onPlayerStateChanged(FeaturedTracksPreviewAudioPlayerState state);

        void onPlayerError(FeaturedTracksPreviewAudioPlayerError error);
    }

    private final Handler handler;
    /**
     * Read when a posted callback runs, not when it was posted, so delivery goes to whichever
     * listener is set by then.
     */
    private Listener listener;
    private MediaPlayer player;
    private FeaturedTracksPreviewAudioPlayerState state = FeaturedTracksPreviewAudioPlayerState.IDLE;

    public FeaturedTracksPreviewAudioPlayer(Handler handler) {
        this.handler = handler;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized boolean isIdle() {
        return state == FeaturedTracksPreviewAudioPlayerState.IDLE;
    }

    public synchronized boolean isPlaying() {
        return state == FeaturedTracksPreviewAudioPlayerState.PLAYING;
    }

    public synchronized boolean isReleased() {
        return state == FeaturedTracksPreviewAudioPlayerState.RELEASED;
    }

    public synchronized void play(String url, Map<String, String> headers) {
        // A call while preparing or playing, or after release, is ignored without reporting an
        // error.
        if (state != FeaturedTracksPreviewAudioPlayerState.IDLE) {
            return;
        }
        if (url == null) {
            reportError(FeaturedTracksPreviewAudioPlayerError.ITEM_TO_PREVIEW_NOT_SET);
            return;
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        try {
            // A failure here leaves the state IDLE, since player and state change only after the
            // source is accepted.
            mediaPlayer.setDataSource(AppState.getInstance().getApplicationContext(), Uri.parse(url), headers);
        } catch (Exception e) {
            mediaPlayer.release();
            reportError(FeaturedTracksPreviewAudioPlayerError.MEDIA_EXTRACTOR_DATASOURCE_ERROR);
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (FeaturedTracksPreviewAudioPlayer.this) {
                    // A player stopped before preparing finished is no longer the current one, so
                    // its late callback must not start it.
                    if (player != mp) {
                        return;
                    }
                    mp.start();
                }
                setState(FeaturedTracksPreviewAudioPlayerState.PLAYING);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // stop runs first so the state is IDLE before the error is posted; returning true
                // marks the error handled, so MediaPlayer does not also call the completion
                // listener.
                stop();
                reportError(FeaturedTracksPreviewAudioPlayerError.UNSPECIFIED_ERROR);
                return true;
            }
        });
        // Set before prepareAsync so the prepared callback's identity check matches this player.
        player = mediaPlayer;
        setState(FeaturedTracksPreviewAudioPlayerState.PREPARING);
        mediaPlayer.prepareAsync();
    }

    /** Ends the playback; the player is idle again. */
    public void stop() {
        MediaPlayer stopped;
        synchronized (this) {
            if (state == FeaturedTracksPreviewAudioPlayerState.RELEASED || player == null) {
                return;
            }
            // Clearing the field under the lock lets only one of several concurrent stop calls
            // release the player; the release itself runs outside the lock.
            stopped = player;
            player = null;
        }
        stopped.release();
        setState(FeaturedTracksPreviewAudioPlayerState.IDLE);
    }

    /** Waits up to timeoutMillis for the playback to end; true when it has. */
    public synchronized boolean awaitStop(long timeoutMillis) {
        // A deadline rather than a plain wait, because notifyAll in setState wakes the loop on
        // every state change, not only at the end of playback.
        long end = System.currentTimeMillis() + timeoutMillis;
        // Ends once stop has cleared the player or the object is released; with nothing loaded it
        // returns true at once.
        while (player != null && state != FeaturedTracksPreviewAudioPlayerState.RELEASED) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    public void release() {
        stop();
        // stop has already posted IDLE if something was loaded; once RELEASED is set, every later
        // setState is dropped.
        setState(FeaturedTracksPreviewAudioPlayerState.RELEASED);
    }

    private void setState(final FeaturedTracksPreviewAudioPlayerState newState) {
        synchronized (this) {
            // Example: release after stop moves IDLE to RELEASED once, while a second release
            // finds RELEASED and posts nothing.
            if (state == newState || state == FeaturedTracksPreviewAudioPlayerState.RELEASED) {
                return;
            }
            state = newState;
            notifyAll();
        }
        // The listener runs on the handler's thread in post order, never under this object's lock.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlayerStateChanged(newState);
                }
            }
        });
    }

    private void reportError(final FeaturedTracksPreviewAudioPlayerError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlayerError(error);
                }
            }
        });
    }
}
