package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.CastDevices;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.gms.cast.CastMediaControlIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import server.StandInServer;

/**
 * A service's grid: the gallery search lists the user's connected Dropbox; its import turned on
 * there opens the gallery's grid of the service, whose menu shows the cast button (a cast device
 * is about) and Connection settings, which opens the service's connection screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ServiceGridMenuTest {

    @Test
    public void aServicesGridOffersCastAndItsConnectionSettings() throws Exception {
        SignedInApp.startWorkManager();
        StandInServer server = SignedInApp.startServer();
        server.offerService("dropbox", "Dropbox");
        try (SignedInApp app = SignedInApp.signIn("dora")) {
            server.connectService(app.user, "dropbox", "dora@dropbox.example");
            // The client's service list is refreshed and awaited synchronously, so the search
            // screen already holds the newly connected service when it opens.
            Controller.getInstance().getServices().refreshCompletable().blockingAwait();
            // A cast device registered with the default media receiver id gives the grid's media
            // route item a device to find; without one the cast item would have nothing to show.
            CastDevices.add("Living room TV", CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
            AndroidMainScreen main = ScreenRoute.openMainScreen();
            // Intents started while opening the main screen are dropped, so awaitNextStarted
            // returns the search screen that onSearchRequested starts.
            ScreenRoute.forgetStarted();
            main.onSearchRequested();
            AndroidSearchScreen search = ScreenRoute.<AndroidSearchScreen>start(ScreenRoute.awaitNextStarted()).get();
            SignedInApp.await(() -> ShownText.of(search).contains("Dropbox"), "the service listed");
            ShownText.clickableAncestor(ShownText.withText(search.getWindow().getDecorView(), "Dropbox")).performClick();
            // The tap on the listed service starts its settings screen for a result; that request
            // is kept so the result can be handed back to the search screen by hand.
            ShadowActivity.IntentForResult settings = ScreenRoute.awaitStartedForResult(search, AndroidServiceSettingsScreen.class);
            AndroidServiceSettingsScreen activate = ScreenRoute.<AndroidServiceSettingsScreen>start(settings.intent).get();
            activate.findViewById(R.id.service_settings_activate).performClick();
            // The settings screen only finishes after the activate press has set its result code
            // and intent, which are read just below.
            SignedInApp.await(activate::isFinishing, "the import to start");
            ScreenRoute.forgetStarted();
            // Robolectric does not route the finished screen's result back on its own, so it is
            // passed to the search screen, whose handling starts the grid awaited next.
            shadowOf(search).receiveResult(settings.intent, shadowOf(activate).getResultCode(), shadowOf(activate).getResultIntent());

            AndroidSourceFilteredView grid = ScreenRoute.<AndroidSourceFilteredView>start(ScreenRoute.awaitNextStarted()).get();
            // The first menu starts the device discovery; the menu made after it shows the button.
            grid.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            Menu menu = shadowOf(grid).getOptionsMenu();
            assertTrue(menu.findItem(R.id.media_route_menu_item_chromecast).isVisible());
            assertTrue(menu.findItem(R.id.menuid_viewconnection).isVisible());
            ScreenRoute.forgetStarted();
            // performIdentifierAction returns true only when the item's action was handled, here
            // by starting the connection screen checked below.
            assertTrue(menu.performIdentifierAction(R.id.menuid_viewconnection, 0));
            assertEquals(AndroidServiceViewConnectionScreen.class.getName(),
                    ScreenRoute.awaitNextStarted().getComponent().getClassName());
        }
    }
}
