/*
 * Relays history, layer, brush-color and layer-touch events to registered BrushToolPanel
 * instances. Six events are declared through MainThread interfaces and forward straight to the
 * panel. The layer-touch-end event is declared through a Synchrony interface. It does not call the
 * panel at once; instead it posts the panel to toolStackHandler, whose callback later passes the
 * current UiStateMenu to onMenuStateChanged. The add override replays handlers for a newly
 * registered panel when matching names are already in the inherited keys collection. The names are
 * grouped so that each panel method runs at most once per add.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_BrushSettings_COLOR;
import ly.img.android.events.$EventCall_EditorShowState_LAYER_TOUCH_END;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_LayerListSettings_SELECTED_LAYER;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.DelayedHandler;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("unused")
@Deprecated
public class BrushPanelEventBinder extends AbstractStateList implements
    $EventCall_HistoryState_UNDO.MainThread<BrushToolPanel>,
    $EventCall_HistoryState_REDO.MainThread<BrushToolPanel>,
    $EventCall_LayerListSettings_SELECTED_LAYER.MainThread<BrushToolPanel>,
    $EventCall_LayerListSettings_LAYER_LIST.MainThread<BrushToolPanel>,
    $EventCall_EditorShowState_LAYER_TOUCH_END.Synchrony<BrushToolPanel>,
    $EventCall_HistoryState_HISTORY_CREATED.MainThread<BrushToolPanel>,
    $EventCall_BrushSettings_COLOR.MainThread<BrushToolPanel> {

  /**
   * Delays menu-state updates after a layer touch ends. UiStateMenu is read inside the callback
   * rather than when the post is made, so the panel gets the menu state as it stands when the
   * delay has passed.
   */
  private DelayedHandler<BrushToolPanel>
      toolStackHandler =
      new DelayedHandler<BrushToolPanel>().setCallback(
          new DelayedHandler.Callback<BrushToolPanel>() {
            @Override
            public void call(BrushToolPanel object) {
              object.onMenuStateChanged(BrushPanelEventBinder.this.getState(UiStateMenu.class));
            }
          });

  /**
   * Only the layer-touch-end event is listed for synchronous dispatch, matching the single
   * Synchrony interface this class implements.
   */
  private static final String[]
      synchronyEventNames =
      new String[]{
          "EditorShowState.LAYER_TOUCH_END",
      };
  /**
   * Each entry corresponds to one of the six MainThread interfaces this class implements.
   */
  private static final String[]
      mainThreadEventNames =
      new String[]{
          "HistoryState.UNDO",
          "HistoryState.REDO",
          "BrushSettings.COLOR",
          "HistoryState.HISTORY_CREATED",
          "LayerListSettings.SELECTED_LAYER",
          "LayerListSettings.LAYER_LIST",
      };

  @Override
  public void onLayerTouchEnd(BrushToolPanel object) {
    // Passes a delay of 30 together with the panel. The menu state itself is fetched later, in the
    // handler's callback.
    toolStackHandler.postDelayed(30, object);
  }

  @Override
  public void onHistoryCreated(BrushToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public void onHistoryUndo(BrushToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public void onHistoryRedo(BrushToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public void onSelectedLayer(BrushToolPanel object) {
    // A selection change and a layer-list change both end in onLayerChanged, so the panel re-reads
    // layer state whichever one fired.
    object.onLayerChanged();
  }

  @Override
  public void onLayerList(BrushToolPanel object) {
    object.onLayerChanged();
  }

  @Override
  public void onBrushColor(BrushToolPanel object) {
    object.onColorChanged();
  }

  @Override
  public synchronized void add(Object obj) {
    final BrushToolPanel object = (BrushToolPanel) obj;
    super.add(object);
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
    if (keys.contains("HistoryState.UNDO") || keys.contains("HistoryState.REDO") || keys.contains(
        "HistoryState.HISTORY_CREATED")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          object.onHistoryChanged(BrushPanelEventBinder.this.getState(HistoryState.class));
        }
      });
    }
    //noinspection Duplicates
    if (keys.contains("EditorShowState.LAYER_TOUCH_END")) {
      // Posts to toolStackHandler directly, the same way onLayerTouchEnd does, so a new panel
      // receives menu state after the same delay of 30.
      toolStackHandler.postDelayed(30, object);
    }
    //noinspection Duplicates
    if (keys.contains("BrushSettings.COLOR")) {
      // The brush color replay runs on the main thread, like the other main-thread replays.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          object.onColorChanged();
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
