package app.res;

import com.gallavio.zefiro.R;

// Layout ids of the story screens, by name.
public final class LayoutIds {
    public static final int choiceDialog = R.layout.choice_dialog;
    public static final int choiceDialogItem = R.layout.choice_dialog_item;
    // storiesA4: the story editors' toast (ToastHelper).
    public static final int toast = R.layout.stories_toast;
    // storiesA4: the text input dialog (TextInputController).
    public static final int textInputDialog = R.layout.stories_text_input_dialog;
}
