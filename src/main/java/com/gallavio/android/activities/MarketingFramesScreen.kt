/*
 * Shows the marketing frames fragment and records a notification click from the launching intent
 * when created. Back presses go to the fragment first. Only if the fragment does not consume one
 * does close log the exit and finish through the base back handling. The up arrow skips the
 * fragment and closes at once.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import com.gallavio.android.fragments.MarketingFramesFragment
import com.gallavio.client.controller.NotificationAnalytics
import com.gallavio.zefiro.R
import app.screen.ScreenView
import com.gallavio.client.controller.Controller
import app.ui.BaseActivity

class MarketingFramesScreen: BaseActivity(), ScreenView {

    private var fragment: MarketingFrameActivity? = null

    private fun createFragment(): MarketingFrameActivity = MarketingFramesFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationAnalytics.trackClickFromIntent(intent)
        setContentView(R.layout.activity_marketing_frames)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val supportFragmentManager = supportFragmentManager.beginTransaction()
        val fragment = createFragment()
        this.fragment = fragment
        // Frames are set up before the fragment is added and the transaction committed.
        fragment.setupFrames()
        supportFragmentManager.add(
                R.id.marketing_frames_fragment_container,
                fragment
        )
        supportFragmentManager.commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        close()
        return true
    }

    private fun close() {
        fragment?.trackMarketingExit()
        // Calls super rather than this class's onBackPressed, so closing does not loop back
        // through the fragment check.
        super.onBackPressed()
    }

    override fun onBackPressed() {
        // A null fragment counts as not consumed, so the screen closes.
        val isConsumed = fragment?.onBackPressed() ?: false
        if (!isConsumed) {
            close()
        }
    }

    override fun getScreenActivity(): Activity = this

    override fun getScreenId() = Controller.ScreenID.MARKETING_FRAMES_SCREEN_ID
}
