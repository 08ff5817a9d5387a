/*
 * Loads an image by URL, either directly into a view or as a Bitmap through an RxJava Maybe; a
 * null options argument means defaults.
 */
package com.gallavio.domain.service;

import android.graphics.Bitmap;
import android.widget.ImageView;

import io.reactivex.Maybe;

public interface ImageLoader {
    void loadInto(String url, ImageView target, ImageLoadOptions optionsOrNull);
    Maybe<Bitmap> loadBitmap(String url, ImageLoadOptions optionsOrNull);
}
