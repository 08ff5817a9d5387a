/*
 * Lazily created singleton whose createCast returns the Chromecast controller, attached to the
 * context when one is given, if the customization has a cast API id, and otherwise a new NullCast.
 */
package cast.ui;

import android.content.Context;

import app.cast.ChromecastController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtils;

public class CastFactory {

private static CastFactory instance;

public static CastFactory getInstance() {
	if (instance == null) {
		instance = new CastFactory();
	}

	return instance;
}

private CastFactory() {
}

public Cast createCast(Context activity) {

	if (StringUtils.isNotEmpty(Controller.getInstance().getCustomization().getChromecastCastApiId())) {
		ChromecastController controller = ChromecastController.getInstance();
		if (activity != null) {
			controller.attach(activity);
		}
		return controller;
	}
	// No cast API id configured: a no-op Cast, so callers need no null checks.
	return new NullCast();
}
}
