/*
 * Immutable named boolean flag, stored per app by GateKeeperStore.
 */
package app.gatekeeper

data class GateKeeper(val name: String, val value: Boolean)
