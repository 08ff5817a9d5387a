/*
 * Turns Android connectivity state into a single NetworkStatus value and publishes every change
 * two ways: to RxJava subscribers through a BehaviorSubject, and to the app-wide GlobalEventBus as
 * a ConnectivityChangeMessage. Callers get one shared instance from getInstance. They must call
 * register or initialize before the stream or status getters, because the subject and the
 * ConnectivityManager are only set there. After that, broadcasts arrive in onReceive and refresh
 * can force a recheck; both paths classify the network with toStatus and publish the result with
 * dispatch.
 */
package app.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.network.NetworkStatus;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import eventbus.GlobalEventBus;

/**
 * Network monitoring service for Android.
 * 
 * Wraps several different concerns. On
 * Android network connectivity is spread across a number of
 * different sources (ConnectivityManager, TelephonyManager) and
 * requires a layer in between to provide easy lookups and
 * reactive modeling. This service does just that.
 */
public class NetworkStatusObserver extends BroadcastReceiver {
    /************************************************************************/
    /** Logging facility. */
    /************************************************************************/
    private static final String LOG_TAG = "NetworkStatusObserver";

    /*************************************************************************/
    /** Singleton instance. */
    /*************************************************************************/
    private static NetworkStatusObserver instance;

    /*************************************************************************/
    /** Event dispatching facility. */
    /*************************************************************************/
    private BehaviorSubject<NetworkStatus> statusSubject;

    /*************************************************************************/
    /** Android bridge #1. */
    /*************************************************************************/
    private ConnectivityManager connectivityManager;

    /*************************************************************************/
    /** Android bridge #2. */
    /*************************************************************************/
    private TelephonyManager telephonyManager;

    /*************************************************************************/
    /** Default constructor. */
    /*************************************************************************/
    protected NetworkStatusObserver() {
    }

    /*************************************************************************/
    /** Retrieve an instance of the observer. */
    /*************************************************************************/
    public synchronized static NetworkStatusObserver getInstance() {
        // Creates the shared instance on first use, and the synchronized modifier gives concurrent
        // first callers the same object. The instance receives no broadcasts until register or
        // initialize is called.
        if(instance == null) {
            instance = new NetworkStatusObserver();
        }
        return instance;
    }

    /*************************************************************************/
    /** Get the reactive data stream of this observer. */
    /*************************************************************************/
    public Observable<NetworkStatus> getStatusStream() {
        // Returns null until initialize has created the subject. Because the subject is a
        // BehaviorSubject, a new subscriber first receives the latest status and then every later
        // dispatch.
        return statusSubject;
    }

    /*************************************************************************/
    /** Get the status of the observer. */
    /*************************************************************************/
    public NetworkStatus getStatus() {
        // Requires initialize to have run first, since statusSubject is null before then; the
        // value is the one seeded by initialize or the last one dispatched.
        return statusSubject.getValue();
    }

    /*************************************************************************/
    /** Start monitoring connectivity. */
    /*************************************************************************/
    public void register(Context appContext) {
        // Looks up both system services from the given context and hands them to initialize, which
        // does the setup; callers that already hold managers can call initialize directly.
        ConnectivityManager cm = (ConnectivityManager) 
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) 
                appContext.getSystemService(Context.TELEPHONY_SERVICE);

