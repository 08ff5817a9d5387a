// Stand-in for the IMG.LY SDK's BitmapUtils (outside code): the application's context and resources.
package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Context getAppContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    public static Resources getAppResources() {
        return getAppContext().getResources();
    }

    public static Resources getAppResource() {
        return getAppResources();
    }
}
