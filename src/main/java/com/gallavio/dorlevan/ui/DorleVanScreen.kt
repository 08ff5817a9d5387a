/*
 * Activity for the shared-links screen. createIntent builds an explicit intent to open it.
 * onCreate sets the layout, shows the up arrow and records a screen analytics event.
 */
package com.gallavio.dorlevan.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import app.analytics.AnalyticsHolder
import app.ui.BaseActivity
import com.gallavio.analytics.constants.Event
import com.gallavio.android.AppInitializer
import com.gallavio.zefiro.R

class DorleVanScreen : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, DorleVanScreen::class.java)
        }
    }

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppInitializer.getInstance()

        setContentView(R.layout.act_media_shared_links)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        AnalyticsHolder.monitor.trackEvent(Event.SHARED_LINKS_SCREEN)
    }

    //endregion

    //region Menu

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow acts like the back button and closes this screen. Returning
            // true marks the event as consumed; other items go to the base class.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    //endregion

}
