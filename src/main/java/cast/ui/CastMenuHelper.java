/*
 * Configures the Chromecast media-route menu item: setupMenuItem finds it and updateMenuItem shows
 * it only while casting to a device named chromecast with a route selector available, wiring that
 * selector and any dialog factory into the item's MediaRouteActionProvider. The other helpers
 * identify and remove the item by its id.
 */
package cast.ui;

import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;

import app.cast.ChromecastController;
import com.gallavio.client.controller.Cast;
import com.gallavio.util.LogUtils;
import com.gallavio.zefiro.R;

public class CastMenuHelper {

	private static void updateMenuItem(Cast castController, MenuItem mediaRouteMenuItem) {

		// A missing item or a controller that is not casting ends here, hiding the item if there
		// is one.
		if (mediaRouteMenuItem == null || !castController.isCasting()) {
			if (mediaRouteMenuItem != null) {
				mediaRouteMenuItem.setVisible(false);
			}
			return;
		}

		// The cast to ChromecastController below relies on this device name check.
		if (castController.getDeviceName().equals("chromecast")) {

			mediaRouteMenuItem.setVisible(true);

			ChromecastController chromecastController = (ChromecastController) castController;
			MediaRouteActionProvider mediaRouteActionProvider =
							(MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);

			MediaRouteSelector selector = chromecastController.getRouteSelector();
			// Without a selector, discovery is started and the item stays hidden; a later
			// setupMenuItem call can then show it.
			if (selector == null) {

				if (LogUtils.isLoggable(1)) {
					LogUtils.info("MenuCastController", "MediaRouteSelector for ChromeCast is null: launch startMediaDiscovery and set menu item visibile to false");
				}

				// Start it up
				((ChromecastController) castController).startCast();

				mediaRouteMenuItem.setVisible(false);

				return;
			}

			mediaRouteActionProvider.setRouteSelector(selector);
			// A null factory leaves the provider's default dialog factory in place.
			if (chromecastController.newRouteDialogFactory() != null) {
				mediaRouteActionProvider
								.setDialogFactory(chromecastController.newRouteDialogFactory());
			}
		} else {
			mediaRouteMenuItem.setVisible(false);
		}
	}

	public static MenuItem setupMenuItem(Menu m, Cast castController) {

		MenuItem mediaRouteMenuItem = m.findItem(R.id.media_route_menu_item_chromecast);
		updateMenuItem(castController, mediaRouteMenuItem);
		return mediaRouteMenuItem;
	}


	public static boolean isCastMenuItem(final MenuItem mi) {
		return mi.getItemId() == R.id.media_route_menu_item_chromecast;
	}

	public static void removeCastMenuItem(final Menu menu) {
		for (int position = 0; position < menu.size(); position++) {
			MenuItem menuItem = menu.getItem(position);
			if (isCastMenuItem(menuItem)) {
				menu.removeItem(menuItem.getItemId());
			}
		}
	}
}
