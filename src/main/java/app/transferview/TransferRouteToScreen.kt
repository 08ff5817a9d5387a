/*
 * Turns an ordered list of screen ids with optional extras into one PendingIntent that rebuilds
 * that back stack, with the last entry as the screen on top.
 */
package app.transferview

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.screen.ScreenNavigator
import com.gallavio.client.controller.Controller

data class TransferRouteToScreen(
    private val screenStack: List<Pair<Controller.ScreenID, Bundle?>>
) {
    private fun createIntent(context: Context, c: Class<*>): Intent {
        return Intent(context, c).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running instance of the screen instead of
            // stacking a duplicate on top of it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
    }

    private fun createPendingIntent(builder: TaskStackBuilder): PendingIntent {
        // From API 23 the intent is marked immutable. FLAG_CANCEL_CURRENT cancels any matching
        // earlier PendingIntent with request code 0 before this one is created.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.getPendingIntent(
                0,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            builder.getPendingIntent(
                0,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        }
    }

    fun buildPendingIntent(context: Context, displayManager: ScreenNavigator): PendingIntent {
        val builder = TaskStackBuilder.create(context)
        screenStack.forEach { (screenId, extras) ->
            val screenClass = displayManager.getScreenClass(screenId)
            val intent = createIntent(context, screenClass)
            // Null extras leave the intent without extras rather than adding an empty bundle.
            if (extras != null)
                intent.putExtras(extras)
            builder.addNextIntent(intent)
        }
        return createPendingIntent(builder)
    }
}
