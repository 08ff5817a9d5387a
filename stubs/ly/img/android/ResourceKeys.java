// Stand-in for the IMG.LY SDK's ResourceKeys (outside code): ids of the string resources it reads.
package ly.img.android;

import com.gallavio.zefiro.R;

public final class ResourceKeys {
    private ResourceKeys() {
    }

    /** The package that holds the app's IMGLYEvents class. */
    public static final int packageName = R.string.imgly_events_package;
}
