/*
 * Declares a keyed transform that maps a resource to a requested output width and height.
 */
package option;

import android.content.Context;

import com.bumptech.glide.load.engine.s_2;

public interface Transformation<T> extends Key {
    s_2<T> transform(Context context, s_2<T> resource, int outWidth, int outHeight);
}
