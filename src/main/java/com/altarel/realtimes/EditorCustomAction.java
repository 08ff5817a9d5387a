package com.altarel.realtimes;

/**
 * The host app's hook for an editor's custom action button; uri names the edited file.
 */
public interface EditorCustomAction {

    void execute(EditorType editorType, EditorAction action, String uri);
}
