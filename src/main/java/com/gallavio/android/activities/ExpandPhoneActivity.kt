/*
 * Hosts ExpandPhoneFragment in its container and gives the action bar an up arrow that behaves
 * like back.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import com.gallavio.zefiro.R
import app.screen.ScreenView
import com.gallavio.client.controller.Controller
import app.ui.BaseActivity

/**
 * Hosts ExpandPhoneFragment, the free-up-space screen.
 */
class ExpandPhoneActivity : BaseActivity(), ScreenView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_expand_phone)
        // The action bar may be absent, in which case no up arrow is shown.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After a recreate the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.expand_phone_fragment_container, ExpandPhoneFragment())
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow goes through onBackPressed, so it behaves exactly like the back
                // button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun getScreenActivity(): Activity = this

    override fun getScreenId() = Controller.ScreenID.EXPAND_PHONE_SCREEN_ID
}
