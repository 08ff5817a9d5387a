package ly.img.android.pesdk.ui.model.state

import android.util.Log
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

/**
 * Class for storing and handling global UI State
 */
class UiStateMenu : ImglyState() {
    /**
     * The ProgressState lookup runs on first access, not when this object is constructed.
     */
    private val progressStateDelegate = lazy { getStateModel(ProgressState::class.java) }
    private val progressState by progressStateDelegate

    /**
     * This Stack class is used to store all opened tool separated with the class and data objects.
     * It will check itself for possible problems, like a tool class has not been included.
     */
    class ToolStack(/**
         * The state handler used to create the tool panels
         */
        private val stateHandler: StateHandler

    ) : ArrayList<ToolEntry>() {

        /**
         * Simply add a new dataObject to the toolStack. If no tool Class it could be found the tool gets rejected and an
         * ERROR will be logged in the Android log stack.
         */
        fun add(panelData: PanelData): Boolean {
            // createToolPanel can return null. In that case no entry is added, false is returned
            // and the stack is left unchanged.
            val panelClazz: AbstractToolPanel? = panelData.createToolPanel(stateHandler)

            return if (panelClazz != null)
                super.add(ToolEntry(panelData, panelClazz))
            else {

                Log.e("PESDK", "Panel class not found, you may not have included the package")
                false
            }
        }
    }

    /**
     * Container class to separate dataObject and class
     */
    class ToolEntry constructor(
        @JvmField val panelData: PanelData,
        @JvmField val toolPanel: AbstractToolPanel
    )

    /**
     * This is the holder of the current open tools.
     */
    lateinit var toolStack: ToolStack
        /**
         * Assigned only in onAttach, so any read before attach throws
         * UninitializedPropertyAccessException.
         */
        private set

    /**
     * Return the PanelData from the current top toolEntry.
     * (Warning if the tool stack is empty this method will throw an Exception)
     */
    val toolData: PanelData
        get() = toolStack[toolStack.size - 1].panelData

    /**
     * The top tool stack entry
     */
    val topEntry get() = toolStack[toolStack.size - 1]

    /**
     * The tool panel of the top tool stack entry
     */
    val toolPanel get() = topEntry.toolPanel

    /**
     * False while the editor takes no menu clicks.
     */
    var isMenuInteractionEnabled = true


    /**
     * Remove the top tool from the toolStack.
     *
     * @param revert Set to true to revert the changes of the removed tool.
     */
    fun removeTopTool(revert: Boolean) {

        // Index 0 holds the main menu entry added in onAttach and is never removed here. With only
        // that entry, this call does nothing and sends no events.
        if (toolStack.size > 1) {
            // Sent before the entry is removed, so listeners still see the leaving tool on top.
            notifyEvent(if (revert) EV.CANCEL_AND_LEAVE else EV.ACCEPT_AND_LEAVE)

            val toRemove = topEntry
            toolStack.remove(toRemove);
            // The entry is already off the stack when the panel is detached. revertChanges runs
            // only when revert is true, and onDetach always comes last.
            toRemove.toolPanel.detach(revert)
            if (revert) {
                toRemove.toolPanel.revertChanges()
            }
            toRemove.toolPanel.onDetach()

            notifyEvent(EV.TOOL_STACK_CHANGED)
            notifyEvent(if (revert) EV.LEAVE_AND_REVERT_TOOL else EV.LEAVE_TOOL)
            // ENTER_GROUND is sent only when the stack is back to the main menu alone.
            if (toolStack.size == 1) {
                notifyEvent(EV.ENTER_GROUND);
            }
        }
    }


    /**
     * Sends the ACCEPT_CLICKED event
     * @see UiStateMenu.EV.ACCEPT_CLICKED
     */
    fun onAcceptClicked() {
        notifyEvent(EV.ACCEPT_CLICKED)
    }

    /**
     * Sends the CANCEL_CLICKED event
     * @see UiStateMenu.EV.CANCEL_CLICKED
     */
    fun onCancelClicked() {
        notifyEvent(EV.CANCEL_CLICKED)
    }

    /**
     * Sends the CLOSE_CLICKED event
     * @see UiStateMenu.EV.CLOSE_CLICKED
     */
    fun onCloseClicked() {
        // While ProgressState reports work in progress, the click is dropped and no event is sent.
        if (!progressState.isInProgress()) {
            notifyEvent(EV.CLOSE_CLICKED)
        }
    }

    /**
     * Sends the SAVE_CLICKED event
     * @see UiStateMenu.EV.SAVE_CLICKED
     */
    fun onSaveClicked() {
        if (!progressState.isInProgress()) {
            notifyEvent(EV.SAVE_CLICKED)
        }
    }

    /**
     * Reset the tool stack and select the tool from tool settings
     *
     * @param listSettings LayerListSettings to open
     */
    fun selectToolFromSettings(listSettings: LayerListSettings) {
        // With no selected layer the stack goes back to the root. A selected layer without a tool
        // id leaves the stack untouched.
        val settings = listSettings.getSelectedLayer()
        if (settings != null) {
            val toolId = settings.getLayerToolId()
            if (toolId != null) {
                replaceToolById(toolId)
            }
        } else {
            popToRoot()
        }
    }

    /**
     * Close all tools and back to the ground
     */
    fun popToRoot() {
        if (toolStack.size > 1) {
            var forceMenu = true
            // Entries are popped from the top down to index 1, so the main menu stays. Panels are
            // detached with false, which keeps their changes.
            for (i in toolStack.size - 1 downTo 1) {
                val entry = toolStack.removeAt(i)
                entry.toolPanel.detach(false)
                forceMenu = false
            }

            notifyEvent(EV.TOOL_STACK_CHANGED)
            notifyEvent(if (forceMenu) EV.ENTER_TOOL else EV.LEAVE_TOOL)
            notifyEvent(EV.ENTER_GROUND);
        }
    }


