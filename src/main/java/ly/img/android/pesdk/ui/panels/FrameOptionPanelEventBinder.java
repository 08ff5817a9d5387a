/*
 * Relays history, layer, tool-stack and frame-config events to registered FrameOptionToolPanel
 * instances. Frame-config changes are declared through a Synchrony interface and call refresh
 * directly. The other six events arrive through MainThread interfaces. Tool-stack changes are not
 * forwarded at once; they are posted to toolStackHandler, whose callback later hands the current
 * UiStateMenu to onMenuStateChanged. Undo and redo, unlike history creation, also call onUndoRedo
 * after onHistoryChanged. The add override replays the matching handlers for a newly registered
 * panel when their names are already in the inherited keys collection.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_FrameSettings_FRAME_CONFIG;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_LayerListSettings_SELECTED_LAYER;
import ly.img.android.events.$EventCall_UiStateMenu_TOOL_STACK_CHANGED;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.DelayedHandler;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("unused")
@Deprecated
public class FrameOptionPanelEventBinder extends AbstractStateList implements
    $EventCall_HistoryState_UNDO.MainThread<FrameOptionToolPanel>,
    $EventCall_HistoryState_REDO.MainThread<FrameOptionToolPanel>,
    $EventCall_LayerListSettings_SELECTED_LAYER.MainThread<FrameOptionToolPanel>,
    $EventCall_LayerListSettings_LAYER_LIST.MainThread<FrameOptionToolPanel>,
    $EventCall_UiStateMenu_TOOL_STACK_CHANGED.MainThread<FrameOptionToolPanel>,
    $EventCall_HistoryState_HISTORY_CREATED.MainThread<FrameOptionToolPanel>,
    $EventCall_FrameSettings_FRAME_CONFIG.Synchrony<FrameOptionToolPanel> {

  /**
   * Holds tool-stack updates for a delay of 30 before the callback reads UiStateMenu, so the panel
   * gets the menu state as it is when the callback runs.
   */
  private DelayedHandler<FrameOptionToolPanel>
      toolStackHandler =
      new DelayedHandler<FrameOptionToolPanel>().setCallback(
          new DelayedHandler.Callback<FrameOptionToolPanel>() {
            @Override
            public void call(FrameOptionToolPanel object) {
              object.onMenuStateChanged(FrameOptionPanelEventBinder.this.getState(UiStateMenu.class));
            }
          });

  /**
   * Frame config is the only synchronously dispatched event here, matching the single Synchrony
   * interface this class implements.
   */
  private static final String[]
      synchronyEventNames =
      new String[]{
          "FrameSettings.FRAME_CONFIG",
      };
  /**
   * Each entry corresponds to one of the six MainThread interfaces this class implements.
   */
  private static final String[]
      mainThreadEventNames =
      new String[]{
          "HistoryState.UNDO",
          "HistoryState.REDO",
          "HistoryState.HISTORY_CREATED",
          "LayerListSettings.SELECTED_LAYER",
          "UiStateMenu.TOOL_STACK_CHANGED",
          "LayerListSettings.LAYER_LIST",
      };

  @Override
  public void onFrameConfig(FrameOptionToolPanel object) {
    // This handler is declared through the Synchrony interface, so unlike the other handlers it is
    // not routed through a MainThread variant.
    object.refresh();
  }

  @Override
  public void onToolStackChanged(FrameOptionToolPanel object) {
    toolStackHandler.postDelayed(30, object);
  }

  @Override
  public void onHistoryCreated(FrameOptionToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public void onHistoryUndo(FrameOptionToolPanel object) {
    // onHistoryChanged runs before onUndoRedo, so the panel already has the updated HistoryState
    // when it handles the undo.
    object.onHistoryChanged(this.getState(HistoryState.class));
    object.onUndoRedo();
  }

  @Override
  public void onHistoryRedo(FrameOptionToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
    // Same order as undo: the HistoryState is delivered first, then onUndoRedo is called.
    object.onUndoRedo();
  }

  @Override
  public void onSelectedLayer(FrameOptionToolPanel object) {
    object.onLayerChanged();
  }

  @Override
  public void onLayerList(FrameOptionToolPanel object) {
    object.onLayerChanged();
  }

  @Override
  public synchronized void add(Object obj) {
    final FrameOptionToolPanel object = (FrameOptionToolPanel) obj;
    super.add(object);
    //noinspection Duplicates
    if (keys.contains("HistoryState.UNDO") || keys.contains("HistoryState.REDO") || keys.contains(
        "HistoryState.HISTORY_CREATED")) {
      // The replay calls only onHistoryChanged and leaves out onUndoRedo, so adding a panel is not
      // treated like an undo or a redo.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          object.onHistoryChanged(FrameOptionPanelEventBinder.this.getState(HistoryState.class));
        }
      });
    }
    //noinspection Duplicates
    if (keys.contains("LayerListSettings.LAYER_LIST") || keys.contains(
        "LayerListSettings.SELECTED_LAYER")) {
      // Layer list and selected layer share one replay, so a panel matching both names gets
      // onLayerChanged only once.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          object.onLayerChanged();
        }
      });
    }
    //noinspection Duplicates
    if (keys.contains("FrameSettings.FRAME_CONFIG")) {
      // Called directly on the thread that calls add, matching the synchronous delivery of the
      // frame-config event.
      object.refresh();
    }
    //noinspection Duplicates
    if (keys.contains("UiStateMenu.TOOL_STACK_CHANGED")) {
      // Goes through the main thread before posting to toolStackHandler, the same route the
      // main-thread handler onToolStackChanged takes, so the menu state arrives after the usual
      // delay of 30.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          toolStackHandler.postDelayed(30, object);
        }
      });
    }
  }

  @Override
  public String[] getSynchronyEventNames() {
    return synchronyEventNames;
  }

  @Override
  public String[] getMainThreadEventNames() {
    return mainThreadEventNames;
  }
}