        initialize(appContext, cm, tm);
    }

    /*************************************************************************/
    /** Initialize connectivity monitoring. */
    /*************************************************************************/
    public void initialize(
            Context appContext,
            ConnectivityManager connectivityManager,
            TelephonyManager telephonyManager) {

        // The managers are stored first because currentStatus, called next, reads
        // connectivityManager, and toStatus may read telephonyManager.
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;

        // Seeding the subject with the status read now gives subscribers a value at once instead
        // of after the first broadcast. Each call creates a new subject, so subscribers of an
        // earlier subject stop receiving updates.
        this.statusSubject = BehaviorSubject.createDefault(currentStatus());
        // The same receiver is registered for three actions, so onReceive handles connectivity,
        // airplane-mode and the custom account-change broadcasts alike. Intents without
        // EXTRA_NETWORK_INFO fall back to the active-network lookup.
        appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        appContext.registerReceiver(this, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        appContext.registerReceiver(this, new IntentFilter("com.gallavio.android.ACCOUNT_CHANGE_LISTENER"));
    }

    /*************************************************************************/
    /** Called on the Android connectivity broadcast. */
    /*************************************************************************/
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug(LOG_TAG, () -> receiveMessage(intent));

        // The network named in the broadcast is not necessarily the active one, so its status is
        // only trusted when it reports a connection.
        NetworkInfo broadcasted_info = 
                intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        
        NetworkStatus new_status = null;

        if (broadcasted_info != null) {
            Log.debug(LOG_TAG, () -> intentInfoMessage(broadcasted_info));
            new_status = toStatus(broadcasted_info);
            // A DISCONNECTED result for the broadcast network does not mean the device is offline.
            // For example, if the broadcast reports mobile data dropping while Wi-Fi is active,
            // the fallback to currentStatus yields CONNECTED_WIFI.
            if (NetworkStatus.DISCONNECTED.equals(new_status)) {
                Log.debug(LOG_TAG, () -> disconnectedFallbackMessage());
                new_status = currentStatus();
            }
        } else {
            // Intents that carry no network info are resolved by asking ConnectivityManager for
            // the active network.
            Log.debug(LOG_TAG, () -> nullFallbackMessage());
            new_status = currentStatus();
        }

        // Every broadcast dispatches a status even when it equals the previous one, so subscribers
        // and bus listeners can see repeated values.
        dispatch(new_status);
    }

    /*************************************************************************/
    /** Force an update of the current status. */
    /*************************************************************************/
    public void refresh() {
        // Re-reads the active network and publishes it whether or not anything changed; relies on
        // initialize having set connectivityManager.
        dispatch(currentStatus());
    }

    /*************************************************************************/
    /** Inspect the current status. */
    /*************************************************************************/
    private NetworkStatus currentStatus() {
        // getActiveNetworkInfo returns null when no network is active, and toStatus maps that to
        // DISCONNECTED.
        NetworkInfo active_info = connectivityManager.getActiveNetworkInfo();
        Log.debug(LOG_TAG, () -> activeInfoMessage(active_info));

        return toStatus(active_info);
    }

    /*************************************************************************/
    /** Turn a NetworkInfo instance into a status. */
    /*************************************************************************/
    private NetworkStatus toStatus(NetworkInfo network_info) {
        NetworkStatus status = null;

        boolean connected = network_info != null && network_info.isConnected();

        if (connected) {
            // Wi-Fi is checked first so that a cellular roaming flag cannot turn a Wi-Fi
            // connection into CONNECTED_ROAMING.
            if(network_info.getType() == ConnectivityManager.TYPE_WIFI) {
                status = NetworkStatus.CONNECTED_WIFI;
            } else if(network_info.isRoaming() || telephonyManager.isNetworkRoaming()) {
                status = NetworkStatus.CONNECTED_ROAMING;
            } else {
                // Every other connected, non-Wi-Fi, non-roaming network type lands here, not only
                // cellular ones.
                status = NetworkStatus.CONNECTED_3G;
            }
        } else {
                status = NetworkStatus.DISCONNECTED;
        }

        return status;
    }

    /*************************************************************************/
    /** Dispatch a new network status. */
    /*************************************************************************/
    private void dispatch(NetworkStatus new_status) {
        // Subscribers are only notified once initialize has created the subject.
        if(statusSubject != null) {
            Log.debug(LOG_TAG, () -> dispatchMessage(new_status));
            statusSubject.onNext(new_status);
        }

        // The bus message is posted on every dispatch, whether or not the subject exists.
        ConnectivityChangeMessage change_message = 
                new ConnectivityChangeMessage(new_status);
        GlobalEventBus.post(change_message);
    }

    /*************************************************************************/
    /** Log messages definitions. */
    /*************************************************************************/
    private static String activeInfoMessage(NetworkInfo o) {
        return "Active NetworkInfo: " + o;
    }

    private static String dispatchMessage(NetworkStatus o) {
        return "Dispatching new NetworkStatus: " + o;
    }

    private static String receiveMessage(Intent o) {
        return "onReceive " + o.getAction();
    }

    private static String intentInfoMessage(NetworkInfo o) {
        return "NetworkInfo from Intent: " + o;
    }

    private static String disconnectedFallbackMessage() {
        return "NetworkInfo from Intent results in DISCONNECTED status, fallback to active NetworkInfo";
    }

    private static String nullFallbackMessage() {
        return "NetworkInfo from Intent is null, fallback to active NetworkInfo";
    }
}
