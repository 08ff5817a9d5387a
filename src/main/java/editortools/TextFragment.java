package editortools;

import app.editor.BaseEditorFragment;

/**
 * The photo editor's text tool. The first commit holds no view or logic for it: opened, it shows
 * an empty page that Back closes.
 */
public class TextFragment extends BaseEditorFragment {
}
