package com.gallavio.testsupport;

import android.content.IntentFilter;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support (not a test): a cast device on the device's network, as the media router sees it:
 * a route provider that publishes one route of the cast category for the given receiver id (on a
 * phone, Google Play services' cast provider publishes such routes).
 */
public final class CastDevices extends MediaRouteProvider {

    private CastDevices(String name, String receiverId) {
        super(RuntimeEnvironment.getApplication());
        IntentFilter filter = new IntentFilter();
        filter.addCategory(CastMediaControlIntent.categoryForCast(receiverId));
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("cast-" + name, name)
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setEnabled(true)
                        .build())
                .build());
    }

    /** Makes a cast device with this name, running receivers of this id, known to the media router. */
    public static void add(String name, String receiverId) {
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addProvider(new CastDevices(name, receiverId));
    }
}
