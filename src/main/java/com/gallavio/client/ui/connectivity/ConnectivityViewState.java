package com.gallavio.client.ui.connectivity;

/**
 * Connectivity as shown by the connectivity bar.
 */
public enum ConnectivityViewState {
    CONNECTED,
    DISCONNECTED,
    SERVER_NOT_REACHABLE,
    ROAMING,
    ROAMING_BLOCKED
}
