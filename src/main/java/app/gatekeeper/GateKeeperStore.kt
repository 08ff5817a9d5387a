/*
 * Keeps each app's gatekeeper flags keyed by name in concurrent maps, and each set call replaces
 * an app's whole collection at once.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperStore {

    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        val gatekeepers = gateKeepersByApp[appId]
        // Null for an app that was never set.
        return gatekeepers?.map { it.value }
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val gateKeepers = ConcurrentHashMap<String, GateKeeper>()
        gateKeeperList.forEach {
            // When names repeat, the last entry wins.
            gateKeepers[it.name] = it;
        }
        gateKeepersByApp[appId] = gateKeepers
    }
}
