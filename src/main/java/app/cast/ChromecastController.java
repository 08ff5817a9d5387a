/*
 * Lazily created singleton that runs a Cast session through the androidx media router and a Play
 * services GoogleApiClient. attach supplies the application context and app id, and startCast
 * registers a route callback with active scanning. Selecting a route builds a fresh listener,
 * RemoteMediaPlayer and API client. Once the client connects, the receiver app is launched, the
 * media channel is registered and any item saved by prepareItem goes to uploadItem. uploadItem
 * builds MediaInfo on a background thread and loads it, while release tears the session down and
 * reselects the default route.
 */
package app.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import analytics.monitor.AnalyticsExtras;

import cast.ui.CastSession;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.CastItem;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.MismatchHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import messages.MessageLookup;

import app.media.plugin.MediaTypePluginRegistry;

import app.sync.refresh.RefreshablePlugin;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import app.analytics.AnalyticsHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChromecastController extends Cast implements CastSession {
    private static ChromecastController instance;
    private Context context;
    /**
     * The item currently being cast. uploadItem sets it before its background work, and
     * clearCastRequest resets it to null. canCastItemById and getIconResId read it.
     */
    private CastItem castRequest = null;
    /**
     * MediaInfo last built by uploadItem; isCurrentMediaLoaded compares its content id with the
     * one the receiver reports.
     */
    private MediaInfo mediaInfo;
    private RemoteMediaPlayer remotePlayer;
    private GoogleApiClient apiClient;
    /**
     * isConnected reads only this field, so it turns true as soon as a route is selected, before
     * the API client has connected.
     */
    private CastDevice castDevice;
    private com.google.android.gms.cast.Cast.Listener castListener;
    /**
     * Receiver app id taken from the customization in attach. isCasting is true only when it is
     * non-empty, so startCast, stopCast and release do nothing before that.
     */
    private String appId;
    private ScreenNavigator uiNotifier;
    private MessageLookup strings;

    private MediaRouter mediaRouter;
    private MediaRouteSelector routeSelector;
    private MediaRouter.Callback routeCallback;
    private CastDialogFactory dialogFactory;

    /**
     * True only after launchApplication succeeded. release uses it to choose between stopping the
     * receiver app and a plain client disconnect.
     */
    private boolean connected = false;
    /**
     * Makes showCroutonBar run once per session, after the first successful load; reset on launch
     * and in release.
     */
    private boolean initialized = false;

    /**
     * Item saved by prepareItem. It is replayed through uploadItem after the receiver app
     * launches, then cleared.
     */
    private boolean pendingCast = false;
    private RefreshablePlugin pendingItem;
    private StorageRecord pendingObject;
    private String routeId;

    /** Constructor (for singleton). */
    private ChromecastController() {
        // Seeds the inherited Cast state with fixed values before any other use.
        setError(1);
        setResult(4);
        setCause(1);
        setState(3);
        setMode(2);
    }

    /**
     * Used by the failure paths that run after castRequest was set, so a failed attempt leaves no
     * request behind and listeners see connected=false.
     */
    private void clearCastRequest() {
        castRequest = null;
        notifyConnectionChanged(false);
    }

    /**
     * Creates the instance on the first call, with no locking.
     */
    public static ChromecastController getInstance() {
        if (instance == null) {
            instance = new ChromecastController();
        }
        return instance;
    }

    /**
     * Recreated on every route selection; if the receiver application disconnects, the whole
     * session is released.
     */
    private void createListener() {
        castListener = new com.google.android.gms.cast.Cast.Listener() {

            @Override
            public void onApplicationDisconnected(int statusCode) {
                release();
            }
        };
    }

    /**
     * A new RemoteMediaPlayer is made per route selection. Status updates reach every non-null
     * listener as onReady, and metadata updates reach them as onConnect.
     */
    private void registerMediaListeners() {
        remotePlayer = new RemoteMediaPlayer();
        remotePlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                for (Cast.CastListener l : getListeners()) {
                    if (l != null) {
                        l.onReady();
                    }
                }
            }
        });

        remotePlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
                for (Cast.CastListener l : getListeners()) {
                    if (l != null) {
                        l.onConnect();
                    }
                }
            }
        });
    }

    /**
     * Reads castDevice and castListener, so the RouteCallback has to set both first. connect is
     * asynchronous and ends in ConnectionCallbacks or ConnectionFailedListener.
     */
    private void createApiClient() {
        com.google.android.gms.cast.Cast.CastOptions.Builder apiOptionsBuilder = com.google.android.gms.cast.Cast.CastOptions
                .builder(castDevice, castListener).setVerboseLoggingEnabled(true);

        ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
        ConnectionFailedListener mConnectionFailedListener = new ConnectionFailedListener();

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(com.google.android.gms.cast.Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .build();

        apiClient.connect();
    }

    /**
     * If the hint says the receiver app is no longer running, the session is released. Otherwise
     * remotePlayer is registered for its namespace on apiClient. The only shown caller passes
     * null, which always takes the registration branch. A NullPointerException, for example after
     * release nulled remotePlayer, is logged as a warning.
     */
    private void reconnectChannels(Bundle hint) {
        if ((hint != null) && hint
                .getBoolean(com.google.android.gms.cast.Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
            release();
        } else {
            try {
                com.google.android.gms.cast.Cast.CastApi
                        .setMessageReceivedCallbacks(apiClient, remotePlayer.getNamespace(), remotePlayer);
            } catch (IOException e) {
                Log.error("ChromecastController",
                        "Exception while creating media channel ", e);
            } catch (NullPointerException e) {
                Log.warn("ChromecastController",
                        "Something wasn't reinitialized for reconnectChannels");
            }
        }
    }

    /**
     * Expects the record id to be a Long. Queues that one id for upload, so it can be cast once
     * it is on the server.
     */
    private void handleUnsupportedItem(StorageRecord object, RefreshablePlugin source) {
        // Unboxing cast: an id that is not a Long throws ClassCastException, and a null id throws
        // NullPointerException.
        long id = (Long) object.getId();
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        MismatchHandler action = new MismatchHandler(Controller.getInstance());
        action.handle(ids, source);
    }

    @Override
    public void disconnect() {
        // Despite the name, this sends play to the receiver when a device is attached and both the
        // player and the client exist. togglePlayback uses it to resume. An IllegalStateException
        // from the player is only logged.
        if (isConnected()) {
            if (remotePlayer != null && apiClient != null) {
                try {
                    remotePlayer.play(apiClient);
                } catch (IllegalStateException e) {
                    Log.error("ChromecastController", "Error playing the video", e);
                }
            }
        }
    }

    @Override
    public void prepareItem(RefreshablePlugin plugin, StorageRecord record) {
        // Only records the item; nothing is sent until the receiver launch succeeds. A later call
        // overwrites an earlier one.
        this.pendingCast = true;
        this.pendingItem = plugin;
        this.pendingObject = record;
    }

    @Override
    public void startCast() {
        // Does nothing until attach has given a non-empty app id. The router and selector are
        // built once, for the app id at that time. Each call adds a new RouteCallback with active
        // scanning and stores it in routeCallback.
        if (!isCasting()) {
            return;
        }
        if (mediaRouter == null) {
            mediaRouter = MediaRouter.getInstance(context);
            routeSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(appId)).build();
        }

        routeCallback = new RouteCallback();
        mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @Override
    public void pauseCast() {
        // Pauses only when the client is connected and the receiver's current media has the
        // content id this controller loaded, so media started elsewhere keeps playing.
        if (remotePlayer != null && apiClient != null) {
            if (apiClient.isConnected() && isCurrentMediaLoaded()) {
                remotePlayer.pause(apiClient);
            }
        }
    }

    @Override
    public void stopCast() {
        // After the context is dropped, uploadItem's ScreenView checks fail, so no messages are
        // shown until attach runs again.
        if (!isCasting()) {
            return;
        }
        if (mediaRouter != null) {
            mediaRouter.removeCallback(routeCallback);
        }
        context = null;
    }

    @Override
    public int getIconResId() {
        // Gives the metadata type of the plugin matched to the current request's record, or -1
        // when there is no request.
        return castRequest != null ?
                MediaTypePluginRegistry.findPluginFor(castRequest.getRecord()).getMetadataType()
                : -1;
    }

    @Override
    public int getDeviceType() {
        // Despite the name, gives the receiver's raw player state, or -1 when there is no player
        // or no status yet.
        if (getRemotePlayer() == null) {
            return -1;
        }
        MediaStatus mediaStatus = getRemotePlayer().getMediaStatus();
        if (mediaStatus == null) {
            return -1;
        }
        return mediaStatus.getPlayerState();
    }

    @Override
    public void togglePlayback() {
        // While buffering or playing, seek() sends pause. Otherwise disconnect() sends play,
        // except when the player is idle because its item finished. Example: paused gives play,
        // and idle with the finished reason does nothing.
        if (remotePlayer == null || remotePlayer.getMediaStatus() == null) {
            return;
        }
        if (isPlaying()) {
            seek();
        } else {
            int mediaStatus = remotePlayer.getMediaStatus().getPlayerState();
            int idleReason = remotePlayer.getMediaStatus().getIdleReason();
            if (mediaStatus != MediaStatus.PLAYER_STATE_IDLE || idleReason != MediaStatus.IDLE_REASON_FINISHED) {
                disconnect();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Counts buffering as playing. remotePlayer and its status must be non-null;
        // togglePlayback checks both before calling.
        int mediaStatus = remotePlayer.getMediaStatus().getPlayerState();
        return mediaStatus == MediaStatus.PLAYER_STATE_BUFFERING || mediaStatus == MediaStatus.PLAYER_STATE_PLAYING;
    }

    @Override
    public void attach(Context context) {
        // A null context is ignored and earlier values are kept. The application context is
        // stored, and the app id, notifier and message lookup come from the Controller singleton.
        if (context != null) {
            this.context = context.getApplicationContext();
            this.appId = Controller.getInstance().getCustomization().getChromecastCastApiId();
            this.uiNotifier = Controller.getInstance().getSyncManager();
            this.strings = Controller.getInstance().getSourceManager();
        }
    }

    /**
     * Casts an item on the connected device.
     * @param record item to play
     */
    @Override
    public void uploadItem(final RefreshablePlugin plugin, final StorageRecord record) {
        // Checks run in order: device attached, then isUploadPending, then plugin synced. Each
        // failure reports connected=false before any request is created.
        if (!isConnected()) {
            notifyConnectionChanged(false);
            return;
        }

        // When isUploadPending is false, a message is shown only if context is a ScreenView, and
        // the record is queued through handleUnsupportedItem.
        if (!isUploadPending(record)) {
            if (context instanceof ScreenView) {
                String msg = strings.getPairMessage("chromecast_cannot_cast_while_uploading", plugin.getName());
                uiNotifier.showToast((ScreenView) context, msg);
            }
            handleUnsupportedItem(record, plugin);
            notifyConnectionChanged(false);
            return;
        }
        if (!plugin.isSynced()) {
            notifyConnectionChanged(false);
            return;
        }

        // Set before the background work, so canCastItem already matches this item while it loads.
        // Every later failure resets it through clearCastRequest.
        castRequest = new CastItem(record, plugin, Controller.getInstance());

        if (apiClient == null) {
            clearCastRequest();
            return;
        }

        // The wait and the load run on a new thread, so the caller is not blocked by the loop
        // below.
        new Thread(new Runnable() {

            public void run() {
                // Busy-waits up to 15000 ms while the client is connecting, reading the clock on
                // each pass. apiClient is checked again on each pass because release can null it
                // meanwhile. Example: a client still connecting 15001 ms after the start ends the
                // loop with currentTimestamp at or past timeout.
                long timeout = System.currentTimeMillis() + 15000;
                long currentTimestamp = System.currentTimeMillis();

                if (apiClient == null) {
                    clearCastRequest();
                    return;
                }
                // wait for the connection established
                while (apiClient != null && apiClient.isConnecting() && currentTimestamp < timeout) {
                    currentTimestamp = System.currentTimeMillis();
                }

                if (apiClient == null) {
                    clearCastRequest();
                    return;
                }

                // Reached only if the client was still connecting when the 15 s ran out.
                if (currentTimestamp >= timeout) {
                    clearCastRequest();
                    return;
                }

                //Getting media info
                String streamingUrl = castRequest.getLocalPath();

                // A missing or empty local path ends the attempt, with a cannot-cast message when
                // context is a ScreenView.
                if (streamingUrl == null || streamingUrl.isEmpty()) {
                    if (context instanceof ScreenView) {
                        String msg = strings.getPairMessage("chromecast_cannot_cast", plugin.getName());
                        uiNotifier.showToast((ScreenView) context, msg);
                    }
                    clearCastRequest();
                    return;
                }

                // Only the title goes into this map, formatted from the record's name property.
                Map<String, String> remoteSettings = new HashMap<String, String>();
                String title = record.formatValue(record.getProperty("name"));

                remoteSettings.put(MediaMetadata.KEY_TITLE, title);
                String mimeType =  castRequest.getMimeType();
                if (mimeType == null) {
                    clearCastRequest();
                    return;
                }
                // The metadata type comes from the media plugin for the record. A thumbnail image
                // is added only when that plugin reports one and the request has a path.
                int type = MediaTypePluginRegistry.findPluginFor(record).getMetadataType();
                MediaMetadata mediaMetadata = new MediaMetadata(type);
                if (MediaTypePluginRegistry.findPluginFor(record).hasThumbnail()) {
                    String path = castRequest.getPath();
                    if (path != null) {
                        mediaMetadata.addImage(new WebImage(Uri.parse(path)));
                    }
                }
                for (Map.Entry<String, String> entry : remoteSettings.entrySet()) {
                    mediaMetadata.putString(entry.getKey(), entry.getValue());
                }

                // Buffered stream whose content id is the streaming URL; isCurrentMediaLoaded
                // compares against this later.
                mediaInfo = new MediaInfo.Builder(streamingUrl)
                        .setContentType(mimeType)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(mediaMetadata)
                        .build();

                // Loading media
                try {
                    // Loads with autoplay on; the callback runs later. On success, showCroutonBar
                    // runs once per session and listeners get connected=true. On failure the
                    // request is cleared, so the analytics event below fires only for loads whose
                    // request is still set.
                    remotePlayer.load(
                            apiClient, mediaInfo, true/* start playback */
                    ).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            Status status = result.getStatus();
                            if (status.isSuccess()) {
                                if (!initialized) {
                                    showCroutonBar();
                                    initialized = true;
                                }
                                notifyConnectionChanged(true);
                            } else {
                                clearCastRequest();
                            }

                            if (castRequest != null) {
                                AnalyticsExtras extras = new AnalyticsExtras();
                                extras.putString(ExtraKey.ITEM,
                                        MediaTypePluginRegistry.findPluginFor(
                                                castRequest.getRecord()).getMediaType());
                                AnalyticsHolder.monitor.trackEvent(Event.CAST_ITEM, extras);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception from load clears the request instead of ending the thread.
                    Log.warn("ChromecastController", "Error casting: " + e);
                    clearCastRequest();
                }
            }
        }).start();
    }

    @Override
    public void release() {
        // Does nothing until attach has set an app id. If the receiver app was launched and the
        // client is still connected, the app is stopped, the channel unregistered, the player
        // dropped, listeners notified and the client disconnected. If it was launched but the
        // client is no longer connected, only the flag is reset. If it was never launched, the
        // client is just disconnected. apiClient ends up null in every one of these cases.
        if (!isCasting()) {
            return;
        }

        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putValue(ExtraKey.ACTION, ExtraValue.CAST_CONNECTION_DISCONNECT);
        AnalyticsHolder.monitor.trackEvent(Event.CAST_CONNECTION, extras);

        // Pauses only if the receiver still has this controller's media loaded.
        pauseCast();

        if (apiClient != null) {
            if (connected) {
                if (apiClient.isConnected()) {
                    try {
                        com.google.android.gms.cast.Cast.CastApi.stopApplication(apiClient);
                        if (remotePlayer != null) {
                            com.google.android.gms.cast.Cast.CastApi
                                    .removeMessageReceivedCallbacks(apiClient, remotePlayer.getNamespace());
                            remotePlayer = null;
                        }
                    } catch (IOException e) {
                        Log.warn("ChromecastController",
                                "Exception while removing application " + e);
                    }
                    notifyDisconnect();
                    apiClient.disconnect();
                }
                connected = false;
            } else {
                apiClient.disconnect();
            }
            apiClient = null;
        }

        if (mediaRouter != null) {
           // MediaRouter calls must run on the main thread, and release is also reached from API
           // callbacks. The call is therefore posted to the main looper, where selecting the
           // default route unselects the cast route.
           new Handler(Looper.getMainLooper()).post(new Runnable() {
               @Override
               public void run() {
                   // unselect on the main thread
                   mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
               }
           });
        }

        // Clearing castDevice makes isConnected false. Resetting initialized lets the next
        // session's first successful load call showCroutonBar again.
        castDevice = null;
        castListener = null;
        initialized = false;

        hideCroutonBar();
    }

    @Override
    public int getStatus() {
        // Gives the receiver's raw idle reason, or -1 when there is no player or no status.
        if (getRemotePlayer() == null) {
            return -1;
        }
        MediaStatus mediaStatus = getRemotePlayer().getMediaStatus();
        if (mediaStatus == null) {
            return -1;
        }
        return mediaStatus.getIdleReason();
    }

    public CastDialogFactory newRouteDialogFactory() {
        // Each call replaces the stored factory; its fragments create CastDialog instances.
        dialogFactory = new CastDialogFactory();
        return dialogFactory;
    }

    public MediaInfo getRemoteMediaInfo() {
        // Null before any route was selected and after release dropped the player.
        if (remotePlayer != null) {
            return remotePlayer.getMediaInfo();
        }
        return null;
    }

    public MediaRouteSelector getRouteSelector() {
        return routeSelector;
    }

    /**
     * Once the client connects, the receiver app is launched with relaunch off. On success the
     * session is marked connected, the channel registered, status requested and any pending item
     * replayed.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle hint) {

            try {
                com.google.android.gms.cast.Cast.CastApi
                        .launchApplication(apiClient, appId, false)
                        .setResultCallback(new ResultCallback<com.google.android.gms.cast.Cast.ApplicationConnectionResult>() {
                            @Override
                            public void onResult(com.google.android.gms.cast.Cast.ApplicationConnectionResult result) {
                                if (result.getStatus().isSuccess()) {
                                    // Relies on mediaRouter from startCast, since the route
                                    // selection that led here came through its callback.
                                    routeId = mediaRouter.getSelectedRoute().getId();
                                    initialized = false;
                                    connected = true;
                                    reconnectChannels(null);
                                    if (apiClient != null) {
                                        remotePlayer.requestStatus(apiClient);
                                    }
                                    // The pending item gets one attempt; the fields are cleared
                                    // afterwards whether or not the cast went through.
                                    if (pendingCast) {
                                        uploadItem(pendingItem, pendingObject);
                                    }
                                    pendingCast = false;
                                    pendingItem = null;
                                    pendingObject = null;
                                }

                                // The connect event is tracked whether or not the launch
                                // succeeded.
                                AnalyticsExtras extras = new AnalyticsExtras();
                                extras.putValue(ExtraKey.ACTION, ExtraValue.CAST_CONNECTION_CONNECT);
                                AnalyticsHolder.monitor.trackEvent(Event.CAST_CONNECTION, extras);
                            }
                        });
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Only cause value 1 releases the session; any other cause leaves it in place.
            if (cause == 1) {
                release();
            }
        }
    }

    private class ConnectionFailedListener implements
            GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Any failure to connect releases the whole session.
            release();
        }
    }

    private class RouteCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Order matters: createApiClient reads the listener and castDevice, so both must be
            // set first. Setting castDevice also makes isConnected true at once.
            createListener();
            registerMediaListeners();
            castDevice = CastDevice.getFromBundle(info.getExtras());
            createApiClient();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            // Leaving the cast route, including the default-route selection posted by release,
            // releases the session.
            release();
        }
    }

    /**
     * Gives the media router a CastDialogFragment, which in turn creates the CastDialog.
     */
    public class CastDialogFactory extends MediaRouteDialogFactory {
        private CastDialogFragment dialog;

        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            dialog = new CastDialogFragment();
            return dialog;
        }
    }

    public RemoteMediaPlayer getRemotePlayer() {
        return remotePlayer;
    }

    @Override
    public boolean canCastItem(StorageRecord item, RefreshablePlugin source) {
        // Casts the record id to Long before the comparison.
        return canCastItemById((Long) item.getId(), source);
    }

    @Override
    public boolean canCastItemById(Long id, RefreshablePlugin source) {
        // True only when a request exists, the record id matches by equals and the source id
        // matches by ==. A null id always gives false.
        return castRequest != null && id != null
                && id.equals(castRequest.getRecord().getId())
                && source.getId() == castRequest.getSource().getId();
    }

    @Override
    public boolean isCasting() {
        // Despite the name, true whenever attach produced a non-empty app id, whether or not
        // anything is playing.
        return !StringUtils.isEmpty(appId);
    }

    public boolean isCurrentMediaLoaded() {
        // Compares content ids, that is the streaming URLs, of the media the receiver reports and
        // the media uploadItem built.
        return remotePlayer != null &&
                remotePlayer.getMediaInfo() != null && mediaInfo != null &&
                remotePlayer.getMediaInfo().getContentId().equals(mediaInfo.getContentId());
    }

    @Override
    public void play() {
        // Despite the name, lowers receiver volume by 0.03, with a floor of 0.0. Example: 0.05
        // becomes 0.02, and 0.02 becomes 0.0. At 0 nothing is sent, and without a device only a
        // warning is logged.
        if (isConnected()) {
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
            if (currentVolume > 0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi
                            .setVolume(apiClient, Math.max(currentVolume - 0.03, 0.0));
                } catch (Exception e) {
                    Log.error("ChromecastController", "unable to set volume", e);
                }
            }
        } else {
            Log.warn("ChromecastController", "dispatchKeyEvent - volume down");
        }
    }

    @Override
    public void pause() {
        // Despite the name, raises receiver volume by 0.03, with a cap of 1.0. Example: 0.98
        // becomes 1.0. At full volume nothing is sent.
        if (isConnected()) {
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
            if (currentVolume < 1.0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi
                            .setVolume(apiClient, Math.min(currentVolume + 0.03, 1.0));
                } catch (Exception e) {
                    Log.error("ChromecastController", "unable to set volume", e);
                }
            }
        } else {
            Log.warn("ChromecastController", "dispatchKeyEvent - volume up");
        }
    }

    @Override
    public void seek() {
        // Despite the name, sends pause to the receiver when a device, player and client exist;
        // togglePlayback calls this while playing.
        if (isConnected() && remotePlayer != null
                && apiClient != null) {
            try {
                remotePlayer.pause(apiClient);
            } catch (IllegalStateException e) {
                Log.error("ChromecastController", "Error pausing the video", e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        // True from route selection until release, even before the API client finishes connecting.
        return castDevice != null;
    }

    @Override
    public String getDeviceName() {
        // A fixed name, whatever device is selected.
        return "chromecast";
    }
}
