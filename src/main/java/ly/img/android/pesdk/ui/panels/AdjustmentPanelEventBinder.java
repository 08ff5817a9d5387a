/*
 * Relays history and color-adjustment events to registered AdjustmentToolPanel instances. All four
 * events are declared through MainThread interfaces. Each handler forwards to the panel, and the
 * history handlers also pass the HistoryState read from the inherited state list. When a panel is
 * added and the inherited keys collection already contains a matching event name, add replays that
 * handler once on the main thread, so the panel starts in step with the current state instead of
 * waiting for the next event.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_ColorAdjustmentSettings_STATE_REVERTED;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("unused")
@Deprecated
public class AdjustmentPanelEventBinder extends AbstractStateList implements
    $EventCall_HistoryState_UNDO.MainThread<AdjustmentToolPanel>,
    $EventCall_HistoryState_REDO.MainThread<AdjustmentToolPanel>,
    $EventCall_HistoryState_HISTORY_CREATED.MainThread<AdjustmentToolPanel>,
    $EventCall_ColorAdjustmentSettings_STATE_REVERTED.MainThread<AdjustmentToolPanel> {

  /**
   * Empty because every event this binder handles goes through a MainThread interface.
   */
  private static final String[]
      emptySynchronyEventNames =
      new String[]{

      };
  /**
   * Each name here must match one of the MainThread interfaces this class implements, because
   * these strings are the names it reports for main-thread dispatch.
   */
  private static final String[]
      mainThreadEventNames =
      new String[]{
          "HistoryState.UNDO",
          "HistoryState.REDO",
          "ColorAdjustmentSettings.STATE_REVERTED",
          "HistoryState.HISTORY_CREATED",
      };

  @Override
  public void onHistoryCreated(AdjustmentToolPanel object) {
    // Undo, redo and creation all lead to this same call, so the panel re-reads the whole
    // HistoryState rather than reacting to which event fired.
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public void onHistoryUndo(AdjustmentToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public void onStateReverted(AdjustmentToolPanel object) {
    object.onAdjustmentsReverted();
  }

  @Override
  public void onHistoryRedo(AdjustmentToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public synchronized void add(Object obj) {
    final AdjustmentToolPanel object = (AdjustmentToolPanel) obj;
    // The panel is registered before the replays below are scheduled.
    super.add(object);
    //noinspection Duplicates
    if (keys.contains("HistoryState.UNDO") || keys.contains("HistoryState.REDO") || keys.contains(
        "HistoryState.HISTORY_CREATED")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          object.onHistoryChanged(AdjustmentPanelEventBinder.this.getState(HistoryState.class));
        }
      });
    }
    //noinspection Duplicates
    if (keys.contains("ColorAdjustmentSettings.STATE_REVERTED")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          object.onAdjustmentsReverted();
        }
      });
    }
  }

  @Override
  public String[] getSynchronyEventNames() {
    return emptySynchronyEventNames;
  }

  @Override
  public String[] getMainThreadEventNames() {
    return mainThreadEventNames;
  }
}
