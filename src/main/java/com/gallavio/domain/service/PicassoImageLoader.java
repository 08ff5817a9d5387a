/*
 * Implements ImageLoader with one shared Picasso instance that downloads through the OkHttp client
 * from SessionProvider. Both loading paths run the request through applyOptions. loadInto hands
 * the result to Picasso's asynchronous into(view). loadBitmap wraps a blocking get() in a Maybe on
 * the io scheduler and completes empty when the download fails with an IOException.
 */
package com.gallavio.domain.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gallavio.util.Log;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Transformation;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import app.http.SessionProvider;

public class PicassoImageLoader implements ImageLoader {
    private final Context context;
    private final SessionProvider clientProvider;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built loader to
     * other threads.
     */
    private static volatile PicassoImageLoader instance;
    private Picasso picasso;

    private PicassoImageLoader(Context context, SessionProvider clientProvider) {
        this.context = context;
        this.clientProvider = clientProvider;
        initPicasso();
    }

    /**
     * Only the first call's context and provider are used; later calls get the same instance and
     * their arguments are ignored.
     */
    public static PicassoImageLoader getInstance(Context context, SessionProvider clientProvider) {
        if (instance == null) {
            synchronized (PicassoImageLoader.class) {
                if (instance == null) {
                    instance = new PicassoImageLoader(context, clientProvider);
                }
            }
        }

        return instance;
    }

    /**
     * The OkHttp client is taken once, here, so Picasso keeps the client the provider returned at
     * construction.
     */
    private void initPicasso() {
        picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(clientProvider.getClient()))
                .build();
    }

    /**
     * Blocks the calling thread until the bitmap is ready, which is why loadBitmap moves the work
     * to Schedulers.io. An IOException is logged and turned into null; other exceptions propagate.
     */
    private Bitmap fetchBitmap(String url, ImageLoadOptions optionsOrNull) {
        RequestCreator creator =
                applyOptions(picasso.load(url), optionsOrNull);

        try {
            return creator.get();
        } catch (IOException e) {
            Log.error("PicassoImageLoader", PicassoImageLoader::getErrorMessage, e);
            return null;
        }
    }

    /**
     * Null options return the request unchanged. Each flag wraps the builder independently, so any
     * combination is applied in this fixed order.
     */
    private RequestCreator applyOptions( RequestCreator base, ImageLoadOptions options) {
        if (options == null) return base;

        RequestCreator rb = base;

        if (options.cropToCenter) rb = rb.centerCrop();
        if (options.noFade) rb = rb.noFade();
        // Sized to its view (fit), which centerCrop needs; Picasso refuses centerCrop together
        // with centerInside.
        if (options.centerInside) rb = rb.fit();
        if (options.placeholderRes != 0) rb = rb.placeholder(options.placeholderRes);
        if (options.transformation != null) {
            ImageLoadOptions.Transformation t = options.transformation;
            Transformation adapter = toPicassoTransformation(t);
            rb = rb.transform(adapter);
        }
        // Bypasses both Picasso's memory cache and the HTTP cache, so each load fetches from the
        // network again.
        if (options.noCache) {
            rb = rb
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE);
        }

        return rb;
    }

    /**
     * Wraps the library-neutral transformation so Picasso sees the same key and output.
     */
    private Transformation toPicassoTransformation(final ImageLoadOptions.Transformation t) {
        return new Transformation() {
            @Override public String key() { return t.getKey(); }
            @Override public Bitmap transform(Bitmap source) { return t.transform(source); }
        };
    }

    @Override
    public void loadInto(String url, ImageView target, ImageLoadOptions optionsOrNull) {
        RequestCreator creator = picasso.load(url);
        creator = applyOptions(creator, optionsOrNull);
        creator.into(target);
    }

    @Override
    public Maybe<Bitmap> loadBitmap(String url, ImageLoadOptions optionsOrNull) {
        // Maybe.create defers the download until subscription; subscribeOn keeps the blocking
        // get() off the subscriber's thread.
        return Maybe.create((MaybeEmitter<Bitmap> emitter) -> emitBitmap(url, optionsOrNull, emitter))
                .subscribeOn(Schedulers.io());

    }

    private void emitBitmap(String url, ImageLoadOptions optionsOrNull, MaybeEmitter<Bitmap> emitter) throws Exception {
        Bitmap bitmap = fetchBitmap(url, optionsOrNull);
        // A failed download completes without a value instead of signalling an error, so
        // subscribers must handle an empty Maybe.
        if (bitmap == null) {
            emitter.onComplete();
        } else {
            emitter.onSuccess(bitmap);
        }
    }

    private static String getErrorMessage() {
        return "Error loading the image from network";
    }
}
