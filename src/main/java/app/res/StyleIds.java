package app.res;

import com.gallavio.zefiro.R;

// Style ids of the story screens, by name.
public final class StyleIds {
    public static final int modalDialog = R.style.modalDialog;
    // storiesA4: the text input dialog (TextInputController) is a modal dialog like the others.
    public static final int textInputTheme = R.style.modalDialog;
    // pehost5: the popup panel of the action menus
    public static final int UIPanel = R.style.pehost5_UIPanel;
    // collage6: the collage editors fill the screen
    public static final int modalTheme = R.style.collage6_editor;
    // rtcf6: the video trimmer fills a phone's screen and is a dialog on tablets; the download dialog
    public static final int phoneModalTheme = R.style.collage6_editor;
    public static final int tabletModalTheme = R.style.modalDialog;
    public static final int downloadDialogTheme = R.style.modalDialog;
}
