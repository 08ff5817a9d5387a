/*
 * Hosts a SelectDeviceBackupFragment and asks for the storage permission group, with a disclaimer,
 * as soon as it is created. Each permission result, whatever its request code, checks storage
 * again through a new request. Leaving by back or the up arrow first has the fragment emit its
 * start intent, then finishes the activity as usual.
 */
package com.gallavio.android.activities

import android.Manifest
import android.app.Activity
import android.os.Bundle
import com.gallavio.android.fragments.SelectDeviceBackupFragment
import com.gallavio.zefiro.R
import app.permissions.Permissions.PermissionRequest
import app.screen.ScreenView
import com.gallavio.client.controller.Controller
import app.ui.BaseActivity

class SelectDeviceBackupScreen : BaseActivity(), ScreenView {

    /**
     * Held so onBackPressed can reach the fragment; set in onCreate just before the fragment is
     * added.
     */
    private var fragment: SelectDeviceBackupFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_device_backup)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Despite its name this is the fragment transaction, not the fragment.
        val fragment = supportFragmentManager.beginTransaction()
        val selectDeviceBackupFragment = SelectDeviceBackupFragment()
        this.fragment = selectDeviceBackupFragment
        fragment.add(
            R.id.select_device_backup_fragment_container,
            selectDeviceBackupFragment
        )
        fragment.commit()

        checkStoragePermission()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // The start intent goes out before super finishes the activity.
        fragment?.emitStartIntent()
        super.onBackPressed()
    }

    override fun getScreenActivity(): Activity = this

    override fun getScreenId() = Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID

    private fun checkStoragePermission(): Boolean {
        // Storage is asked for as a whole permission group, with PermissionsMainEvents receiving
        // the request's events.
        val isStorageGranted = PermissionRequest.of(this)
            .setEvents(PermissionsMainEvents())
            .requestWithDisclaimer(Manifest.permission_group.STORAGE)
        return isStorageGranted
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs for every result routed here, so after each answer storage is checked again and
        // requested if still needed.
        PermissionRequest.of(this)
            .setEvents(PermissionsMainEvents())
            .checkAndRequest(Manifest.permission_group.STORAGE)
    }
}
