/*
 * Maps a route name to a Controller.ScreenID and puts any arguments that screen needs into a
 * Bundle. The Bundle comes from the supplier, a fresh empty Bundle by default, and is returned in
 * the Pair next to the id. Several names share one screen and differ only in extras. albums,
 * folders and sharing all open the home screen with different EXTRA_WIDGET_ID values. The two
 * account routes open account settings with different TABID values.
 */
package com.gallavio.client.engine

import android.os.Bundle
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.Controller.ScreenID.*
import com.gallavio.client.controller.MainScreenController.WidgetId
import com.gallavio.util.Pair
import functional.Supplier

/**
 * Utility designed to resolve and recognize both [Controller.ScreenID] and their
 * corresponding arguments, which in this case takes the form of a [Bundle].
 */
class ScreenRouteResolver {

    companion object {

        /** Retrieves the screen of a route, along with its arguments in a [Bundle]. */
        @JvmStatic
        @JvmOverloads
        fun resolve(
                screenName: String,
                bundleSupplier: Supplier<Bundle> = Supplier { Bundle() }
        ): Pair<Controller.ScreenID, Bundle?> {
            // The supplier is called once per resolve, even for unknown names. If it returns null,
            // every put below is skipped through the safe calls.
            val bundle: Bundle? = bundleSupplier.get()

            val screenId = when (screenName) {
                "plan-subscription" -> CHOOSE_SUBSCRIPTION_SCREEN_ID
                "myconnections" -> MY_CONNECTIONS_SCREEN_ID
                "albums" -> {
                    // The home-screen routes differ only in this EXTRA_WIDGET_ID value.
                    bundle?.putSerializable("EXTRA_WIDGET_ID", WidgetId.ALBUM_WIDGET)
                    HOME_SCREEN_ID
                }
                "family" -> FAMILY_SCREEN
                "tv-panel" -> TV_PANEL_SCREEN_ID
                "folders" -> {
                    bundle?.putSerializable("EXTRA_WIDGET_ID", WidgetId.FOLDERS_WIDGET)
                    HOME_SCREEN_ID
                }
                "account-my-subscription" -> {
                    // TABID 1 here and 0 for account-personal-info are the only difference between
                    // these two routes to ACCOUNT_SETTINGS_SCREEN_ID.
                    bundle?.putInt("TABID", 1)
                    ACCOUNT_SETTINGS_SCREEN_ID
                }
                "freeup-space" -> EXPAND_PHONE_SCREEN_ID
                "backup-status" -> SECURE_STUFF_SCREEN_ID
                "promoted-plan" -> PROMOTED_PLAN_SCREEN_ID
                "account-personal-info" -> {
                    bundle?.putInt("TABID", 0)
                    ACCOUNT_SETTINGS_SCREEN_ID
                }
                "sharing" -> {
                    bundle?.putSerializable("EXTRA_WIDGET_ID", WidgetId.SHARE_WIDGET)
                    HOME_SCREEN_ID
                }
                "settings-upload" -> WATCHFOLDER_SELECTION_SCREEN_ID
                else -> UNDEFINED_SCREEN_ID
            }

            // Matching is exact and case-sensitive, so "Albums" resolves to UNDEFINED_SCREEN_ID
            // with the bundle left as supplied.
            return Pair(screenId, bundle)
        }

    }

}
