/*
 * Checks that NetworkStatusObserver, registered on the application context while Wi-Fi is the
 * active network, turns connectivity broadcasts into a NetworkStatus and posts statuses on
 * GlobalEventBus as ConnectivityChangeMessage. The @Before sets the active network first, then
 * registers the observer, then subscribes a listener that records every posted status in order.
 * Each test sends CONNECTIVITY_ACTION broadcasts and drains the main looper before reading
 * getStatus() and the recorded list. The observer is a process-wide singleton, so each test
 * reaches it through getInstance() after the same setup.
 */
package app.connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.network.NetworkStatus;
import com.gallavio.util.bus.BusMessage;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Registers the observer on the application context, as AppInitializer does at start. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusObserverTest {

    private android.app.Application app;
    private ConnectivityManager connectivity;
    /**
     * Statuses in the order the bus delivered them, so the last entry is the newest; JUnit makes a
     * new test instance per test, so the list starts empty each time.
     */
    private final List<NetworkStatus> posted = new ArrayList<>();

    @Before
    public void registerAsTheAppDoes() {
        app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before register, so the status the first test reads without any broadcast is
        // CONNECTED_WIFI.
        shadowOf(connectivity).setActiveNetworkInfo(info(ConnectivityManager.TYPE_WIFI, true));
        NetworkStatusObserver.getInstance().register(app);
        BusListener listener = new BusListener() {
            @Override
            public void onMessage(BusMessage message) {
                // The cast holds because the listener is registered only for
                // ConnectivityChangeMessage.
                posted.add(((ConnectivityChangeMessage) message).getNetworkStatus());
            }
        };
        GlobalEventBus.register(ConnectivityChangeMessage.class, listener);
    }

    /**
     * Connected gives CONNECTED for both the detailed and the plain state, otherwise DISCONNECTED
     * for both; subtype is 0 and the network is marked available.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private void broadcast(NetworkInfo extra) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // With a null extra the intent carries no EXTRA_NETWORK_INFO, leaving the observer only
        // the active network to go by.
        if (extra != null) {
            intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, extra);
        }
        app.sendBroadcast(intent);
        // Delivers the broadcast on the main looper before the caller's assertions run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityBroadcastsUpdateTheStatusAndTheBus() {
        assertEquals(NetworkStatus.CONNECTED_WIFI, NetworkStatusObserver.getInstance().getStatus());

        // No active network and no extra: both the observer's status and the newest posted status
        // must be DISCONNECTED.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(null);

        assertEquals(NetworkStatus.DISCONNECTED, NetworkStatusObserver.getInstance().getStatus());
        assertEquals(NetworkStatus.DISCONNECTED, posted.get(posted.size() - 1));
    }

    @Test
    public void aNetworkGoingDownFallsBackToTheActiveNetwork() {
        // Mobile goes down while Wi-Fi is still the active network, so the status stays
        // CONNECTED_WIFI instead of becoming DISCONNECTED.
        broadcast(info(ConnectivityManager.TYPE_MOBILE, false));

        assertEquals(NetworkStatus.CONNECTED_WIFI, NetworkStatusObserver.getInstance().getStatus());
    }

    @Test
    public void mobileDataWhileRoamingIsRoamingButWifiNeverIs() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming stays on for both broadcasts below: connected mobile gives CONNECTED_ROAMING,
        // while connected Wi-Fi still gives CONNECTED_WIFI.
        shadowOf(telephony).setIsNetworkRoaming(true);

        broadcast(info(ConnectivityManager.TYPE_MOBILE, true));
        assertEquals(NetworkStatus.CONNECTED_ROAMING, NetworkStatusObserver.getInstance().getStatus());

        broadcast(info(ConnectivityManager.TYPE_WIFI, true));
        assertEquals(NetworkStatus.CONNECTED_WIFI, NetworkStatusObserver.getInstance().getStatus());
    }
}
