package ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * Gives a screen's toolbar the app's custom font, when the font ships in the assets.
 */
public final class ToolbarHelper {

    private static final String CUSTOM_FONT = "customFont.ttf";

    private ToolbarHelper() {
    }

    /**
     * Call after the toolbar is the activity's support action bar, so its title views exist. A
     * missing toolbar or font leaves the toolbar as it is.
     */
    public static void attach(Toolbar toolbar, Activity activity) {
        if (toolbar == null) {
            return;
        }
        Typeface typeface = loadTypeface(CUSTOM_FONT, activity);
        if (typeface == null) {
            return;
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    /**
     * @return the typeface of the asset font, or null when the asset is not there
     */
    public static Typeface loadTypeface(String assetName, Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), assetName);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
