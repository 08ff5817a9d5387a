/*
 * Sets up analytics when the app starts. initialize reads resource flags to choose the analytics
 * providers, reads an integer for the default saver status, and passes both, with a
 * PreferenceStorage built on the same context, to AnalyticsHolder.init. After that it configures
 * AnalyticsHolder.activityResolver in two passes: first the activities to leave out of data
 * collection, then the activity classes mapped to reporting names. The class holds no state, and
 * everything is reached through the companion.
 */
package com.gallavio.android

import android.content.Context
import android.content.res.Resources

import app.analytics.AnalyticsHolder
import app.analytics3.ActivityNameResolver
import app.store.PreferenceStorage
import com.gallavio.analytics.AnalyticsProvider
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.android.activities.AndroidAlbumView
import com.gallavio.android.activities.AndroidDebugToolScreen
import com.gallavio.android.activities.AndroidEditableLabelView
import com.gallavio.android.activities.AndroidHomeScreen
import com.gallavio.android.activities.AndroidMainScreen
import com.gallavio.android.activities.AndroidOpenCollectionScreen
import com.gallavio.android.activities.AndroidOpenTrackScreen
import com.gallavio.android.activities.AndroidPickItemsFromSource
import com.gallavio.android.activities.AndroidReceiveShare
import com.gallavio.android.activities.AndroidSaveToScreen
import com.gallavio.android.activities.AndroidSecureStuffScreen
import com.gallavio.android.activities.AndroidSignupScreen
import com.gallavio.android.activities.AndroidSourceFilteredView
import com.gallavio.android.activities.AndroidSplashScreen
import com.gallavio.android.activities.ExpandPhoneActivity
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity
import com.gallavio.android.activities.AlveLinItemPreviewerScreen
import com.gallavio.android.activities.ResetActivity
import com.gallavio.android.activities.SharedLabelScreen
import com.gallavio.android.activities.SimpleEditProfileActivity
import com.gallavio.android.activities.TrackPlaybackQuestion
import com.gallavio.alvelin.ui.POTDPreviewActivity
import com.gallavio.zefiro.R

class AppSetup {

    companion object {

        // determine list of channels to use, according to build configurations
        private fun getEnabledProviders(resources: Resources): List<AnalyticsProvider> {
            // Providers are added in a fixed order: Firebase, Swrve, AppsFlyer, Facebook. For
            // example, with monitor_enabled true and only the Firebase and Facebook flags true,
            // the result is [Firebase, Facebook].
            return ArrayList<AnalyticsProvider>().apply {
                // This is a master switch. When monitor_enabled is false, the list stays empty
                // whatever the four provider flags say.
                if (resources.getBoolean(R.bool.monitor_enabled)) {
                    if (resources.getBoolean(R.bool.monitor_firebase_enabled)) {
                        add(AnalyticsProvider.Firebase)
                    }
                    if (resources.getBoolean(R.bool.monitor_swrve_enabled)) {
                        add(AnalyticsProvider.Swrve)
                    }
                    if (resources.getBoolean(R.bool.monitor_appsflyer_enabled)) {
                        add(AnalyticsProvider.AppsFlyer)
                    }
                    if (resources.getBoolean(R.bool.monitor_facebook_enabled)) {
                        add(AnalyticsProvider.Facebook)
                    }
                }
            }
        }

        /**
         * Register Activities to be excluded from data collection
         */
        private fun registerActivities(analytics: ActivityNameResolver) {
            // Seven activity classes are excluded here. None of them also gets a name mapping in
            // registerActivityNames.
            analytics.excludeActivity(AndroidOpenTrackScreen::class.java)
            analytics.excludeActivity(AndroidMainScreen::class.java)
            analytics.excludeActivity(AndroidDebugToolScreen::class.java)
            analytics.excludeActivity(AndroidSplashScreen::class.java)
            analytics.excludeActivity(AndroidHomeScreen::class.java)
            analytics.excludeActivity(SimpleEditProfileActivity::class.java)
            analytics.excludeActivity(TrackPlaybackQuestion::class.java)
        }

        /**
         * Register Activity names for automatic conversion into names
         */
        private fun registerActivityNames(analytics: ActivityNameResolver) {
            // Several classes can share one ActivityName, so screens that differ in code are
            // reported as the same screen. AndroidAlbumView and AndroidEditableLabelView both
            // become AlbumScreen, for example. Some names also differ from their class names, such
            // as AndroidSecureStuffScreen becoming ThisDeviceScreen.
            analytics.mapActivityName(AndroidSignupScreen::class.java, ActivityName.SignUpScreen)
            analytics.mapActivityName(ResetActivity::class.java, ActivityName.ResetActivity)
            analytics.mapActivityName(AndroidSaveToScreen::class.java, ActivityName.SaveToScreen)
            analytics.mapActivityName(IntroduceYourselfEditProfileActivity::class.java, ActivityName.IntroduceYourselfEditProfileActivity)
            analytics.mapActivityName(AndroidReceiveShare::class.java, ActivityName.ReceiveShare)
            analytics.mapActivityName(ExpandPhoneActivity::class.java, ActivityName.ExpandPhoneActivity)
            analytics.mapActivityName(AndroidSecureStuffScreen::class.java, ActivityName.ThisDeviceScreen)
            analytics.mapActivityName(AndroidAlbumView::class.java, ActivityName.AlbumScreen)
            // This is the same name as AndroidAlbumView on the line above, so the two views are
            // counted together as AlbumScreen.
            analytics.mapActivityName(AndroidEditableLabelView::class.java, ActivityName.AlbumScreen)
            analytics.mapActivityName(AndroidSourceFilteredView::class.java, ActivityName.GalleryScreen)
            analytics.mapActivityName(AndroidOpenCollectionScreen::class.java, ActivityName.OpenCollectionScreen)
            analytics.mapActivityName(SharedLabelScreen::class.java, ActivityName.SharedScreen)
            analytics.mapActivityName(AndroidPickItemsFromSource::class.java, ActivityName.PickItemsFromSource)
            // The name here is reused on the next line, so two preview activities report under
            // POTDPreviewScreen.
            analytics.mapActivityName(POTDPreviewActivity::class.java, ActivityName.POTDPreviewScreen)
            // shares its name with POTDPreviewActivity
            analytics.mapActivityName(AlveLinItemPreviewerScreen::class.java, ActivityName.POTDPreviewScreen)
        }

        /**
         * This is the single public entry point, called as AppSetup.initialize(context). The
         * context is passed to AnalyticsHolder.init and to PreferenceStorage, and its resources
         * supply both the provider flags and the saver status default.
         */
        fun initialize(appContext: Context) {
            val resources = appContext.resources
            // The saver status default comes from the integer resource
            // analytics_saver_status_default, so a build configuration can set it without changing
            // code.
            AnalyticsHolder.init(
                appContext,
                getEnabledProviders(resources),
                PreferenceStorage(appContext),
                appContext.resources.getInteger(R.integer.analytics_saver_status_default)
            )
            // The resolver is read from AnalyticsHolder after init has run. Exclusions are
            // registered before the name mappings.
            registerActivities(AnalyticsHolder.activityResolver)
            registerActivityNames(AnalyticsHolder.activityResolver)
        }
    }
}
