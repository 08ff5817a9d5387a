/*
 * Hosts one LocalPOTDPreviewFragment and sends the clicks from its toolbar and its bottom bar to
 * that fragment. The activity also listens to usage events from FeatureUsageObserver and uses them
 * to decide when to show the rate dialog: straight away, or deferred. A deferred dialog is stored
 * in the shouldRefresh flag, which handleFeatureUsage sets and onResume reads and clears.
 */
package com.gallavio.alvelin.ui

import android.os.Bundle
import android.view.MenuItem
import com.gallavio.android.InvitationToRateHelper
import com.gallavio.alvelin.FeatureUsageObserver
import com.gallavio.client.controller.Controller
import com.gallavio.zefiro.R
import preview.BaseScreenActivity
import schedulers.MainThreadScheduler
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

class POTDPreviewActivity: BaseScreenActivity() {
    private var localPreviewFragment: LocalPOTDPreviewFragment ?= null
    private var shouldRefresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation, the fragment manager restores the old fragment under this tag, so it
        // is reused instead of a second one being added.
        localPreviewFragment =
            supportFragmentManager.findFragmentByTag(LOCAL_POTD_PREVIEW_FRAGMENT_TAG)
                    as LocalPOTDPreviewFragment?
        if (localPreviewFragment == null) {
            localPreviewFragment = LocalPOTDPreviewFragment()

            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.preview_fragment_container,
                    localPreviewFragment!!,
                    LOCAL_POTD_PREVIEW_FRAGMENT_TAG
                )
                .commit()
        }
        // Events are observed on the main thread because handleFeatureUsage shows dialogs and
        // writes the flag that onResume reads.
        getLifecycleDisposable().add(FeatureUsageObserver.getInstance()
            .getSubject()
            .subscribeOn(Schedulers.io())
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe { usageEvent ->
                handleFeatureUsage(usageEvent)
            })
    }

    override fun getScreenId() = Controller.ScreenID.POTD_PREVIEW_SCREEN_ID

    override fun getPreviewFragment(): LocalPOTDPreviewFragment ?{
        return localPreviewFragment
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The fragment gets the first chance at each item. Only the Up button, and items the
        // fragment leaves unhandled, reach the activity.
        if (localPreviewFragment?.onOptionsItemSelected(item) == true) {
            return true
        } else if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setupBottomMenu() {
        super.setupBottomMenu()

        val actionMenuView = getBottomBarMenuView()
        // The !! throws if the layout has no bottom bar.
        val menu = actionMenuView!!.menu

        localPreviewFragment ?.inflateBottomMenu(menu, menuInflater)
        // A weak reference means the click listeners do not keep a detached fragment alive.
        val fragmentWeakReference = WeakReference(localPreviewFragment)
        val size = menu.size()
        // Every bottom-bar item, including any added by super.setupBottomMenu, is routed to the
        // fragment. The listener returns false when the fragment is gone or does not handle the
        // item.
        for (i in 0 until size) {
            menu.getItem(i)
                .setOnMenuItemClickListener { menuItem ->
                    fragmentWeakReference.get()?.onOptionsItemSelected(menuItem) ?: false
                }
        }
    }

    override fun getLayoutRes() =  R.layout.act_preview_pic_of_the_day

    override fun onResume() {
        super.onResume()
        applyPendingRefresh()
    }

    private fun applyPendingRefresh() {
        if (shouldRefresh) {
            // For example, event 2 arrives while another screen is in front; the dialog is then
            // checked only when this activity resumes.
            val invitationToRateHelper = InvitationToRateHelper(this)
            invitationToRateHelper.checkAndShowRateDialog()
            // clear the flag so that the next onResume wont trigger a refresh.
            shouldRefresh = false
        }
    }

    // Event 1 checks the rate dialog at once; events 2 and 3 defer it to the next onResume.
    private fun handleFeatureUsage(usageEvent: Int) {
        when (usageEvent) {
            1 -> {
                val invitationToRateHelper = InvitationToRateHelper(this)
                invitationToRateHelper.checkAndShowRateDialog()
            }
            2, 3 -> {
                shouldRefresh = true
            }
        }
    }


    companion object {
        /**
         * This tag has to stay stable, so that findFragmentByTag can find the restored fragment.
         */
        private const val LOCAL_POTD_PREVIEW_FRAGMENT_TAG = "LOCAL_POTD_FRAGMENT_TAG"
    }
}
