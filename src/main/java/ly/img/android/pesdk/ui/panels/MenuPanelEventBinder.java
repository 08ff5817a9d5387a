/*
 * Relays history and tool-stack events to registered MenuToolPanel instances, all of them through
 * MainThread interfaces. History events pass the current HistoryState straight to
 * onHistoryChanged. Tool-stack changes are posted to toolStackHandler, whose callback later passes
 * the current UiStateMenu to onMenuStateChanged. The add override replays both kinds of event for
 * a newly registered panel when their names are already in the inherited keys collection.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.events.$EventCall_UiStateMenu_TOOL_STACK_CHANGED;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.DelayedHandler;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("unused")
@Deprecated
public class MenuPanelEventBinder extends AbstractStateList implements
    $EventCall_HistoryState_UNDO.MainThread<MenuToolPanel>,
    $EventCall_HistoryState_REDO.MainThread<MenuToolPanel>,
    $EventCall_HistoryState_HISTORY_CREATED.MainThread<MenuToolPanel>,
    $EventCall_UiStateMenu_TOOL_STACK_CHANGED.MainThread<MenuToolPanel> {

  /**
   * Each post defers the menu-state update by 30. UiStateMenu is read inside the callback, so it
   * reflects the state at the moment the delay ends, not at the moment of posting.
   */
  private DelayedHandler<MenuToolPanel>
      toolStackHandler =
      new DelayedHandler<MenuToolPanel>().setCallback(
          new DelayedHandler.Callback<MenuToolPanel>() {
            @Override
            public void call(MenuToolPanel object) {
              object.onMenuStateChanged(MenuPanelEventBinder.this.getState(UiStateMenu.class));
            }
          });

  /**
   * Empty because every handled event is a main-thread one.
   */
  private static final String[]
      emptySynchronyEventNames =
      new String[]{

      };
  private static final String[]
      mainThreadEventNames =
      new String[]{
          "HistoryState.UNDO",
          "HistoryState.REDO",
          "HistoryState.HISTORY_CREATED",
          "UiStateMenu.TOOL_STACK_CHANGED",
      };

  @Override
  public void onToolStackChanged(MenuToolPanel object) {
    // The panel gets the menu state only through the handler's callback, never directly from this
    // method.
    toolStackHandler.postDelayed(30, object);
  }

  @Override
  public void onHistoryCreated(MenuToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public void onHistoryUndo(MenuToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public void onHistoryRedo(MenuToolPanel object) {
    object.onHistoryChanged(this.getState(HistoryState.class));
  }

  @Override
  public synchronized void add(Object obj) {
    final MenuToolPanel object = (MenuToolPanel) obj;
    super.add(object);
    //noinspection Duplicates
    if (keys.contains("UiStateMenu.TOOL_STACK_CHANGED")) {
      // Replays the tool-stack event through toolStackHandler, like onToolStackChanged does, so a
      // new panel receives menu state only after the same delay.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          toolStackHandler.postDelayed(30, object);
        }
      });
    }
    //noinspection Duplicates
    if (keys.contains("HistoryState.UNDO") || keys.contains("HistoryState.REDO") || keys.contains(
        "HistoryState.HISTORY_CREATED")) {
      // A single replay serves all three history names, so the panel gets one onHistoryChanged
      // call however many of them match.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          object.onHistoryChanged(MenuPanelEventBinder.this.getState(HistoryState.class));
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
