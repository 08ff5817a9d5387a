package app.res;

import com.gallavio.zefiro.R;

// Style ids of the story screens, by name.
public final class StyleIds {
    public static final int modalDialog = R.style.modalDialog;
    // storiesA4: the text input dialog (TextInputController) is a modal dialog like the others.
    public static final int textInputTheme = R.style.modalDialog;
    // pehost5: the popup panel of the action menus
    public static final int UIPanel = R.style.pehost5_UIPanel;
}
