package app.cast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.gallavio.zefiro.R;

/**
 * Tints the route indicator with the theme's gallavioMediaRouteButtonColor after the superclass
 * stores it. Skipped for null or when the attribute is missing.
 */
public class TintedMediaRouteButton extends MediaRouteButton {
    public TintedMediaRouteButton(Context context) {
        super(context);
    }

    @Override
    public void setRemoteIndicatorDrawable(Drawable d) {
        super.setRemoteIndicatorDrawable(d);
        if (d == null) {
            return;
        }
        TypedValue typedValue = new TypedValue();
        if (getContext().getTheme().resolveAttribute(R.attr.gallavioMediaRouteButtonColor, typedValue, true)) {
            DrawableCompat.setTint(d, typedValue.data);
        }
    }
}
