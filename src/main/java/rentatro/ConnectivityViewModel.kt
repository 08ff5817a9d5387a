package rentatro

import app.connectivity.NetworkStatusObserver
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.connectivity.ConnectivityViewState
import com.gallavio.network.NetworkStatus
import io.reactivex.Observable

/**
 * Maps the device's network status to the state the connectivity bar shows. Roaming counts as
 * allowed when the roaming saver is off (status 2, as BandwidthSaverController reads it).
 */
class ConnectivityViewModel {

    fun observeConnectivityState(): Observable<ConnectivityViewState> =
        NetworkStatusObserver.getInstance().statusStream
            .map { toViewState(it) }
            .distinctUntilChanged()

    private fun toViewState(status: NetworkStatus): ConnectivityViewState = when (status) {
        NetworkStatus.DISCONNECTED -> ConnectivityViewState.DISCONNECTED
        NetworkStatus.CONNECTED_ROAMING ->
            if (Controller.getInstance().configuration.roamingSaverStatus == 2) ConnectivityViewState.ROAMING
            else ConnectivityViewState.ROAMING_BLOCKED
        else -> ConnectivityViewState.CONNECTED
    }
}
