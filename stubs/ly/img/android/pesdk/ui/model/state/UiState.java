// Stand-in for the IMG.LY SDK's UiState (outside code): the tool panels of the editor by tool id.
package ly.img.android.pesdk.ui.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.ui.model.data.PanelData;

public final class UiState {

    private static final String PANELS = "ly.img.android.pesdk.ui.panels.";
    private static final Map<String, PanelData> PANEL_DATA = new HashMap<>();

    static {
        add("imgly_tool_mainmenu", "MenuToolPanel");
        add("imgly_tool_transform", "TransformToolPanel");
        add("imgly_tool_brush", "BrushToolPanel");
        add("imgly_tool_sticker_options", "StickerOptionToolPanel");
        add("imgly_tool_text_options", "TextOptionToolPanel");
    }

    private UiState() {
    }

    private static void add(String toolId, String panelClass) {
        PANEL_DATA.put(toolId, new PanelData(toolId, PANELS + panelClass));
    }

    /**
     * @return the panel data of the tool, or null for an unknown tool id
     */
    public static PanelData getPanelData(String toolId) {
        return PANEL_DATA.get(toolId);
    }
}
