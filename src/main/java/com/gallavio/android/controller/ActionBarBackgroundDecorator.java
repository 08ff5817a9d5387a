/*
 * Loads a toolbar image from the sync server and sets it as the action bar background, scaled to
 * the bar's height and tiled horizontally. applyToolbarBackground builds the URL and a Picasso
 * Target, then gets a Picasso instance shared through a static field. The first call builds that
 * instance on a background scheduler, and calls made after it is stored reuse it. Storing into the
 * shared field and starting the load both happen on the main thread. The Target's callbacks then
 * install the drawable or only log.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.app.ActionBar;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.OkHttp3Downloader;

import io.reactivex.Single;

import schedulers.MainThreadScheduler;
import schedulers.AppSchedulers;

public class ActionBarBackgroundDecorator {

    private static final String LOG = "ActionBarBackgroundDecorator";

    private final ActionBar actionBar;
    /**
     * Kept in a field because Picasso holds a Target only weakly, so without it the target could
     * be collected before the bitmap arrives. Each applyToolbarBackground call replaces it.
     */
    private Target backgroundTarget;
    /** Image loader shared by all decorators, built on first use. */
    private static Picasso sharedPicasso;

    public ActionBarBackgroundDecorator(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Returns the bar height in pixels. Before layout getHeight() returns 0, so the height falls
     * back to the theme's actionBarSize attribute, converted with the display metrics. The result
     * is 0 when there is no bar or the attribute does not resolve.
     */
    private int getActionBarSize() {
        if (actionBar == null) {
            return 0;
        }

        int actionBarHeight = actionBar.getHeight();
        if (actionBarHeight != 0) {
            return actionBarHeight;
        }

        TypedValue tv = new TypedValue();
        if (actionBar.getThemedContext().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    actionBar.getThemedContext().getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    private static OkHttp3Downloader createDownloader(Context context) throws Exception {
        return new OkHttp3Downloader(context);
    }

    private static Picasso buildPicasso(Context ctx, OkHttp3Downloader d) throws Exception {
        return new Picasso.Builder(ctx).downloader(d).build();
    }

    /**
     * Runs on the main thread, so the check and the store cannot interleave. If two builds started
     * before either was stored, the later instance is shut down and every caller gets the first
     * stored one.
     */
    private static Picasso keepShared(Picasso picasso) {
        if (sharedPicasso == null) {
            sharedPicasso = picasso;
        } else if (sharedPicasso != picasso) {
            picasso.shutdown();
        }
        return sharedPicasso;
    }

    /**
     * With width Integer.MAX_VALUE and centerInside, only the height bounds the scaling, so the
     * bitmap is scaled to the action bar height with its aspect ratio kept.
     */
    private void loadImage(String imageUrl, Picasso picasso) throws Exception {
        picasso.load(imageUrl)
                .resize(Integer.MAX_VALUE, getActionBarSize())
                .centerInside()
                .into(backgroundTarget);
    }

    public void applyToolbarBackground() {
        if (actionBar == null) {
            return;
        }

        // The path from the toolbar_image_url string resource is appended to the normalized sync
        // URL, so the image comes from the server the app syncs with.
        String imageUrl = StringUtils.normalizeUrl(Controller.getInstance().getConfiguration().getSyncUrl()) +
                actionBar.getThemedContext().getString(R.string.toolbar_image_url);

        backgroundTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.log(LOG, () -> loadedMessage());

                BitmapDrawable drawable = new BitmapDrawable(actionBar.getThemedContext().getResources(), bitmap);
                // Only X repeats: the scaled height already matches the bar, and tiling fills a
                // bar wider than the image.
                drawable.setTileModeX(Shader.TileMode.REPEAT);
                actionBar.setBackgroundDrawable(drawable);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.log(LOG, () -> failureMessage());
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.log(LOG, () -> prepareMessage());
            }

            private static String loadedMessage() {
                return "bitmap loaded";
            }

            private static String failureMessage() {
                return "unable to load bitmap";
            }

            private static String prepareMessage() {
                return "prepare loading bitmap";
            }
        };

        // Build the image loader once, off the main thread, then load the image on the main thread
        Context context = actionBar.getThemedContext();
        // Reads the static field once, so the choice between reusing and building rests on one
        // snapshot. In the build path the map runs on the background scheduler too, because
        // nothing switches threads before it.
        Picasso existing = sharedPicasso;
        Single<Picasso> picassoSource = existing != null ? Single.just(existing)
                : Single.fromCallable(() -> createDownloader(context))
                .subscribeOn(AppSchedulers.background())
                .map(downloader -> buildPicasso(context, downloader));
        // observeOn moves keepShared and loadImage onto the main thread. The emitted Picasso is
        // discarded on success, and an error from any step, including starting the load, goes to
        // LOG_ERROR.
        picassoSource
                .observeOn(MainThreadScheduler.get())
                .map(picasso -> keepShared(picasso))
                .doOnSuccess(picasso -> loadImage(imageUrl, picasso))
                .subscribe(RxUtils.ignoringConsumer(), RxUtils.LOG_ERROR);
    }
}
