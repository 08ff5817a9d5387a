package app.cast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.testsupport.CastDevices;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With a cast device on the network that runs the app's receiver (the default media receiver),
 * the main screen shows the cast button; tapping it opens the app's route dialog, which lists the
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class CastButtonTest {

    @Test
    public void theCastButtonListsTheCastDevices() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("carla")) {
            CastDevices.add("Living room TV", CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
            AndroidMainScreen main = ScreenRoute.openMainScreen();
            // The first menu starts the device discovery; the menu made after it shows the button.
            main.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            MenuItem cast = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item_chromecast);
            assertTrue(cast.isVisible());
            MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(cast);
            assertTrue(provider.getDialogFactory() instanceof ChromecastController.CastDialogFactory);

            provider.getMediaRouteButton().performClick();
            shadowOf(Looper.getMainLooper()).idle();

            DialogFragment shown = (DialogFragment) main.getSupportFragmentManager()
                    .findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
            assertTrue(shown instanceof MediaRouteChooserDialogFragment);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the list is refreshed after a short delay
            View list = shown.getDialog().getWindow().getDecorView();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            assertNotNull(ShownText.withText(list, "Living room TV"));
        }
    }
}
