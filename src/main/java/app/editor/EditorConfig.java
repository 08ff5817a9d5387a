package app.editor;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo editor's configuration: the tools added to its tool bar besides its own.
 */
public final class EditorConfig {

    private static final EditorConfig INSTANCE = new EditorConfig();

    private final List<EditorTool> pluginTools = new ArrayList<>();

    private EditorConfig() {
    }

    public static EditorConfig getInstance() {
        return INSTANCE;
    }

    public static List<EditorTool> getPluginTools() {
        return INSTANCE.pluginTools;
    }
}
