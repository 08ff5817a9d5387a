package support;

import android.content.Context;

import androidx.appcompat.view.SupportMenuInflater;

/**
 * Inflates the overflow menus of cards and list rows. It is AppCompat's menu inflater, so the
 * menus' app:showAsAction and action views take effect on AppCompat menus.
 */
public class CardMenuInflater extends SupportMenuInflater {

    public CardMenuInflater(Context context) {
        super(context);
    }
}
