package support;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * A context that inflates views and menus with the given style applied on top of its base theme.
 */
public class ThemedContext extends ContextThemeWrapper {

    public ThemedContext(Context base, int themeResId) {
        super(base, themeResId);
    }
}
