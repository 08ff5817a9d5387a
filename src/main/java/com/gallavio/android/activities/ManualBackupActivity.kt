/*
 * Shows a ManualBackupFragment and routes every kind of back navigation to it. The home menu item,
 * the support up arrow and the back key all end in onBackPressed. That method asks the fragment to
 * send its back intent rather than finishing the activity itself.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import com.gallavio.android.fragments.ManualBackupFragment
import com.gallavio.zefiro.R
import app.screen.ScreenView
import com.gallavio.client.controller.Controller
import app.ui.BaseActivity

class ManualBackupActivity: BaseActivity(), ScreenView {

    /**
     * Kept so onBackPressed can reach the fragment added in onCreate; while it is null, back does
     * nothing.
     */
    private var fragment: ManualBackupFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_manual_backup)
        supportActionBar?.apply {
            this.setDisplayHomeAsUpEnabled(true)
            this.setDisplayShowHomeEnabled(true)
        }

        val supportFragmentManager = supportFragmentManager.beginTransaction()
        val fragment = ManualBackupFragment()
        supportFragmentManager.add(
                R.id.manual_backup_fragment_container,
                fragment
        )
        supportFragmentManager.commit()

        this.fragment = fragment
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * super is not called, so whether and how the screen closes depends on what the fragment does
     * with its back intent.
     */
    override fun onBackPressed() {
        fragment?.sendBackIntent()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun getScreenActivity(): Activity = this

    override fun getScreenId() = Controller.ScreenID.MANUAL_BACKUP_SCREEN_ID
}
