// Stand-in for the IMG.LY SDK's PESDK entry class (outside code): the application's context and
// resources, as BitmapUtils holds them.
package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

public final class PESDK {
    private PESDK() {
    }

    public static Context getAppContext() {
        return BitmapUtils.getAppContext();
    }

    public static Resources getResources() {
        return BitmapUtils.getAppResources();
    }
}
