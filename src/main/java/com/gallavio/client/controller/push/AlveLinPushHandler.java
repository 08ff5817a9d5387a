/*
 * Handles a POTD push for one item id when run. If the server capabilities lack
 * POTD_PUSH_FROM_SERVER it logs and stops. Otherwise it reads the stored AlveLin from
 * AlveLinRepository and keeps it only when isStale holds. It then downloads the thumbnail of
 * itemId through the Picasso-backed ImageLoader and hands the bitmap to the controller's source
 * state. Helpers build their collaborators afresh from the Controller singleton on each call, so
 * itemId is the only state.
 */
package com.gallavio.client.controller.push;

import android.content.Context;
import android.graphics.Bitmap;

import app.http.SessionProvider;
import app.http2.SapiClientFactory;
import app.platform.ServiceLocator;
import app.store.StoreHolder;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.customization.Customization;
import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageUrlProvider;
import com.gallavio.domain.service.PicassoImageLoader;
import com.gallavio.domain.service.ThumbnailUrlSource;
import com.gallavio.alvelin.AlveLin;
import com.gallavio.alvelin.AlveLinRepository;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;

public class AlveLinPushHandler implements Runnable {
    /**
     * Fixed at construction; it selects the thumbnail URL and is the only part of the log messages
     * that varies.
     */
    private final String itemId;

    public AlveLinPushHandler(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Builds a session from the controller's current configuration, a new credentials handler and
     * the customization; it is rebuilt for every download through createServiceClient.
     */
    private static SessionProvider createClientContext(Context c) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        Customization customization = Controller.getInstance().getCustomization();
        return SapiClientFactory.getClient(configuration.createCredentialsHandler(),
                configuration, customization, c);
    }

    private FeatureEnabledChecker createCapsChecker() {
        return new FeatureEnabledChecker(ServerCaps.fromController(Controller.getInstance()));
    }

    private static ImageLoader createServiceClient(Context c) {
        return PicassoImageLoader.getInstance(c, createClientContext(c));
    }

    private ThumbnailUrlSource createImageUrlProvider() {
        return new ImageUrlProvider(Controller.getInstance().getConfiguration());
    }

    /**
     * An empty Maybe, with nothing stored, ends the chain in run: no download happens and neither
     * subscribe callback runs.
     */
    private static Maybe<AlveLin> loadAlveLin() {
        StoreHolder holder = new StoreHolder(ServiceLocator.getController().getNotifier());
        return new AlveLinRepository(holder).getStoredAlveLin();
    }

    private String getSkipMessage() {
        return "Skip POTD push notification for item " + itemId;
    }

    private String getNewMessage() {
        return "New POTD push notification for item " + itemId;
    }

    private MaybeSource<Bitmap> loadBitmapFor(AlveLin potd) throws Exception {
        return downloadBitmap();
    }

    private Maybe<Bitmap> downloadBitmap() {
        // The URL is derived from itemId alone by the configuration-based ImageUrlProvider.
        String thumbUrl = createImageUrlProvider().getThumbnailUrl(itemId);
        Context context = Controller.getInstance().getConfiguration().getContext();
        return createServiceClient(context).loadBitmap(thumbUrl, ImageLoadOptions.create());
    }

    /**
     * This is the only place in this class where a loaded bitmap reaches the POTD
     * notification.
     */
    private void showBitmap(Bitmap bitmap) {
        Controller.getInstance().getSourceState().showAlveLin(bitmap);
    }

    @Override
    public void run() {
        // With the feature off, run only logs and returns, so the stored AlveLin is not even read.
        if (!createCapsChecker().checkFeature(ServerCaps.Feature.POTD_PUSH_FROM_SERVER)) {
            LogUtils.log("AlveLinPushHandler", this::getSkipMessage);
            return;
        }

        // subscribeOn puts the repository read and the download on the io scheduler, so run
        // returns right after subscribing. A fresh, non-stale AlveLin completes the chain empty.
        LogUtils.log("AlveLinPushHandler", this::getNewMessage);
        // The stored POTD is passed through isStale and then loadBitmapFor. showBitmap and
        // RxUtils.LOG_ERROR are the two callbacks handed to subscribe.
        loadAlveLin()
                .filter(AlveLin::isStale)
                .flatMap(this::loadBitmapFor)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this::showBitmap, RxUtils.LOG_ERROR);

    }
}
