/*
 * Runs music playback as an Android service around one EmbeddedMediaPlayer kept in a static field,
 * so the player survives service instances until stop() is followed by onDestroy. Clients bind
 * through LocalBinder, create the player and give it a Playback with setUp or prepareToPlayMusic,
 * then drive it with playMusic, pauseMusic and applyPlaybackMode. playMusic first requests audio
 * focus. It then either asks for a playback mode and waits for onPlayback, or starts playing,
 * refreshing remote URLs on a background thread. Audio focus changes, phone call states below API
 * 31 and track completion all lead back into playMusic and pauseMusic, which also show or hide the
 * foreground notification.
 */
package com.gallavio.android.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.analytics.AnalyticsHolder;
import app.media3.EmbeddedMediaPlayer;
import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import analytics.monitor.AnalyticsExtras;


import android.AndroidMediaUtils;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.source.media.MediaAudioBecomeNoisyReceiver;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ListRequestBuilder;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.PlaybackListener;
import com.gallavio.client.controller.PlaybackPolicy;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

/**
 * This class is a wrapper around the basic {@link EmbeddedMediaPlayer} to be
 * able to use it in "background mode" using a service architecture around core
 * media player.
 *
 */
public class BackgroundMusicPlayerService extends Service implements MediaPlayer.OnCompletionListener, PlaybackListener {

    private static final String TAG = "BackgroundMusicPlayerService";

    /**
     * Guards stopRequested, so that stop() setting the flag and onDestroy reading and clearing it
     * each happen as one step.
     */
    private final static Object stopLock = new Object();
    /**
     * Set by stop() and consumed in onDestroy. Only when it is true does onDestroy release the
     * shared player, so a destroy that did not come through stop() leaves the player in place.
     */
    private static boolean stopRequested = false;

    /**
     * Static, so every service instance and every getPlayer caller share one player. It is created
     * lazily in setUp and set back to null only in onDestroy after stop().
     */
    private static EmbeddedMediaPlayer player = null;

    /**
     * Returned from onBind so that bound clients can call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public BackgroundMusicPlayerService getService() {
            return BackgroundMusicPlayerService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();

    /**
     * The call state seen at the previous change. The next change compares against it to tell a
     * call that rang apart from an outgoing one.
     */
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * True when playback was paused by a transient focus loss or by a call and should restart when
     * focus returns or the call ends.
     */
    private boolean resumeOnFocus = false;
    /**
     * Stores noisyReceiver's headset-connected value, captured at each call state change. It is
     * compared again when the call returns to idle.
     */
    private boolean wasPlaying = false;
    private AudioManager audioManager;
    private MediaAudioBecomeNoisyReceiver noisyReceiver;
    /**
     * Optional provider for the track screen. Each time a notification is built,
     * createNotification replaces it with the result of withSeekItemId for the current item.
     */
    private ListRequestBuilder queryProvider;
    private PhoneStateListener phoneStateListener;

