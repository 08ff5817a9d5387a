// Stand-in for the IMG.LY SDK's PanelData (outside code): a tool id and the class of the tool
// panel that opens for it.
package ly.img.android.pesdk.ui.model.data;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;

public class PanelData {

    private final String id;
    private final String panelClassName;

    public PanelData(String id, String panelClassName) {
        this.id = id;
        this.panelClassName = panelClassName;
    }

    public String getId() {
        return id;
    }

    /**
     * @return a new panel bound to the handler, or null if the panel class is not part of this build
     */
    public AbstractToolPanel createToolPanel(StateHandler stateHandler) {
        try {
            Class<?> panelClass = Class.forName(panelClassName);
            return (AbstractToolPanel) panelClass.getConstructor(StateHandler.class).newInstance(stateHandler);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create tool panel " + panelClassName, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PanelData && id.equals(((PanelData) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
