// Stand-in for the IMG.LY SDK's Decoder helpers (outside code).
package ly.img.android.pesdk.backend.decoder;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;

public final class Decoder {
    private Decoder() {
    }

    /**
     * @return the android.resource uri of a resource
     */
    public static Uri resourceToUri(Resources resources, int resourceId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resourceId))
                .appendPath(resources.getResourceTypeName(resourceId))
                .appendPath(resources.getResourceEntryName(resourceId))
                .build();
    }
}