    /**
     * A transient loss, with or without ducking, pauses and remembers to resume. A permanent loss
     * abandons focus and pauses. A gain resumes only if a transient loss set the flag and the
     * device is below API 31.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        private static String describeFocusChange(int focusChange) {
            return "Audio focus change: " + focusChange;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.debug(TAG, () -> describeFocusChange(focusChange));

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pauseMusic();
                resumeOnFocus = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pauseMusic();
                resumeOnFocus = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // On permanent loss resumeOnFocus is left unchanged, so a later gain still resumes
                // if an earlier transient loss had set it.
                audioManager.abandonAudioFocus(focusListener);
                pauseMusic();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resume on focus gain only below API level 31
                if (resumeOnFocus && Build.VERSION.SDK_INT < 31) {
                    // The flag is cleared after the attempt, so one focus gain restarts playback
                    // at most once, whether or not playMusic succeeded.
                    playMusic();
                    resumeOnFocus = false;
                }
            }
        }
    };

    private static String describePlayback(Playback playback) {
        return "Setting playback with " + playback.getScriptSize() + " tracks";
    }

    /**
     * Registered only below API 31 (see onCreate). It pauses on ringing or off-hook when the
     * player reports status 2, and may resume when the call returns to idle.
     */
    private void registerPhoneStateListener() {
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.debug(TAG, () -> describeCallChanged());

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.debug(TAG, () -> describeIdle());
                        // Coming back from off-hook resumes only if a pause was recorded and the
                        // headset connection still matches the value stored at the previous
                        // change. For example, unplugged at off-hook and still unplugged now gives
                        // true == true, so playback resumes.
                        if (
                                lastCallState == TelephonyManager.CALL_STATE_OFFHOOK &&
                                        wasPlaying == noisyReceiver.getHeadsetConnected() &&
                                        resumeOnFocus
                        ) {
                            playMusic();
                        }
                        // A call that went straight from ringing to idle resumes whenever the
                        // ringing step recorded a pause.
                        if (lastCallState == TelephonyManager.CALL_STATE_RINGING && resumeOnFocus) {
                            playMusic();
                        }
                        // Recorded on every state, so the next transition compares against the
                        // latest headset value and state.
                        wasPlaying = noisyReceiver.getHeadsetConnected();
                        lastCallState = state;
                        break;
                    // Off-hook after ringing keeps the decision made while ringing unless the
                    // player is playing now. Off-hook without ringing clears resumeOnFocus when
                    // nothing is playing.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log.debug(TAG,() -> describeOffhook());

                        // Playing before call
                        if (getPlayerStatus() == 2) {
                            pauseMusic();
                            resumeOnFocus = true;
                        } else if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                            // Someone outgoing call, so ignore
                            resumeOnFocus = false;
                        }
                        wasPlaying = noisyReceiver.getHeadsetConnected();
                        lastCallState = state;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.debug(TAG, () -> describeRinging());

