/*
 * Keeps a TextOptionToolPanel in step with editor events: history changes, layer list and
 * selection, tool stack, layer touch end, double tap and the text layer config. Names in
 * SYNCHRONY_EVENT_KEYS are handled on the posting thread and those in MAIN_THREAD_EVENT_KEYS on
 * the main thread, each paired with an implemented $EventCall interface and its handler. Touch end
 * and tool stack changes go through the two EventRunner fields with the argument 30; the other
 * events call the panel at once. add replays the updates for the names keys holds, except the
 * double tap.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_EditorShowState_LAYER_DOUBLE_TAPPED;
import ly.img.android.events.$EventCall_EditorShowState_LAYER_TOUCH_END;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_LayerListSettings_SELECTED_LAYER;
import ly.img.android.events.$EventCall_TextLayerSettings_CONFIG;
import ly.img.android.events.$EventCall_UiStateMenu_TOOL_STACK_CHANGED;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.EventRunner;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
public class TextOptionToolStateManager extends AbstractStateList implements
    $EventCall_TextLayerSettings_CONFIG.Synchrony<TextOptionToolPanel>,
    $EventCall_HistoryState_UNDO.MainThread<TextOptionToolPanel>,
    $EventCall_HistoryState_REDO.MainThread<TextOptionToolPanel>,
    $EventCall_HistoryState_HISTORY_CREATED.MainThread<TextOptionToolPanel>,
    $EventCall_EditorShowState_LAYER_DOUBLE_TAPPED.MainThread<TextOptionToolPanel>,
    $EventCall_LayerListSettings_SELECTED_LAYER.MainThread<TextOptionToolPanel>,
    $EventCall_EditorShowState_LAYER_TOUCH_END.Synchrony<TextOptionToolPanel>,
    $EventCall_UiStateMenu_TOOL_STACK_CHANGED.MainThread<TextOptionToolPanel>,
    $EventCall_LayerListSettings_LAYER_LIST.MainThread<TextOptionToolPanel> {
  /**
   * Config and touch end run on the posting thread, and add replays them without posting to the
   * main thread.
   */
  private static final String[] SYNCHRONY_EVENT_KEYS = new String[]{
      "TextLayerSettings.CONFIG",
      "EditorShowState.LAYER_TOUCH_END",
  };

  /**
   * Main-thread names; LAYER_DOUBLE_TAPPED has a handler but no replay branch in add.
   */
  private static final String[] MAIN_THREAD_EVENT_KEYS = new String[]{
      "HistoryState.UNDO",
      "HistoryState.REDO",
      "HistoryState.HISTORY_CREATED",
      "EditorShowState.LAYER_DOUBLE_TAPPED",
      "LayerListSettings.SELECTED_LAYER",
      "UiStateMenu.TOOL_STACK_CHANGED",
      "LayerListSettings.LAYER_LIST",};

  /**
   * Despite its name, this runner calls updateAfterLayerTouch with the current UiStateMenu; it
   * serves LAYER_TOUCH_END.
   */
  private EventRunner<TextOptionToolPanel> textMenuUpdater = new EventRunner<TextOptionToolPanel>()
      .setCallback(new EventRunner.Callback<TextOptionToolPanel>() {
        @Override
        public void call(TextOptionToolPanel panel) {
          panel.updateAfterLayerTouch(getState(UiStateMenu.class));
        }
      });

  /**
   * Calls updateToolStack with the current UiStateMenu; it serves TOOL_STACK_CHANGED, from the
   * event and from add.
   */
  private EventRunner<TextOptionToolPanel> textMenuRefresher = new EventRunner<TextOptionToolPanel>()
      .setCallback(new EventRunner.Callback<TextOptionToolPanel>() {
        @Override
        public void call(TextOptionToolPanel panel) {
          panel.updateToolStack(getState(UiStateMenu.class));
        }
      });

  @Override
  public String[] getSynchronyCalls() {
    return SYNCHRONY_EVENT_KEYS;
  }

  @Override
  public String[] getMainThreadCalls() {
    return MAIN_THREAD_EVENT_KEYS;
  }

  /**
   * The text config change calls updateConfig directly on the posting thread, since CONFIG is a
   * Synchrony event.
   */
  @Override
  public void onTextConfigChanged(TextOptionToolPanel panel) {
    panel.updateConfig();
  }

  @Override
  public void onHistoryCreated(TextOptionToolPanel panel) {
    panel.updateHistory(getState(HistoryState.class));
  }

  @Override
  public void onLayerDoubleTapped(TextOptionToolPanel panel) {
    panel.handleLayerDoubleTap();
  }

  @Override
  public void onHistoryUndo(TextOptionToolPanel panel) {
    // Undo and redo refresh only the history buttons here; neither calls refreshAfterUndoRedo.
    panel.updateHistory(getState(HistoryState.class));
  }


  @Override
  public void onToolStackChanged(TextOptionToolPanel panel) {
    textMenuRefresher.dispatch(30, panel);
  }

  @Override
  public void onLayerTouchEnd(TextOptionToolPanel panel) {
    // Touch end goes through the runner with 30 rather than straight to the panel.
    textMenuUpdater.dispatch(30, panel);
  }

  @Override
  public void onLayerListChanged(final TextOptionToolPanel panel) {
    panel.updateLayerList();
  }


  @Override
  public void onHistoryRedo(TextOptionToolPanel panel) {
    panel.updateHistory(getState(HistoryState.class));
  }

  @Override
  public void onSelectedLayerChanged(TextOptionToolPanel panel) {
    panel.updateLayerList();
  }

  @Override
  public synchronized void add(Object target) {
    // The cast runs before super.add, so a target of another type throws ClassCastException
    // without being added.
    final TextOptionToolPanel panel = (TextOptionToolPanel) target;
    super.add(panel);

    // Run the handlers for the events in keys on the newly added panel
    if (keys.contains("EditorShowState.LAYER_TOUCH_END")) {
      // Issued on the calling thread, before any of the posted main-thread tasks below are queued.
      textMenuUpdater.dispatch(30, panel);
    }

    if (keys.contains("TextLayerSettings.CONFIG")) {
      panel.updateConfig();
    }

    if (keys.contains("HistoryState.UNDO")
        || keys.contains("HistoryState.REDO")
        || keys.contains("HistoryState.HISTORY_CREATED")
        ) {
      // A single posted updateHistory covers any of the three history keys.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          panel.updateHistory(getState(HistoryState.class));
        }
      });
    }

    if (keys.contains("LayerListSettings.LAYER_LIST")
        || keys.contains("LayerListSettings.SELECTED_LAYER")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          panel.updateLayerList();
        }
      });
    }

    if (keys.contains("UiStateMenu.TOOL_STACK_CHANGED")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          // Posted first, then routed through the runner, matching onToolStackChanged.
          textMenuRefresher.dispatch(30, panel);
        }
      });
    }
  }


}
