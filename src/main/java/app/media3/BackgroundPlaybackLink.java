/*
 * Connects the app's item-player interface to BackgroundMusicPlayerService, a bound Android
 * service that does the actual playing. canHandle stores the screen's activity, then starts and
 * binds the service. serviceConnection then sets the service up, gives it the query provider,
 * attaches this object to the EventBus, and starts music if load asked for it before the
 * connection existed. While listening is true, status and playback changes arrive from the bus,
 * and play and postStatusChange defer to the service. onScreenExit unbinds and detaches, and a
 * disconnection clears the service reference, so most calls check backgroundPlayer for null first.
 */
package app.media3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.sync.refresh.RefreshablePlugin;
import app.screen.ScreenView;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemPlayer.ItemPlayerPlaybackChanged;
import com.gallavio.client.controller.ItemPlayer.ItemPlayerStatusChangeMessage;
import com.gallavio.client.controller.ListRequestBuilder;
import com.gallavio.client.controller.Playback.PlaybackMode;
import com.gallavio.client.controller.Playback.ScriptPosition;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.LogUtils;
import com.gallavio.util.bus.BusMessage;

import eventbus.BusListener;
import eventbus.EventBus;

/**
 * Item player that delegates playback to the {@link BackgroundMusicPlayerService}.
 */
public class BackgroundPlaybackLink extends FilterableItemPlayer implements BusListener {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, seek,
     * getStatus and next/previous fall back to the base class.
     */
    private BackgroundMusicPlayerService backgroundPlayer;
    /**
     * Set only by attachListeners and cleared only by detachListeners, which also add and remove
     * the two bus subscriptions.
     */
    private boolean listening = false; // Whether this player is registered on the event bus
    /**
     * Stored by canHandle and reused by onScreenExit and by the failed set-up path, so unbinding
     * uses the same context that bound.
     */
    private Activity activity;
    // Start playing the music as soon as possible,
    // used when the service will be connected if not yet
    private boolean playOnConnect = false;
    /**
     * True only after Context.bindService accepted the binding; it is what lets unbindService skip
     * unbinding when nothing was bound.
     */
    private boolean bound = false;
    /**
     * Handed to the service in setUp and prepareToPlayMusic.
     */
    private final Controller controller;

    /**
     * Log text builders; each one is handed to LogUtils as a method reference or lambda rather
     * than as a ready-made string.
     */
    private static String attachMessage() {
        return "attach";
    }

    /**
     * An instance method because it reads playOnConnect at the moment LogUtils invokes it.
     */
    private String bindingMessage() {
        return "Binding to background player with playOnConnect=" + playOnConnect;
    }

    private static String noServiceMessage() {
        return "No background player bound, using fallback status";
    }

    private static String nextPrevNoServiceMessage() {
        return "Next/previous called, but no background player linked. Carrying on anyway";
    }

    private static String nextPrevNoTracksMessage() {
        return "Next/previous called, but no other tracks can be played. Doing nothing";
    }

    private static String createdMessage() {
        return "Created LinkToBackgroundMediaPlayer";
    }

    private static String nextMessage() {
        return "next";
    }

    private static String statusChangeMessage(ItemPlayerStatusChangeMessage message) {
        return "Received ItemPlayerStatusChangeMessage, status: " + message.getNewStatus();
    }

    private static String pauseMessage() {
        return "pause";
    }

    private static String launchMessage() {
        return "Launching playback on bound background player";
    }

    private static String notInitializedMessage() {
        return "Background player not properly initialized, setting it up and trying again";
    }

    private static String playMessage() {
        return "play";
    }

    private static String screenClosedMessage() {
        return "Screen has been closed, cancelling start of playback";
    }

    private static String noBoundMessage() {
        return "No background player bound, must bind to it";
    }

    private static String seekMessage(ScriptPosition pos) {
        return "seek " + pos;
    }

    private static String silencedMessage(ItemPlayerStatusChangeMessage message) {
        return "Silenced message " + message;
    }

    private static String noScreenMessage() {
        return "No screen specified at quitting";
    }

    private static String previousMessage() {
        return "previous";
    }

    private static String quitMessage() {
        return "quit";
    }

    private static String unbindMessage() {
        return "Unbinding from background player";
    }

    private static String unbindErrorMessage() {
        return "Error while unbinding, stopping the music at least";
    }

    private static String connectedMessage() {
        return "Background service connected";
    }

