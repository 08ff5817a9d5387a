/*
 * Shows the locally stored picture of the day in a zoomable image view and handles its menu
 * actions: share, import, go to date and discard. The framework calls onCreate first, which turns
 * on the options menu. onCreateView then inflates the layout, and onViewCreated finds the image
 * view and starts loading the picture. Rx subscriptions go into lifecycleDisposable(), so they are
 * disposed together with the fragment. The host activity sends both toolbar and bottom-bar clicks
 * into onOptionsItemSelected, and it fills the bottom bar through inflateBottomMenu.
 */
package com.gallavio.alvelin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.analytics.AnalyticsHolder
import app.platform.ServiceLocator
import app.screen.ScreenView
import app.share.AlbumDialog
import app.wiring.AppFactory
import com.davemorrissey.labs.subscaleview.ImageSource
import com.gallavio.analytics.constants.Event
import com.gallavio.android.activities.AndroidMainScreen
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView
import com.gallavio.client.controller.Controller
import com.gallavio.util.safeSubscribe
import com.gallavio.zefiro.R
import dratelix.AlveLinManager
import alvelin.importer.AlveLinImportController
import io.reactivex.rxkotlin.subscribeBy
import schedulers.MainThreadScheduler
import io.reactivex.schedulers.Schedulers

class LocalPOTDPreviewFragment : BaseFragment() {
    private var imageView: GallavioSubsamplingScaleImageView? = null
    /**
     * The manager is built lazily, on first use, and is shared by loading, clearing and sharing.
     */
    private val alveLinManager: AlveLinManager by lazy {
        AppFactory.createUploadHandler()
    }

    private val alveLinImportController: AlveLinImportController by lazy {
        AppFactory.createPicImportGateway(context)
    }

    /**
     * Being lazy means context is read only when Go to date is first chosen, and by then the
     * fragment is attached.
     */
    private val goToDateController by lazy {  AppFactory.createSyncStatusHandler(context) }
    /**
     * Unlike the other helpers, this one is created eagerly, when the fragment is constructed.
     */
    private val activityStarter = AppFactory.createNavigationService()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageView = view.findViewById(R.id.openitem_image)
        loadLocalAlveLin()
    }

    private fun loadLocalAlveLin() {
        // The value emitted by getAlveLin is not used here: it only has to succeed before the
        // bitmap is fetched. Results are delivered on the main thread because setImage changes the
        // view.
        lifecycleDisposable().add(alveLinManager
            .getAlveLin()
            .flatMap { alveLinManager.getAlveLinBitmap() }
            .observeOn(MainThreadScheduler.mainThread())
            .subscribeBy(onError = { /* The picture stays empty when it cannot be loaded. */ }) {
                // A safe call is used because imageView stays null if the view was never created.
                imageView?.setImage(ImageSource.bitmap(it))
            } )

        // Stored data is cleared on the IO scheduler, in a subscription started next to the load
        // rather than after it.
        lifecycleDisposable().add(alveLinManager.clearStored().subscribeOn(Schedulers.io()).subscribe())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the framework would never call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.view_page_open_item, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_pic_of_the_day_preview, menu)
        // The menu is the remote preview's: only Share, Go to date and Discard are taken here.
        listOf(R.id.menuid_get_link, R.id.menuid_pic_of_the_day_import, R.id.menuid_post_to_blog,
            R.id.menuid_post_to_family, R.id.menuid_share_via).forEach(menu::removeItem)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuid_pic_of_the_day_share -> {
                AnalyticsHolder.monitor.logEvent(Event.PIC_OF_THE_DAY_SHARE)
                // The picture is saved to the media store first, and the album dialog is opened
                // with the resulting uri.
                activity ?.let {activity->
                    alveLinManager
                        .saveToMediaStore(ServiceLocator.getUtils()).safeSubscribe { uri->
                        AlbumDialog.create(activity, Controller.getInstance()).withUri(uri).show()
                    }
                }
                return true
            }
            R.id.menuid_local_pic_of_the_day_import -> {
                AnalyticsHolder.monitor.logEvent(Event.PIC_OF_THE_DAY_SAVE_TO_GALLERY)
                alveLinImportController.startImport()
                return true
            }
            R.id.menuid_pic_of_the_day_go_to_date -> {
                activity?.let { activity ->
                    val applicationContext = activity.applicationContext
                    // The first callback gets the id of the picture's item in the gallery. The
                    // second shows a toast while the gallery is still loading.
                    goToDateController.requestDate({ gallerySyncTs ->
                        val intent = AndroidMainScreen.screenBuilder()
                            .withItemId(gallerySyncTs)
                            .createIntent(applicationContext)
                        // Opens the main screen at the gallery item whose id the controller
                        // returned.
                        activityStarter.startActivity(activity, intent)
                    }) {
                        Toast.makeText(
                            applicationContext,
                            R.string.error_still_loading_gallery, Toast.LENGTH_LONG
                        ).show()
                    }

                }

                // Handled: the host activity passes the item on no further (its superclass would
                // hand it to this fragment again).
                return true
            }

            R.id.menuid_pic_of_the_day_discard -> {
                AnalyticsHolder.monitor.logEvent(Event.PIC_OF_THE_DAY_DISCARD)

                activity?.let { activity ->
                    AppFactory
                        .createCloudSync(activity as ScreenView)
                        .discard(DiscardListener(activity))
                }

                return true
            }
        }
        // Returning false for unknown ids leaves them to the activity's own handling.
        return false
    }

    fun inflateBottomMenu(bottomMenu: Menu, menuInflater: MenuInflater) {
        // Called from the host activity's setupBottomMenu, before it attaches click listeners to
        // the bottom-bar items.
        menuInflater.inflate(R.menu.menu_bottom_local_pic_of_the_day, bottomMenu)
    }

    /**
     * Closes the preview once the picture of the day is discarded.
     */
    private class DiscardListener(private val activity: android.app.Activity) : Runnable {
        override fun run() {
            // Finishing the host activity closes the preview screen.
            activity.finish()
        }
    }
}
