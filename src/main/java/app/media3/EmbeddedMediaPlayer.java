/*
 * Plays a stored item's track with an in-process Android MediaPlayer. launchViewIntent is the
 * entry point. If the item matches the current TrackInfo by name, size and etag, it resumes or
 * seeks to the stored script position. Otherwise it discards the old native player, sets the new
 * data source and calls prepareAsync, and onPrepared starts playback once the player is ready.
 * prepare pauses and saves the position into the shared playback object, and stopForGood stops and
 * forgets the track. Status shared with the superclass is 1 while preparing, 2 once started, 0
 * after a load failure or native error, and -2 at construction and after stopping or pausing. The
 * player field is replaced whenever an instance proves broken, so the callbacks compare their
 * argument with it to ignore stale instances.
 */
package app.media3;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import app.family.IntentItemPlayer;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Handles the native player's prepared and error callbacks itself, but createPlayer registers the
 * listener given to the constructor for completion, not this class's onCompletion.
 */
public class EmbeddedMediaPlayer
    extends IntentItemPlayer 
    implements 
        MediaPlayer.OnPreparedListener, 
        MediaPlayer.OnCompletionListener, 
        MediaPlayer.OnErrorListener {

    /**
     * Set in the constructor and replaced by a fresh instance after each discard, so it is
     * reassigned rather than set to null.
     */
    private MediaPlayer player;
    /**
     * Handed to every native player that createPlayer builds, including recreated ones.
     */
    private MediaPlayer.OnCompletionListener completionListener;

    /**
     * Null until the first launch, and again after stopForGood or a failed load; matching against
     * it decides between resuming and reloading.
     */
    private TrackInfo track;

    public EmbeddedMediaPlayer(Controller controller,
        RefreshablePlugin refreshablePlugin,
        MediaPlayer.OnCompletionListener completionListener) {
        // Starts in status -2, the same value stopForGood and prepare set.
        super(controller, refreshablePlugin, -2);
        this.completionListener = completionListener;
        player = createPlayer();
    }

    /**
     * Builds a player with music content type and media usage, and wires the listeners; used by
     * the constructor and whenever a broken or previous player is discarded.
     */
    private MediaPlayer createPlayer() {
        Log.debug("EmbeddedMediaPlayer",
            EmbeddedMediaPlayer::describeRecreate);
        MediaPlayer player = new MediaPlayer();
        Log.debug("EmbeddedMediaPlayer",
            EmbeddedMediaPlayer::describeCompletionListener);
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(this);
        return player;
    }

    private static String describeRecreate() {
        return "Recreating player";
    }

    private static String describeCompletionListener() {
        return "setting completion listener";
    }

    /**
     * Reset and release are guarded separately, so a failing reset still lets release run, and the
     * finally block clears the listeners even when release throws.
     */
    private static void releasePlayer(MediaPlayer player) {
        Log.trace("EmbeddedMediaPlayer",
            EmbeddedMediaPlayer::describeResetRelease);
        try {
            Log.debug("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeResetting);
            // Reset runs only when the player is looping or playing; these queries can themselves
            // throw IllegalStateException in an invalid state, which the catch below absorbs.
            if (player.isLooping() || player.isPlaying()) {
                player.reset();
            }
        } catch (IllegalStateException ex) {
            Log.errorWithCause("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeResetError,
                ex);
        }
        try {
            Log.debug("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeReleasing);
            player.release();
        } catch (IllegalStateException ex) {
            Log.errorWithCause("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeReleaseError,
                ex);
        } finally {
            Log.debug("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeNullifyListeners);
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnVideoSizeChangedListener(null);
        }
    }

    private static String describeResetRelease() {
        return "resetAndRelease";
    }

    private static String describeResetting() {
        return "Resetting the native player";
    }

    private static String describeResetError() {
        return "Unable to reset player";
    }

    private static String describeReleasing() {
        return "Releasing the native player";
    }

    private static String describeReleaseError() {
        return "Unable to release player";
    }

    private static String describeNullifyListeners() {
        return "Nullifying all listeners of the native player";
    }

    /**
     * Resets the superclass playback object when present; the native player is not touched here.
     */
    @Override
    public void release() {
        if (playback != null) {
            playback.reset();
        }
    }

    /**
     * Rewinds to the start without pausing and without changing the status.
     */
    @Override
    public void stop() {
        if (player != null) {
            player.seekTo(0);
        }
    }

    /**
     * Stores the position the player reports after the seek request, not the progress argument
     * itself, under the current script index.
     */
    @Override
    public void onProgress(int progress) {
        player.seekTo(progress);
        Integer key = getPlayback().getPosition().getIndex();
        long time = player.getCurrentPosition();
        getPlayback().setPosition(getPlayback().new ScriptPosition(key, time));
    }

    @Override
    protected boolean launchViewIntent(final String urlOrPath, String mimeType, final Context context, Runnable onFailure, boolean useEncoding, StorageRecord item) {
        // Returns false without running onFailure, so the caller gets no failure callback for a
        // missing context or path.
        if (context == null || urlOrPath == null) {
            Log.error("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeNoContext);
            return false;
        }

        // Same-track path: either keeps playing, resumes in place, or seeks then resumes, all
        // without reloading the data source.
        if ((track != null) && track.matches(item)) {
            Log.debug("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeSameTrack);
            try {
                if (player.isPlaying()) {
                    Log.debug("EmbeddedMediaPlayer",
                        EmbeddedMediaPlayer::describeAlreadyPlaying);
                    // Already playing, so only the status is corrected to 2.
                    setStatus(2);
                } else {
                    Log.info("EmbeddedMediaPlayer",
                        this::describeResume);
                    Log.info("EmbeddedMediaPlayer",
                        this::describeRequestedPosition);
                    // If the player already sits at the stored position, it resumes there. While
                    // it is still being prepared (status 1) nothing is started, as onPrepared
                    // starts it, yet the call still reports success. Otherwise it seeks to the
                    // stored position before starting.
                    if (player.getCurrentPosition() == getPlayback().getPosition().getTime()) {
                        if (getStatus() == 1) {
                            Log.debug("EmbeddedMediaPlayer",
                                EmbeddedMediaPlayer::describeNotStarting);
                        } else {
                            player.start();
                            setStatus(2);
                        }
                    } else {
                        // Example: stored time 90000 ms while the player sits at 30000 ms, so it
                        // seeks to 90000, starts, and sets status 2.
                        player.seekTo(getPlayback().getPosition().getTime().intValue());
                        player.start();
                        setStatus(2);
                    }
                }
                return true;
            } catch (IllegalStateException ex) {
                Log.errorWithCause("EmbeddedMediaPlayer",
                    EmbeddedMediaPlayer::describeBrokenPlayer,
                    ex);
                // A broken player is discarded and recreated, then control falls through to load
                // the same item from scratch; track is kept because it still matches.
                releasePlayer(player);
                player = createPlayer();
            }
        } else {
            // Discards the old player only if a track was loaded before; the first launch uses the
            // player built in the constructor.
            if (track != null) {
                Log.debug("EmbeddedMediaPlayer",
                    EmbeddedMediaPlayer::describeStopPrevious);
                releasePlayer(player);
                player = createPlayer();
            }
            // Recorded before the data source is set, and cleared again by each catch below if
            // loading fails.
            this.track = new TrackInfo(item);
        }
        // With useEncoding only the last path segment is percent-encoded, e.g. "/music/My
        // Song.mp3" becomes "/music/My%20Song.mp3"; with no slash at all, lastIndexOf gives -1 and
        // the whole string is encoded.
        Uri uri = resolveUri(
            (useEncoding ? urlOrPath.substring(0, urlOrPath.lastIndexOf("/") + 1) + Uri.encode(urlOrPath.substring(urlOrPath.lastIndexOf("/")+1)) : urlOrPath), mimeType, context);
        try {
            Log.debug("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describePickTrack);
            try {
                // On IllegalStateException the player is recreated and setDataSource is retried
                // once; a second failure propagates to the outer catch blocks.
                player.setDataSource(context, uri);
            } catch (IllegalStateException ex) {
                Log.errorWithCause("EmbeddedMediaPlayer",
                    EmbeddedMediaPlayer::describeDataSourceError,
                    ex);
                releasePlayer(player);
                player = createPlayer();
                player.setDataSource(context, uri);
            }
            Log.debug("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describePreparing);
            // Status 1 is set before prepareAsync so a same-track request during preparation does
            // not start the player, leaving that to onPrepared.
            setStatus(1);
            player.prepareAsync();
            // True means preparation was requested, not that playback has begun.
            return true;
        } catch (IOException ex) {
            Log.error("EmbeddedMediaPlayer",
                () -> describeIoError(ex));
            this.track = null;
            setStatus(0);
            if (onFailure != null) {
                onFailure.run();
            }
            return false;
        } catch (IllegalStateException ex) {
            Log.error("EmbeddedMediaPlayer",
                () -> describeIllegalState(ex));
            this.track = null;
            setStatus(0);
            return false;
        } catch (IllegalArgumentException ex) {
            Log.error("EmbeddedMediaPlayer",
                () -> describeIllegalArgument(ex));
            this.track = null;
            setStatus(0);
            return false;
        }
    }

    private static String describeNoContext() {
        return "No context, or null urlOrPath, unable to play";
    }

    private static String describeSameTrack() {
        return "It's still the same track as before";
    }

    private static String describePreparing() {
        return "Preparing the player";
    }

    private static String describeAlreadyPlaying() {
        return "The native player is playing, nothing to do";
    }

    private String describeResume() {
        return "Resuming play from position "+player.getCurrentPosition();
    }

    private static String describeNotStarting() {
        return "Not starting";
    }

    private static String describeBrokenPlayer() {
        return "The native player was broken and it is not ready to play yet";
    }

    private static String describeStopPrevious() {
        return "Stopping play of the previous track";
    }

    private static String describePickTrack() {
        return "Picking the track";
    }

    private static String describeDataSourceError() {
        return "Cannot set data source, trying to stop and recreate the media player";
    }

    private String describeRequestedPosition() {
        return "Position requested: "+getPlayback().getPosition();
    }

    /**
     * Returns true only when stop succeeds; in both cases the player is released, the track is
     * cleared, and the status becomes -2.
     */
    public boolean stopForGood() {
        Log.trace("EmbeddedMediaPlayer",
            EmbeddedMediaPlayer::describeStopForGood);
        boolean stopped = false;
        try {
            Log.debug("EmbeddedMediaPlayer",
                this::describeStop);
            player.stop();
            releasePlayer(player);
            stopped = true;
        } catch (IllegalStateException e) {
            // the player is discarded here in any case
            releasePlayer(player);
        } finally {
            this.track = null;
            setStatus(-2);
        }
        return stopped;
    }

    private static String describeStopForGood() {
        return "stopForGood";
    }

    private String describeStop() {
        return "Stopping player "+player+" @ "+player.getCurrentPosition();
    }

    /**
     * Pauses when playing, saves the paused position, and signals visibility; returns false when
     * the player was not playing or a state error occurred.
     */
    @Override
    public boolean prepare() {
        // false when the player was not playing or could not be paused
        boolean prepared = true;
        try {
            if (player.isPlaying()) {
                Log.debug("EmbeddedMediaPlayer",
                    EmbeddedMediaPlayer::describePausing);
                player.pause();

                // Store the position at which playback was paused
                Integer key = getPlayback().getPosition().getIndex();
                // The position is saved only when the script has entries; an
                // IllegalArgumentException from building ScriptPosition is logged and ignored, so
                // the pause still counts as done.
                if (getPlayback().getScriptSize() > 0) {
                    try {
                        getPlayback().setPosition(getPlayback().new ScriptPosition(key, Long.valueOf(player.getCurrentPosition())));
                    } catch (IllegalArgumentException e) {
                        Log.errorWithCause("EmbeddedMediaPlayer",
                            EmbeddedMediaPlayer::describePauseError,
                            e);
                    }
                }
                Log.debug("EmbeddedMediaPlayer",
                    this::describePosition);
                try {
                    // A state error here releases the player but leaves prepared true, since the
                    // pause itself succeeded.
                    onVisibilityChanged(true);
                } catch (IllegalStateException ex) {
                    Log.errorWithCause("EmbeddedMediaPlayer",
                        EmbeddedMediaPlayer::describeDirtyStatus,
                        ex);
                    releasePlayer(player);
                }
            } else {
                Log.debug("EmbeddedMediaPlayer",
                    EmbeddedMediaPlayer::describeAlreadyPaused);
                prepared = false;
            }
        } catch (IllegalStateException ex) {
            Log.errorWithCause("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeDirtyStatus,
                ex);
            releasePlayer(player);
            prepared = false;
        } finally {
            // Status 0 is kept so a load failure stays visible; any other value becomes -2, e.g. 2
            // while playing turns into -2 after the pause.
            if (getStatus() == 0) {
                setStatus(0);
            } else {
                setStatus(-2);
            }
        }
        return prepared;
    }

    private static String describePausing() {
        return "Pausing play";
    }

    private static String describePauseError() {
        return "Error while trying to pause the track";
    }

    private String describePosition() {
        return "Playback position set to "+getPlayback().getPosition();
    }

    private static String describeAlreadyPaused() {
        return "Native media player is already in pause";
    }

    private static String describeDirtyStatus() {
        return "Native media player in dirty status";
    }

    private static String describeIoError(IOException ex) {
        return "I/O error while playing file: "+ex.getMessage();
    }

    private static String describeIllegalState(IllegalStateException ex) {
        return "Illegal state exception from player "+ex.getMessage();
    }

    private static String describeIllegalArgument(IllegalArgumentException ex) {
        return "Illegal argument exception from player "+ex.toString();
    }

    @Override
    public int getDuration() {
        // Duration comes from the track's stored metadata, not from the native player.
        return track.getDuration();
    }

    @Override
    public int getPosition() {
        // Milliseconds as reported by the current native player.
        return player.getCurrentPosition();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Only the current instance is released; completions from discarded instances are just
        // logged.
        if (player == this.player) {
            Log.debug("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeTrackCompletion);
            releasePlayer(player);
        } else {
            Log.debug("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeForeignCompletion);
        }
    }

    private static String describeTrackCompletion() {
        return "Completion of track by native media player";
    }

    private static String describeForeignCompletion() {
        return "Completion of track by another instance of the native media player";
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Releases the instance that reported the error, which may be a stale one rather than the
        // current player field.
        Log.error("EmbeddedMediaPlayer",
            () -> describeNativeError(what, extra));
        setStatus(0);
        releasePlayer(player);
        // Return true to avoid the native completion code to be run
        return true;
    }

    private static String describeNativeError(int what, int extra) {
        return "Error "+what+", "+extra+" in native media player, "
            + "resetting it!";
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Log.trace("EmbeddedMediaPlayer",
            EmbeddedMediaPlayer::describeOnPrepared);
        // When the superclass reports inactive, the prepared player is left unstarted.
        if (!isActive()) {
            Log.info("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describeAbortedPrepare);
        } else if (player == this.player) {
            // Sets status 1 then 2 around start, so start happens only for the current instance.
            setStatus(1);
            player.start();
            setStatus(2);
        } else {
            Log.debug("EmbeddedMediaPlayer",
                EmbeddedMediaPlayer::describePlayerChanged);
        }
    }

    private static String describeOnPrepared() {
        return "onPrepared";
    }

    private static String describeAbortedPrepare() {
        return "Playback was aborted during preparation";
    }

    private static String describePlayerChanged() {
        return "Native media player in use has changed";
    }

    /**
     * Identity of the loaded item, used by launchViewIntent to tell a resume from a new track,
     * plus a cached duration.
     */
    private static class TrackInfo {
        public StorageRecord item;
        /**
         * -1 means not read yet or the read failed.
         */
        private int duration = -1;

        TrackInfo(StorageRecord item) {
            this.item = item;
        }

        /**
         * Reads the "trackDuration" column once and caches it; any exception leaves -1, so the
         * read is retried on the next call.
         */
        int getDuration() {
            if (duration == -1) {
                try {
                    duration = item.getNumber(item.getColumnIndex("trackDuration")).intValue();
                } catch (Exception e) {
                }
            }
            return duration;
        }

        /**
         * Two null sizes count as equal and a single null does not; e.g. 4096 and 4096 match, but
         * 4096 and null do not.
         */
        boolean sameSize(StorageRecord item1, StorageRecord item2) {
            if (item1 != null && item2 != null) {
                Long s1 = getSize(item1);
                Long s2 = getSize(item2);
                if (s1 != null && s2 != null) {
                    return s1.equals(s2);
                } else {
                    return (s1 == s2);
                }
            } else {
                return false;
            }
        }

        boolean sameEtag(StorageRecord item1, StorageRecord item2) {
            if (item1 != null && item2 != null) {
                String e1 = getEtag(item1);
                String e2 = getEtag(item2);
                if (e1 != null && e2 != null) {
                    return e1.equals(e2);
                } else {
                    return (e1 == e2);
                }
            } else {
                return false;
            }
        }

        /**
         * Same null rule as sameSize, but with no null check on the records themselves; matches
         * performs that check first.
         */
        boolean sameName(StorageRecord item1, StorageRecord item2) {
            String n1 = getName(item1);
            String n2 = getName(item2);
            if (n1 != null && n2 != null) {
                return n1.equals(n2);
            } else {
                return (n1 == n2);
            }
        }

        /**
         * All three of name, size and etag must agree for a resume; any difference forces a
         * reload.
         */
        boolean matches(StorageRecord item) {
            return (
                this.item != null
                    && item != null
                    && sameName(this.item, item)
                    && sameSize(this.item, item)
                    && sameEtag(this.item, item));
        }

        String getName(StorageRecord item) {
            return item.getString(item.getColumnIndex("name"));
        }

        Long getSize(StorageRecord item) {
            return item.getLong(item.getColumnIndex("size"));
        }

        String getEtag(StorageRecord item) {
            return item.getString(item.getColumnIndex("item_etag"));
        }
    }
}