    private static String alreadyPlayingMessage() {
        return "Just connected to the background service and it is playing";
    }

    private static String needsSetUpMessage() {
        return "The background service is not playing and needs to be set up";
    }

    private static String badInitMessage() {
        return "Background player not properly initialized";
    }

    private static String disconnectMessage() {
        return "Unexpected disconnection";
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Unbinds only when a binding is recorded, then clears the flag so a repeated call does
     * nothing. If the platform rejects the unbind with IllegalArgumentException, the catch still
     * pauses a connected service so the music stops when the screen goes away.
     */
    private void unbindService(Context context) {
        try {
            LogUtils.info("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::unbindMessage);
            if (bound) {
                context.unbindService(serviceConnection);
                bound = false;
            }
        } catch (IllegalArgumentException e) {
            LogUtils.errorWithCause("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::unbindErrorMessage, e);
            // In any case the music must stop
            if (null != backgroundPlayer) {
                backgroundPlayer.pauseMusic();
            }
        }
    }

    /**
     * Starting the service before binding makes it a started service, which under Android's rules
     * keeps running after this player unbinds. The returned flag is what canHandle and load
     * report. When it is false, the platform refused the binding and serviceConnection receives no
     * service.
     */
    private boolean bindService(Context context) {
        LogUtils.info("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink.this::bindingMessage);
        // Start the Service if it isn't already running
        context.startService(new Intent(context, BackgroundMusicPlayerService.class));
        // Then bind to it
        bound = context.bindService(new Intent(context, BackgroundMusicPlayerService.class),
                serviceConnection, Context.BIND_IMPORTANT);
        return bound;
    }

    /**
     * Returns false when there is no service, player or playback, so next and rewind fall back to
     * the base class. Returns true when canPlayCurrent() does not hold, and then the caller does
     * nothing.
     */
    private boolean canSkipTrack() {
        if (backgroundPlayer == null || backgroundPlayer.getPlayer() == null || backgroundPlayer.getPlayer().getPlayback() == null) {
            LogUtils.warn("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::nextPrevNoServiceMessage);
            return false;
        }
        boolean canSkip = canPlayCurrent();
        if (!canSkip) {
            LogUtils.warn("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::nextPrevNoTracksMessage);
            return true;
        }
        return false;
    }

    /**
     * The -2 given to the base class is the same status value that onServiceDisconnected restores.
     */
    public BackgroundPlaybackLink(Controller controller, RefreshablePlugin plugin) {
        super(plugin, -2, controller.getConfiguration());
        this.controller = controller;
        LogUtils.info("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::createdMessage);
    }

    /**
     * listening can only be true while a service is held: attachListeners reads the service before
     * setting the flag, and onServiceDisconnected detaches before clearing the reference.
     */
    @Override
    public void play() {
        // While listening, the background service drives the playback
        if (listening) {
            backgroundPlayer.prepareToPlayMusic(controller, plugin, playback);
        } else {
            super.play();
        }
    }

    /**
     * The empty branch is taken only when a service with a player and playback exists but
     * canPlayCurrent() is false; every other case runs the base next().
     */
    @Override
    public void next() {
        LogUtils.info("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::nextMessage);
        if (canSkipTrack()) {
            // Nothing to do
        } else {
            super.next();
        }
    }

    /**
     * Uses the same decision as next(), through canSkipTrack.
     */
    @Override
    public void previous() {
        LogUtils.info("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::previousMessage);
        if (canSkipTrack()) {
            // Nothing to do
        } else {
            super.previous();
        }
    }

    /**
     * A null screen returns before unbinding, so the binding stays in place. activity is non-null
     * whenever bound is true, because binding only happens in canHandle after it stores the
     * activity. detachListeners runs only while a service reference is held; after an unexpected
     * disconnection, onServiceDisconnected has already detached.
     */
    @Override
    public void onScreenExit(OpenItemScreen openItemScreen) {
        LogUtils.info("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::quitMessage);
        if (openItemScreen == null) {
            LogUtils.warn("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::noScreenMessage);
            return;
        }
        // Detach from the service when the screen goes away
        // Uses the activity stored by canHandle, the same context that was used to bind.
        unbindService(activity);
        if (backgroundPlayer != null) {
            detachListeners();
        }
    }

    /**
     * Releases the service's player but keeps the binding and the bus registrations; with no
     * service it does nothing, and the base stop() is never called.
     */
    @Override
    public void stop() {
        if (null != backgroundPlayer) {
            backgroundPlayer.releasePlayer();
        }
    }

    /**
     * With a connected player, the position goes to the service through applyPlaybackMode and
     * mediaMetadataSegment is not used; otherwise the base class seeks.
     */
    @Override
    public void seek(ScriptPosition pos, int mediaMetadataSegment) {
        LogUtils.info("LinkToBackgroundMediaPlayer", () -> seekMessage(pos));
        if (backgroundPlayer == null || backgroundPlayer.getPlayer() == null) {
            super.seek(pos, mediaMetadataSegment);
        } else {
            backgroundPlayer.applyPlaybackMode(pos);
        }
    }

    /**
     * Forwards progress straight to the service's player, so a connected service with a player is
     * a precondition here.
     */
    @Override
    public void onProgress(int position) {
        backgroundPlayer.getPlayer().onProgress(position);
    }

    /**
     * When not listening, messages go out through the base class as usual.
     */
    @Override
    protected void postStatusChange(ItemPlayerStatusChangeMessage message) {
        if (listening) {
            // The activity is informed about relevant changes
            // through the EventBus, no need to repost here
            LogUtils.debug("LinkToBackgroundMediaPlayer", () -> silencedMessage(message));
        } else {
            super.postStatusChange(message);
        }
    }

    /**
     * Does nothing unless listening. Status messages apply only when they carry this player's
     * plugin, so other players posting on the same bus do not change this status. Playback changes
     * are copied into the service with no plugin check.
     */
    @Override
    public void onBusMessage(BusMessage msg) {
        if (listening) {
            if (msg instanceof ItemPlayerStatusChangeMessage) {
                ItemPlayerStatusChangeMessage stMsg = (ItemPlayerStatusChangeMessage) msg;
                if (LogUtils.isLoggable(2)) {
                    LogUtils.debug("LinkToBackgroundMediaPlayer", () -> statusChangeMessage(stMsg));
                }
                if (plugin.equals(stMsg.getPlugin())) {
                    setStatus(stMsg.getNewStatus());
                    if (stMsg.getNewStatus() == 0) {
                        // Hide the notification once playback has stopped
                        backgroundPlayer.hideNotification();
                    }
                }
            } else if (msg instanceof ItemPlayerPlaybackChanged) {
                ItemPlayerPlaybackChanged prMsg = (ItemPlayerPlaybackChanged) msg;
                // Keep the playback of the Service in sync
                backgroundPlayer.setPlayback(prMsg.getPlayback());
            }
        }
    }

    /**
     * Inject the provider needed by the BackgroundMusicPlayerService
     */
    @Override
    public void setListener(ListRequestBuilder listener) {
        // Stored even without a connected service, because onServiceConnected passes the stored
        // provider on during set-up; calling this before or after the connection reaches the
        // service either way.
        this.listener = listener;
        if (null != backgroundPlayer) {
            backgroundPlayer.setQueryProvider(listener);
        }
    }

    // Set up the logic for the connection/disconnection
    // to/from the background Service-player
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // When the service reports status 2, it is used as it is: no set-up, no query provider, no
        // bus attachment, and a pending playOnConnect stays set. Any other status gets set up with
        // the current controller, plugin and playback and is then attached. A pending
        // playOnConnect then starts the music once and is cleared. A NullPointerException during
        // set-up is treated as a failed initialisation: the link unbinds and detaches.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtils.debug("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::connectedMessage);
            // Cast the IBinder to get the service instance
            BackgroundMusicPlayerService.LocalBinder binder = (BackgroundMusicPlayerService.LocalBinder) service;
            backgroundPlayer = binder.getService();
            if (backgroundPlayer.getPlayerStatus() == 2) {
                LogUtils.debug("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::alreadyPlayingMessage);
            } else {
                LogUtils.debug("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::needsSetUpMessage);
                try {
                    backgroundPlayer.setUp(controller, plugin, playback);
                    if (listener != null) {
                        backgroundPlayer.setQueryProvider(listener);
                    }
                    attachListeners();
                    if (playOnConnect) {
                        backgroundPlayer.playMusic();
                        playOnConnect = false;
                    }
                } catch (NullPointerException e) {
                    LogUtils.error("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::badInitMessage);
                    unbindService(activity);
                    detachListeners();
                }
            }
        }

        // Detaching comes before clearing the reference, so no bus message can reach onBusMessage
        // while listening is true and the service is null. The detach snapshot of the service
        // status is then replaced by -2, the value the constructor passes to the base class.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called if the service is shut down or crashes while it's running
            LogUtils.error("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::disconnectMessage);
            detachListeners();
            backgroundPlayer = null;
            setStatus(-2);
        }
    };

    /**
     * Needs a connected service, since its first step reads the service status. The status is
     * copied before listening is set, so getStatus and the base status agree from the start.
     */
    public void attachListeners() {
        setStatus(backgroundPlayer.getPlayerStatus());
        listening = true;
        EventBus.getInstance().register(ItemPlayerStatusChangeMessage.class, this);
        EventBus.getInstance().register(ItemPlayerPlaybackChanged.class, this);
    }

    /**
     * Unregisters first, then takes a final status snapshot from the service if one is still held.
     * This way the base value that getStatus falls back to matches the service's last status.
     */
    public void detachListeners() {
        EventBus.getInstance().unregister(ItemPlayerStatusChangeMessage.class, this);
        EventBus.getInstance().unregister(ItemPlayerPlaybackChanged.class, this);
        if (null != backgroundPlayer) {
            setStatus(backgroundPlayer.getPlayerStatus());
        }
        listening = false;
    }

    /**
     * Also called by load when no service is connected yet. The return value only says whether the
     * binding was accepted; the service itself arrives later in onServiceConnected.
     */
    @Override
    public boolean canHandle(ScreenView screen) {
        LogUtils.info("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::attachMessage);
        activity = screen.getScreenActivity();
        return bindService(activity);
    }

    /**
     * getDuration and getPosition both read straight from the service's player, so they need a
     * connected service with a player.
     */
    @Override
    public int getDuration() {
        return backgroundPlayer.getPlayer().getDuration();
    }

    @Override
    public int getPosition() {
        return backgroundPlayer.getPlayer().getPosition();
    }

    /**
     * UNDEFINED is returned while no service or player is connected; once a player exists, its
     * playback is read without a null check.
     */
    @Override
    protected PlaybackMode getPlaybackMode() {
        if (backgroundPlayer == null || backgroundPlayer.getPlayer() == null) {
            return PlaybackMode.UNDEFINED;
        }
        return backgroundPlayer.getPlayer().getPlayback().getMode();
    }

    /**
     * Prefers the live status from the service. Without one, it returns the base value last
     * written by setStatus, which attachListeners, detachListeners and onServiceDisconnected keep
     * updated.
     */
    @Override
    public int getStatus() {
        if (null == backgroundPlayer) {
            LogUtils.debug("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::noServiceMessage);
            return super.getStatus();
        }
        return backgroundPlayer.getPlayerStatus();
    }

    /**
     * Gives up audio focus before pausing the service's music and returns pauseMusic's result; it
     * reports false when no service is connected.
     */
    @Override
    public boolean prepare() {
        LogUtils.info("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::pauseMessage);
        boolean paused;
        if (backgroundPlayer != null) {
            backgroundPlayer.abandonAudioFocus();
            paused = backgroundPlayer.pauseMusic();
        } else {
            paused = false;
        }
        return paused;
    }

    /**
     * A null screen returns false. Without a service, it records playOnConnect and binds through
     * canHandle, so the result only says whether binding started, and playback begins in
     * onServiceConnected. With a service, the current playback is pushed first. A
     * NullPointerException there is taken to mean the service was never set up, so it is set up
     * with the same playback before playMusic runs.
     */
    @Override
    public boolean load(ScreenView screen) {
        LogUtils.info("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::playMessage);
        if (screen == null) {
            LogUtils.warn("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::screenClosedMessage);
            return false;
        }
        if (null == backgroundPlayer) {
            // The service is still not bound, play once it connects
            LogUtils.debug("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::noBoundMessage);
            playOnConnect = true;
            return canHandle(screen);
        }

        // In this case, we can use it directly
        LogUtils.debug("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::launchMessage);
        try {
            backgroundPlayer.setPlayback(playback);
        } catch (NullPointerException e) {
            LogUtils.error("LinkToBackgroundMediaPlayer", BackgroundPlaybackLink::notInitializedMessage);
            backgroundPlayer.setUp(controller, plugin, playback);
        }
        return backgroundPlayer.playMusic();
    }

    @Override
    protected boolean isAutoRestartable() {
        return true;
    }

}
