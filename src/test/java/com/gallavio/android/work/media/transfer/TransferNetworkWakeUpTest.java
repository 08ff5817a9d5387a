/*
 * Checks that the transfer wake-up work, when asked for on a Wi-Fi connection, runs to success
 * under WorkManager. The test first fakes an active, connected Wi-Fi network with internet,
 * validated and unmetered capabilities. It then starts WorkManager and the app initializer, in
 * that order, before the network listener schedules the wake-up, and finally waits for that work.
 */
package com.gallavio.android.work.media.transfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;

import com.gallavio.android.AppInitializer;
import com.gallavio.network.NetworkStatus;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TransferNetworkWakeUpTest {

    @Test
    public void wakeUpRunsOnceTheDeviceIsOnWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // With internet, validated and unmetered all present, a network constraint on the wake-up
        // work can be met.
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // The capabilities are bound to whatever network getActiveNetwork() returns at this point.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        SignedInApp.startWorkManager();
        AppInitializer.getInstance();

        // The transfer triggers' wake-up scheduler, as AppInitializer hands it to them.
        TransferNetworkWakeUp.networkListener().scheduleWakeup(NetworkStatus.CONNECTED_WIFI);

        List<WorkInfo> infos = SignedInApp.awaitWork("TransferNetworkWakeUp");
        // Only the first WorkInfo returned is checked.
        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());
    }
}
