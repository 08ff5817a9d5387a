// Stand-in for the IMG.LY SDK's MenuToolPanel (outside code): the editor's main menu panel.
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public abstract class MenuToolPanel extends AbstractToolPanel {

    public MenuToolPanel(StateHandler stateHandler) {
        super(stateHandler);
    }
}
