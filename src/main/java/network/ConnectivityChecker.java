/*
 * Answers connectivity questions by querying the Android ConnectivityManager and TelephonyManager,
 * both looked up once in the constructor from the platform environment's Context. Each query reads
 * current network state, so no result is cached between calls. isRoamingOnMobile combines the
 * roaming flag with the Wi-Fi and mobile checks in that order, so a roaming device with Wi-Fi
 * connected is not reported as roaming on mobile.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.platform.FeatureFlags;
import app.platform.PlatformEnvironmentProvider;

import com.gallavio.platform.PlatformEnvironmentImpl;

public class ConnectivityChecker implements FeatureFlags {

    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;

    public ConnectivityChecker() {
        // The cast throws ClassCastException if the provider returns an environment of another
        // type; the Context is used only to fetch the two system services.
        PlatformEnvironmentImpl environment = PlatformEnvironmentImpl.class
                .cast(PlatformEnvironmentProvider.getPlatformEnvironment());
        Context context = environment.getContext();
        connectivityManager = ConnectivityManager.class
                .cast(context.getSystemService(Context.CONNECTIVITY_SERVICE));
        telephonyManager = TelephonyManager.class
                .cast(context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Override
    public boolean isConnected() {
        // A null active network means there is no default network, which is reported as not
        // connected.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    @Override
    public boolean isWifiConnected() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null) {
            NetworkInfo.State wifiState = info.getState();
            return wifiState == NetworkInfo.State.CONNECTED;
        }
        return false;
    }

    public boolean isRoaming() {
        return telephonyManager.isNetworkRoaming();
    }

    @Override
    public boolean isRoamingOnMobile() {
        // not roaming
        if (!isRoaming()) {
            return false;
        }

        // Wi-Fi coverage
        if (isWifiConnected()) {
            return false;
        }
        // no mobile coverage
        if (!isMobileConnected()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isOffline() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            // A network that is still connecting counts as online here, so isOffline is not the
            // negation of isConnected: in the CONNECTING state both return false.
            boolean availableFlag = !info.isConnectedOrConnecting();
            return availableFlag;
        }

        return true;
    }

    @Override
    public boolean isMobileConnected() {

        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isNwCoverage = false;
        if (info != null) {
            isNwCoverage = info.getState() == NetworkInfo.State.CONNECTED;
        }
        if (!isNwCoverage) {
            // WiMAX is checked only when the mobile network is not connected, and a connected
            // WiMAX network also counts as mobile coverage.
            NetworkInfo info2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            if (info2 != null) {
                isNwCoverage = info2.getState() == NetworkInfo.State.CONNECTED;
            }
        }

        return isNwCoverage;
    }

    @Override
    public String toString() {
        return String.format("Active network info: %s", connectivityManager.getActiveNetworkInfo());
    }
}