                        // Playing before call
                        if (getPlayerStatus() == 2) {
                            pauseMusic();
                            resumeOnFocus = true;
                        } else {
                            // Not playing before call
                            resumeOnFocus = false;
                        }
                        wasPlaying = noisyReceiver.getHeadsetConnected();
                        lastCallState = state;
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }

            private static String describeCallChanged() {
                return "onCallStateChanged: ";
            }

            private static String describeRinging() {
                return "isRinging";
            }

            private static String describeOffhook() {
                return "isOffhook";
            }

            private static String describeIdle() {
                return "isIdle";
            }
        };

        // The listener is attached only when the telephony service exists. Without it, calls never
        // pause playback.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Sends a PLAY event to analytics for the current item
     */
    private void reportPlayEvent() {
        // Any exception while reading state or tracking is logged and swallowed, so reporting
        // cannot interrupt playMusic.
        try {
            ItemLocation currentPlayableLocation = player.getPlaybackState();
            // No current location or no metadata record means no event is sent.
            if(currentPlayableLocation == null) {
                return;
            }

            StorageRecord record = currentPlayableLocation.getMetadata();
            if(record == null) {
                return;
            }

            // The record's origin is normalized into the cloud extra; the item extra is always
            // "music".
            String origin = MediaMetadataUtils.getOrigin(record);

            AnalyticsExtras analyticsExtras = new AnalyticsExtras();
            analyticsExtras.putString(ExtraKey.ITEM, "music");
            analyticsExtras.putString(ExtraKey.CLOUD, app.analytics3.AnalyticsExtras.Companion.normalizeSource(origin));

            AnalyticsHolder.monitor.trackEvent(Event.PLAY, analyticsExtras);
        } catch (Exception e) {
            Log.error(TAG, () -> describeReportError(), e);
        }
    }

    /**
     * Passing LISTEN_NONE detaches the listener that registerPhoneStateListener attached.
     */
    private void unregisterPhoneStateListener() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Builds the notification subtitle. Null columns become empty, a non-blank album is wrapped in
     * parentheses, and a non-blank artist is put in front. For example, artist A and album B give
     * "A (B)", album B alone gives "(B)", and both empty give "".
     */
    private String buildArtistAlbum(StorageRecord record){
        String artist = record.getString(record.columnIndex("trackArtist"));
        if (artist == null) {
            artist = "";
        }

        String album = record.getString(record.columnIndex("trackAlbum"));
        if (album == null) {
            album="";
        }

        if (album.trim().length() > 0) {
            album = "(" + album + ")";
        }

        if (artist.trim().length() > 0) {
            return artist.trim() + " " + album.trim();
        }

        return album.trim();
    }

    /**
     * Delegates to PlaybackPolicy with the current playback and location. A true result sends
     * playMusic into the branch that waits for a mode answer instead of playing straight away.
     */
    private boolean isPlaybackReady() {
        return PlaybackPolicy.isPlaybackAllowed(player.getPlayback(), player.getPlaybackState());
    }

    /**
     * Call to start the player
     *
     * @return false if playback could not start or has to wait for the
     * user's answer, true if playback started or the current remote item
     * is being refreshed asynchronously before playing
     */
    public boolean playMusic() {
        Log.debug(TAG, () -> describePlay());
        final Context appContext = getApplicationContext();
        // Nothing plays without focus. The same focusListener object is later passed to
        // abandonAudioFocus, so the system can match the request.
        if (this.audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.info(TAG, () -> describeFocusDenied());
            return false;
        }

        Log.info(TAG, () -> describeFocusGranted());
        final Controller c;

        final Runnable onComplete;

        // No player, no current location or the EMPTY location ends the call before anything else,
        // including the analytics event.
        if (player != null && player.getPlaybackState() != null && player.getPlaybackState() != ItemLocation.EMPTY) {

            // The PLAY event is sent before it is known whether playback will actually start.
            reportPlayEvent();

            c = AppInitializer.getInstance().getController();

            // The completion callback handed to player.play does nothing.
            onComplete = BackgroundMusicPlayerService::noOp;
        } else {
            Log.warn(TAG, () -> describeNoLocation());
            return false;
        }

        // When the policy holds, the mode becomes PENDING and this service becomes the playback
        // listener, so onPlayback calls playMusic again once a mode is chosen. The
        // TRACK_PLAYBACK_QUESTION screen is shown if the app is in the foreground, otherwise a
        // notification is posted, and false is returned.
        if (isPlaybackReady()) {
            player.play();

            pauseMusic();

            player.getPlayback().setMode(Playback.PlaybackMode.PENDING);
            player.getPlayback().setListener(this);

            if (player.getConfig().isAppInForeground()) {
                player.getConfig().showScreenForItem(Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID, c.getConnector().getSourceById(512));
            } else {
                // Background case: startForeground with the icon chosen for isPlaying true.
                startForegroundNotification(true);
            }

            return false;
        } else {
            // The notification is shown only when the item can play now. A remote item while not
            // connected hides it instead.
            if (isItemAvailable()) {
                showNotification();
            } else {
                hideNotification();
            }

            // Remote items have their URLs refreshed on a new thread before play, so true is
            // returned without knowing whether play succeeds.
            if (player.getPlaybackState().getLocations().hasRemote()) {
                Log.debug(TAG, () -> describeRemoteRefresh());
                new Thread() {
                    @Override
                    public void run() {
                        player.getPlaybackState().refreshUrls();
                        player.play(appContext, onComplete);
                    }
                }.start();

                return true;
            } else {
                // Local items play on the calling thread, and the player's own result is returned.
                return player.play(appContext, onComplete);
            }
        }
    }

    /**
     * Call to prepare a {@link Playback} to be used by the player, also it will
     * start playing it.
     *
     * @param plugin
     *            the plugin used to get the data from
     */
    public void prepareToPlayMusic(Controller c, RefreshablePlugin plugin, Playback m) {
        Log.debug(TAG, () -> describePrepareToPlay());
        // setUp creates the player on first use, so it is non-null here. This path calls
        // player.play without playMusic's focus request or policy check.
        setUp(c, plugin, m);
        player.play();
    }

    public void releasePlayer() {
        // stop leaves the static player object in place; only onDestroy after stop() discards it.
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Moves the player to the provided position, then resumes or pauses playback.
     *
     * @param prevState position to move to, may be null
     */
    public void applyPlaybackMode(Playback.ScriptPosition prevState) {
        // With no player nothing happens. A null position skips the seek and always pauses. A
        // given position resumes only when the player reports it is active.
        if (player != null) {
            if (prevState != null) {
                player.seek(prevState, 0);
            }
            if (prevState != null && player.isActive()) {
                playMusic();
            } else {
                pauseMusic();
            }
        }
    }

    /**
     * This method allows to change the music that is playing in this service
     */
    public void setPlayback(Playback m) {
        Log.debug(TAG, () -> describePlayback(m));
        // Ignored until setUp has created the player.
        if (player != null) {
            player.changePlayback(m);
        }
    }

    /**
     * Sets the query provider passed to the track screen opened from the notification
     */
    public void setQueryProvider (ListRequestBuilder qrb) {
        this.queryProvider = qrb;
    }

    /**
     * Creates the player if needed and sets the playback to use
     */
    public void setUp(Controller controller, RefreshablePlugin plugin, Playback m) {
        Log.debug(TAG, () -> describeSetUp());
        // Created once while the static field is null. Later calls reuse the existing player and
        // only swap its playback, so the controller and plugin from the first call stay in use.
        if (player == null) {
            player = new EmbeddedMediaPlayer(controller, plugin, this);
        }
        setPlayback(m);
    }

    /**
     * With a title, the title is the content title and subTitle the text; without one, subTitle
     * becomes the title. The title is also set as sub-text, and the notification is ongoing, so
     * the user cannot swipe it away.
     */
    protected Notification buildNotification (String title, String subTitle, int resId, Bitmap largeIcon, PendingIntent contentIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ChannelIdProvider.create(this, new AndroidLocalization(this)).getChannelId(ChannelIdProvider.Channel.MUSIC_PLAYER_NOTIFICATION_CHANNEL))
            .setSmallIcon(resId);
        if(title != null) {
            builder.setContentTitle(title)
                .setContentText(subTitle);
        } else {
            builder.setContentTitle(subTitle);
        }
        if(largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        builder.setOngoing(true);
        builder.setContentIntent(contentIntent);
        builder.setSubText(title);
        return builder.build();
    }

    /**
     * Updates the notification based on the current media playback state.
     */
    public void showNotification() {
        // Passes false, so the notification gets the icon chosen for the not-playing case.
        startForegroundNotification(false);
    }

    /**
     * Accessor for the player object
     */
    public ItemPlayer getPlayer() {
        return BackgroundMusicPlayerService.player;
    }

    /**
     * Shows a foreground notification for a background playing item
     */
    public void startForegroundNotification(boolean isPlaying) {
        Log.info(TAG, () -> describeShowNotification());
        // Needs a player with a current location. The plugin must be an AbstractSource, otherwise
        // the cast throws.
        Long itemId = player.getPlaybackState().getItemId();

        AbstractSource plugin = (AbstractSource) player.getPlaybackState().getPlugin();

        StorageRecord record = MediaMetadataUtils.getItemByKey(itemId, plugin.getTable());

        // With no metadata record for the item, no notification is posted and the service does not
        // enter the foreground.
        if (record != null) {
            Notification notification = createNotification(itemId, plugin, record, isPlaying);
            try {
                // startForeground failures are logged and not rethrown, so callers carry on
                // without a foreground notification.
                startForeground(6987552, notification);
            } catch (Exception e) {
                Log.error(TAG, () -> describeForegroundError(), e);
            }
        }
    }

    /**
     * Creates the Notification object for the current track.
     * This method can be overridden by subclasses.
     *
     * @param itemId The ID of the track.
     * @param plugin The plugin providing the data.
     * @param record The metadata record for the track.
     * @param isPlaying A boolean to determine the playback state (for an icon, for example).
     * @return The configured Notification object ready for use.
     */
    protected Notification createNotification(Long itemId, RefreshablePlugin plugin, StorageRecord record, boolean isPlaying) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

        Intent backIntent = new Intent(getApplicationContext(), AndroidMainScreen.class);

        // The track screen receives the item id and plugin id, plus the query provider moved to
        // this item when one was set.
        Intent intent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);
        intent.putExtra("id", itemId);
        intent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", plugin.getId());

        if (queryProvider != null) {
            queryProvider = queryProvider.withSeekItemId(itemId);
            intent.putExtra("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM", (AndroidQueryResultProvider) queryProvider);
        }

        // CLEAR_TOP together with SINGLE_TOP brings back an existing track screen instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        stackBuilder.addNextIntent(backIntent);
        stackBuilder.addNextIntent(intent);

        // Build the Notification using the protected method.
        int iconResId = isPlaying ? 2131232416 : 2131232433;
        Bitmap albumCover = ((AndroidMediaUtils) ServiceLocator.getUtils()).getAlbumCover(player.getPlaybackState().getLocations().getLocalPath());
        PendingIntent contentIntent;
        // FLAG_IMMUTABLE exists only from API 23. CANCEL_CURRENT replaces any earlier pending
        // intent with request code 0, so the extras match the current item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return buildNotification(
            getTrackTitle(record),
            buildArtistAlbum(record),
            iconResId,
            albumCover,
            contentIntent
        );
    }

    public void abandonAudioFocus() {
        Log.debug(TAG, () -> describeAbandonFocus());
        // audioManager is null until onCreate has run.
        if (this.audioManager != null) {
            this.audioManager.abandonAudioFocus(this.focusListener);
        }
    }

    protected String getTrackTitle(StorageRecord record) {
        String trackTitle = record.getString(record.columnIndex("trackTitle"));
        // When trackTitle is empty, the name column is used with its extension stripped.
        if (StringUtils.isEmpty(trackTitle)) {
            String trackName = record.getString(record.columnIndex("name"));

            // Set the track name without the extension
            trackTitle = StringUtils.stripExtension(trackName);
        }

        return trackTitle;
    }

    /**
     * Return player status, -2 when there is no player
     */
    public int getPlayerStatus() {
        // The call-state listener compares this result with 2 to decide whether to pause.
        if (player == null) {
            return -2;
        } else {
            return player.getStatus();
        }
    }

    /**
     * Call to stop service
     */
    public static void stop(Context context) {
        Log.debug(TAG, () -> describeStop());
        // The flag is set before stopService, so onDestroy, which checks it under the same lock,
        // sees the request and releases the player.
        synchronized (stopLock) {
            stopRequested = true;
            context.stopService(new Intent(context, BackgroundMusicPlayerService.class));
        }
    }

    /**
     * Hides the playback notification.
     */
    public void hideNotification() {
        Log.info(TAG, () -> describeHideNotification());
        // true also removes the notification; the service itself keeps running.
        stopForeground(true);
    }

    public boolean isItemAvailable() {
        Log.info(TAG, () -> describeAvailabilityCheck());
        if (player != null) {
            // Remote items count as available only when the feature flags report a connection.
            // Local items always do, and no player means unavailable.
            if (player.getPlaybackState().getLocations().hasRemote()) {
                if (ServiceLocator.getFeatureFlags().isConnected()) {
                    Log.info(TAG, () -> describeRemotePlayable());
                    return true;
                } else {
                    Log.info(TAG, () -> describeRemoteNotPlayable());
                    return false;
                }
            } else {
                Log.info(TAG, () -> describeLocalPlayable());
                return true;
            }
        } else {
            Log.info(TAG, () -> describeNotPlayable());
            return false;
        }
    }

    public boolean pauseMusic() {
        Log.debug(TAG, () -> describePause());
        // The notification is hidden first, so every pause drops the foreground state even when no
        // player exists.
        hideNotification();
        if (player != null) {
            // Pausing is done through prepare, and its result is returned; false when there is no
            // player.
            return player.prepare();
        }
        return false;
    }

    @Override
    public void onPlayback(Playback playback) {
        Log.debug(TAG, () -> describeModeChangeStart());
        // Only LOCAL_AND_REMOTE or LOCAL_ONLY counts as an answer. The listener is detached so
        // later mode changes are ignored. If the current item can play, it is skipped with next
        // when canPlayAll rejects the state, and then playMusic runs. UNDEFINED pauses; any other
        // mode does nothing.
        if (playback.getMode() == Playback.PlaybackMode.LOCAL_AND_REMOTE || playback.getMode() == Playback.PlaybackMode.LOCAL_ONLY) {

            Log.debug(TAG, () -> describeModeChangeValid());
            player.getPlayback().setListener(null);

            if (player.canPlayCurrent()) {
                Log.debug(TAG, () -> describeModeChangeHasItem());
                if (!player.canPlayAll(player.getPlaybackState())) {
                    Log.debug(TAG, () -> describeModeChangeSkip());
                    player.next();
                }

                Log.debug(TAG, () -> describeModeChangePlaying());
                playMusic();
            }

        } else if (playback.getMode() == Playback.PlaybackMode.UNDEFINED) {
            pauseMusic();
        }
    }

    /**
     * No operation run callback
     */
    private static void noOp() {
    }

    @Override
    public IBinder onBind (Intent intent) {
        Log.debug(TAG, () -> describeOnBind());
        // The same binder object is returned for every bind.
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        Log.debug(TAG, () -> describeOnCompletion());
        Log.info(TAG, () -> describeStatusBeforeNext());
        // At the end of a track the player advances and plays the next one through playMusic, so
        // audio focus is requested again.
        player.next();
        Log.info(TAG, () -> describeStatusAfterNext());
        playMusic();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(TAG, () -> describeOnCreate());

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        noisyReceiver = new MediaAudioBecomeNoisyReceiver();
        // One receiver handles both the noisy and the headset-plug broadcasts. Its headset state
        // feeds the call-state logic.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        registerReceiver(noisyReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Phone state listening happens only below API 31, matching the unregister in onDestroy.
        if (Build.VERSION.SDK_INT < 31) {
            registerPhoneStateListener();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug(TAG, () -> describeOnDestroy());
        // A single unregisterReceiver call removes the receiver from both filters it was
        // registered with.
        unregisterReceiver(noisyReceiver);
        if (Build.VERSION.SDK_INT < 31) {
            unregisterPhoneStateListener();
        }
        // Focus is abandoned on every destroy, but the player is kept unless stop() asked for its
        // release.
        abandonAudioFocus();

        // Release the player only when the service has been requested to stop
        synchronized (stopLock) {
            if (stopRequested) {
                if (player != null) {
                    // stopForGood followed by nulling the field makes the next setUp build a new
                    // player. The flag is then reset, so a later destroy without stop() keeps the
                    // player.
                    player.stopForGood();
                    player = null;
                }
                stopForeground(true);
                hideNotification();
                stopRequested = false;
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.debug(TAG, () -> describeOnUnbind());
        return super.onUnbind(intent);
    }

    private static String describePrepareToPlay() {
        return "prepareToPlayMusic";
    }

    private static String describeReportError() {
        return "error trying to report to monitor";
    }

    private static String describeSetUp() {
        return "setUp";
    }

    private static String describeShowNotification() {
        return "Show the notification";
    }

    private static String describeForegroundError() {
        return "Unable to start foreground service";
    }

    private static String describeStop() {
        return "stop";
    }

    private static String describeAbandonFocus() {
        return "Abandon audio focus";
    }

    private static String describeHideNotification() {
        return "Hide the notification";
    }

    private static String describeAvailabilityCheck() {
        return "Checking if the item is available to play." +
                "The critical aspect is the working network for remote items playback";
    }

    private static String describeRemotePlayable() {
        return "Playable from remote";
    }

    private static String describeRemoteNotPlayable() {
        return "Not playable from remote";
    }

    private static String describeLocalPlayable() {
        return "Playable from local";
    }

    private static String describeNotPlayable() {
        return "Not Playable at all";
    }

    private static String describeStatusBeforeNext() {
        return "Embedded player status before moving to next track = " + player.getStatus();
    }

    private static String describeStatusAfterNext() {
        return "Embedded player status after moving to next track = " + player.getStatus();
    }

    private static String describeOnBind() {
        return "onBind";
    }

    private static String describeOnCompletion() {
        return "onCompletion";
    }

    private static String describeOnCreate() {
        return "onCreate";
    }

    private static String describeOnDestroy() {
        return "onDestroy";
    }

    private static String describeModeChangeStart() {
        return "onPlaybackModeChange start";
    }

    private static String describeModeChangeValid() {
        return "onPlaybackModeChange changed with a valid answer, stopping listening to it";
    }

    private static String describeModeChangeHasItem() {
        return "onPlaybackModeChange we have something in the playback that we can play";
    }

    private static String describeModeChangeSkip() {
        return "onPlaybackModeChange we need to skip current item, calling next";
    }

    private static String describeModeChangePlaying() {
        return "onPlaybackModeChange playing music";
    }

    private static String describeOnUnbind() {
        return "onUnbind";
    }

    private static String describePause() {
        return "pauseMusic";
    }

    private static String describeRemoteRefresh() {
        return "current item is remote, need to refresh locations from server";
    }

    private static String describeFocusDenied() {
        return "Audiofocus not granted, deny playback";
    }

    private static String describePlay() {
        return "playMusic";
    }

    private static String describeFocusGranted() {
        return "Audiofocus granted, start playback";
    }

    private static String describeNoLocation() {
        return "No current item location within embedded player's playback";
    }
}
