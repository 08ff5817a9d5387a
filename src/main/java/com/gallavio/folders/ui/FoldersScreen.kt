/*
 * Shows a folder listing by hosting a FoldersFragment in the layout's container and sets the
 * activity title from that fragment's view model state. The fragment is added only on first
 * creation, using the folder id from the EXTRA_FOLDER_ID extra. On every resume the activity
 * subscribes to the fragment's view model states on the main thread and passes each one to render.
 * Back presses go to the fragment first.
 */
package com.gallavio.folders.ui

import android.os.Bundle
import com.gallavio.android.activities.ScreenBasicFragmentActivity
import com.gallavio.client.controller.Controller
import com.gallavio.zefiro.R
import schedulers.MainThreadScheduler
import kotlin.collections.firstOrNull

class FoldersScreen : ScreenBasicFragmentActivity() {
  companion object {
    const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
  }

  /**
   * Yields null when no fragment is in the container yet, so callers must handle a missing
   * fragment.
   */
  private fun findFoldersFragment() =
      supportFragmentManager.findFragmentById(R.id.folders_fragment_container)
          as FoldersFragment?

  private fun observeModelState(fragment: FoldersFragment) =
      fragment.viewModel
          .states
          .observeOn(MainThreadScheduler.mainThread())
          .subscribe(::render)

  fun render(modelState: FolderListState) {
    // An empty current path makes firstOrNull return null, so the title is set to null.
    val currentFolderEntry = modelState.currentPath.entries.firstOrNull()

    title = currentFolderEntry?.name
  }

  override fun getScreenId() = Controller.ScreenID.FOLDER_SCREEN_ID

  override fun onBackPressed() {
    val foldersFragment = findFoldersFragment()
    // The fragment gets the first chance at the back press; the default behaviour runs only when
    // there is no fragment or the fragment returns false.
    val notConsumed = foldersFragment == null || !foldersFragment.onBackPressed()
    if (notConsumed) {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.act_folders_screen)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // On recreation the fragment manager restores the existing fragment, so adding another would
    // stack a duplicate in the container.
    if (savedInstanceState != null) return

    val fragmentTransaction = supportFragmentManager.beginTransaction()
    // A missing intent, extras or folder id throws instead of showing an empty screen.
    val folderId =
        intent?.extras?.getString(EXTRA_FOLDER_ID)
            ?: throw UnsupportedOperationException(
                "You are using FoldersScreen without a root folder id. Bad developer! Bad developer!")
    fragmentTransaction.add(R.id.folders_fragment_container, FoldersFragment.newInstance(folderId))
    fragmentTransaction.commit()
  }

  override fun onResume() {
    super.onResume()
    // A new subscription is added to the fragment's lifecycleDisposable on each resume.
    findFoldersFragment()?.run { lifecycleDisposable.add(observeModelState(this)) }
  }
}
