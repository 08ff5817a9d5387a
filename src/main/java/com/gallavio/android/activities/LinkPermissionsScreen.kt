/*
 * Hosts a LinkPermissionsFragment for the folder named by the "folderid" extra, in editing mode
 * when the "editing" extra is true; the up arrow acts as back.
 */
package com.gallavio.android.activities

import android.os.Bundle
import com.gallavio.zefiro.R
import app.ui.BaseActivity

class LinkPermissionsScreen : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.link_permissions_activity)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val transaction = supportFragmentManager.beginTransaction()

        // A missing folder id stops creation with an exception, so callers must always supply this
        // extra.
        val folderId = intent?.extras?.getString("folderid")
                ?: throw UnsupportedOperationException("You are using LinkPermissionsScreen without a folder id. That is not good.")

        // With no extras, or no "editing" key, the fragment opens in non-editing mode.
        val editing = intent?.extras?.getBoolean("editing") ?: false

        transaction.add(R.id.container, LinkPermissionsFragment(editing, folderId))
        transaction.commit()

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