    /**
     * Close all tools and replace the last tool with the new one. If the tool in the toolStack is equal
     * it will not leave the tool, but simply refresh the tool panel.
     * If the toolId could not be resolved, the state will leave to the ground and no tool is open.
     *
     * @param toolId The Id from the settings tool.
     * @see UiStateMenu.replaceTool
     */
    fun replaceToolById(toolId: String) {
        // An id without panel data closes every tool instead of leaving the current one open.
        val data = UiState.getPanelData(toolId)
        if (data != null) {
            replaceTool(data)
        } else {
            popToRoot()
        }
    }

    /**
     * Close all tools and replace the last tool with the new one. If the tool in the toolStack is equal
     * it will not leave the tool, but simply refresh the tool panel.
     *
     * @param newTool The tool to open
     */
    fun replaceTool(newTool: PanelData) {
        val topEntry = topEntry
        // Only the top entry is compared. A match refreshes its panel without changing the stack
        // or sending events.
        if (topEntry.panelData == newTool) {

            topEntry.toolPanel.refresh()
        } else {
            var forceMenu = true
            // forceMenu stays true only if nothing sat above the main menu. Example: [main]
            // becomes [main, B] with ENTER_TOOL. [main, A] becomes [main, B] with LEAVE_TOOL.
            for (i in toolStack.size - 1 downTo 1) {
                val retRemTool = toolStack.removeAt(i)
                retRemTool.toolPanel.detach(false);
                forceMenu = false
            }

            // Goes through ToolStack.add, which may reject the panel. The events below are sent
            // either way.
            toolStack.add(newTool)

            notifyEvent(EV.TOOL_STACK_CHANGED)
            notifyEvent(if (forceMenu) EV.ENTER_TOOL else EV.LEAVE_TOOL)
        }
    }


    /**
     * Push a new tool on the toolStack. If the tool in the toolStack is equal it will not leave the tool, but
     * simply and REFRESH_PANEL event if a tool is currently open.
     *
     * @param toolId The Id from the settings tool.
     * @see UiStateMenu.pushTool
     */
    fun pushToolById(toolId: String) {
        val data = UiState.getPanelData(toolId)
        if (data != null) {
            pushTool(data)
        } else {
            popToRoot()
        }
    }

    /**
     * Push a new tool on the toolStack. If the tool in the toolStack is equal it will not leave the tool, but
     * simply and REFRESH_PANEL event if a tool is currently open.
     *
     * @param newTool The tool to push.
     */
    fun pushTool(newTool: PanelData) {
        val topEntry = topEntry
        // Only the top entry is compared, so a tool already lower in the stack can be pushed
        // again.
        if (newTool != topEntry.panelData) {
            toolStack.add(newTool)
            notifyEvent(EV.TOOL_STACK_CHANGED)
            notifyEvent(EV.ENTER_TOOL)
        } else {
            notifyEvent(EV.REFRESH_PANEL)
        }
    }


    /**
     * Add the Main Menu to the toolStack
     *
     * @param stateHandler The stateHandler this UiState is Attached to.
     */
    override fun onAttach(stateHandler: StateHandler) {
        super.onAttach(stateHandler)
        toolStack = ToolStack(stateHandler)

        // The main menu panel data must resolve; the !! throws otherwise. It becomes the root
        // entry at index 0.
        val panelData = UiState.getPanelData("imgly_tool_mainmenu")
        toolStack.add(panelData!!)

        // Sent only after the root entry is on the stack, so listeners can read topEntry.
        notifyEvent(EV.TOOL_STACK_CHANGED)
        notifyEvent(EV.ENTER_TOOL)
    }

    object EV {
        /**
         * Will be sent on Accept Button clicked
         */
        const val ACCEPT_CLICKED = "UiStateMenu.ACCEPT_CLICKED"

        /**
         * Will be sent on Cancel Button clicked
         */
        const val CANCEL_CLICKED = "UiStateMenu.CANCEL_CLICKED"

        /**
         * Will be sent on Close Button clicked
         */
        const val CLOSE_CLICKED = "UiStateMenu.CLOSE_CLICKED"

        /**
         * Will be sent on Save Button clicked
         */
        const val SAVE_CLICKED = "UiStateMenu.SAVE_CLICKED"

        /**
         * Will be sent when a tool leaves
         */
        const val LEAVE_TOOL = "UiStateMenu.LEAVE_TOOL"
        /**
         * Will be sent when a tool leaves with cancel handler
         */
        const val LEAVE_AND_REVERT_TOOL = "UiStateMenu.LEAVE_AND_REVERT_TOOL"
        /**
         * Will be sent a tool quits with accept
         */
        const val ACCEPT_AND_LEAVE = "UiStateMenu.ACCEPT_AND_LEAVE"
        /**
         * Will be sent a tool quits with cancel
         */
        const val CANCEL_AND_LEAVE = "UiStateMenu.CANCEL_AND_LEAVE"

        /**
         * Will be sent when no tool is active anymore
         */
        const val ENTER_GROUND = "UiStateMenu.ENTER_GROUND"

        /**
         * Will be sent when a new tool opens
         */
        const val ENTER_TOOL = "UiStateMenu.ENTER_TOOL"


        /**
         * Will be sent when the Stack has changed
         */
        const val TOOL_STACK_CHANGED = "UiStateMenu.TOOL_STACK_CHANGED"

        /**
         * Will be sent when the Panel or ToolPanel should force refresh of data like undo redo buttons
         */
        const val REFRESH_PANEL = "UiStateMenu.REFRESH_PANEL"
    }

    companion object
}
