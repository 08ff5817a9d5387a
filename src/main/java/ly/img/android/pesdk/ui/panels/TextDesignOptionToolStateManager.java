/*
 * Keeps a TextDesignOptionToolPanel in step with editor events: history changes, layer list and
 * selection, tool stack, layer touch end, double tap and the text design config. Events in
 * SYNCHRONY_EVENT_KEYS are handled on the posting thread and those in MAIN_THREAD_EVENT_KEYS on
 * the main thread, each matched to an implemented $EventCall interface. Touch end and tool stack
 * changes pass through two EventRunner fields with the argument 30; the other handlers call the
 * panel at once. add replays most handlers for a newly added panel, depending on which names keys
 * holds.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_EditorShowState_LAYER_DOUBLE_TAPPED;
import ly.img.android.events.$EventCall_EditorShowState_LAYER_TOUCH_END;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_LayerListSettings_SELECTED_LAYER;
import ly.img.android.events.$EventCall_TextDesignLayerSettings_CONFIG;
import ly.img.android.events.$EventCall_UiStateMenu_TOOL_STACK_CHANGED;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.EventRunner;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
public class TextDesignOptionToolStateManager extends AbstractStateList implements
    $EventCall_HistoryState_UNDO.MainThread<TextDesignOptionToolPanel>,
    $EventCall_HistoryState_REDO.MainThread<TextDesignOptionToolPanel>,
    $EventCall_HistoryState_HISTORY_CREATED.MainThread<TextDesignOptionToolPanel>,
    $EventCall_TextDesignLayerSettings_CONFIG.Synchrony<TextDesignOptionToolPanel>,
    $EventCall_EditorShowState_LAYER_DOUBLE_TAPPED.MainThread<TextDesignOptionToolPanel>,
    $EventCall_LayerListSettings_SELECTED_LAYER.MainThread<TextDesignOptionToolPanel>,
    $EventCall_EditorShowState_LAYER_TOUCH_END.Synchrony<TextDesignOptionToolPanel>,
    $EventCall_UiStateMenu_TOOL_STACK_CHANGED.MainThread<TextDesignOptionToolPanel>,
    $EventCall_LayerListSettings_LAYER_LIST.MainThread<TextDesignOptionToolPanel> {


  /**
   * Only the config and touch-end events run on the posting thread; add replays both without
   * posting them to the main thread.
   */
  private static final String[] SYNCHRONY_EVENT_KEYS = new String[]{
      "TextDesignLayerSettings.CONFIG",
      "EditorShowState.LAYER_TOUCH_END",
  };

  /**
   * Main-thread event names; LAYER_DOUBLE_TAPPED is handled when it fires but add has no branch
   * for it, so a new panel is not sent handleLayerDoubleTap.
   */
  private static final String[] MAIN_THREAD_EVENT_KEYS = new String[]{
      "HistoryState.UNDO",
      "HistoryState.REDO",
      "HistoryState.HISTORY_CREATED",
      "EditorShowState.LAYER_DOUBLE_TAPPED",
      "LayerListSettings.SELECTED_LAYER",
      "UiStateMenu.TOOL_STACK_CHANGED",
      "LayerListSettings.LAYER_LIST",
  };

  /**
   * Despite its name, this runner calls updateAfterLayerTouch; the roles of the two names are the
   * reverse of those in StickerOptionToolStateManager.
   */
  private EventRunner<TextDesignOptionToolPanel> textDesignMenuUpdater = new EventRunner<TextDesignOptionToolPanel>()
      .setCallback(new EventRunner.Callback<TextDesignOptionToolPanel>() {
        @Override
        public void call(TextDesignOptionToolPanel panel) {
          panel.updateAfterLayerTouch(getState(UiStateMenu.class));
        }
      });

  /**
   * Calls updateToolStack with the current UiStateMenu; this is the runner used for
   * TOOL_STACK_CHANGED.
   */
  private EventRunner<TextDesignOptionToolPanel> textDesignMenuRefresher = new EventRunner<TextDesignOptionToolPanel>()
      .setCallback(new EventRunner.Callback<TextDesignOptionToolPanel>() {
        @Override
        public void call(TextDesignOptionToolPanel panel) {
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

  @Override
  public void onHistoryCreated(TextDesignOptionToolPanel panel) {
    panel.updateHistory(getState(HistoryState.class));
  }

  /**
   * Not routed through a runner, so each double tap reaches the panel directly.
   */
  @Override
  public void onLayerDoubleTapped(TextDesignOptionToolPanel panel) {
    panel.handleLayerDoubleTap();
  }

  @Override
  public void onHistoryUndo(TextDesignOptionToolPanel panel) {
    // Undo refreshes only the history buttons; no refreshAfterUndoRedo call follows, unlike the
    // sticker manager.
    panel.updateHistory(getState(HistoryState.class));
  }


  @Override
  public void onToolStackChanged(TextDesignOptionToolPanel panel) {
    textDesignMenuRefresher.dispatch(30, panel);
  }

  @Override
  public void onLayerTouchEnd(TextDesignOptionToolPanel panel) {
    // Touch end reaches updateAfterLayerTouch through the runner with 30 rather than directly.
    textDesignMenuUpdater.dispatch(30, panel);
  }

  @Override
  public void onLayerListChanged(final TextDesignOptionToolPanel panel) {
    panel.updateLayerList();
  }


  @Override
  public void onTextDesignConfigChanged(TextDesignOptionToolPanel panel) {
    // Config changes call setSelection, not an updateConfig method as the text and sticker
    // managers do.
    panel.setSelection();
  }

  @Override
  public void onHistoryRedo(TextDesignOptionToolPanel panel) {
    panel.updateHistory(getState(HistoryState.class));
  }

  @Override
  public void onSelectedLayerChanged(TextDesignOptionToolPanel panel) {
    // A selection change reuses the layer list update.
    panel.updateLayerList();
  }

  @Override
  public synchronized void add(Object target) {
    // The cast runs before super.add, so a target of another type throws ClassCastException
    // without being added.
    final TextDesignOptionToolPanel panel = (TextDesignOptionToolPanel) target;
    super.add(panel);

    // Run the handlers for the events in keys on the newly added panel
    if (keys.contains("EditorShowState.LAYER_TOUCH_END")) {
      // This Synchrony replay is issued on the calling thread, ahead of the main-thread branches
      // below.
      textDesignMenuUpdater.dispatch(30, panel);
    }

    if (keys.contains("TextDesignLayerSettings.CONFIG")) {
      panel.setSelection();
    }

    if (keys.contains("HistoryState.UNDO")
        || keys.contains("HistoryState.REDO")
        || keys.contains("HistoryState.HISTORY_CREATED")
        ) {
      // Any one of the three history keys leads to a single updateHistory, posted to the main
      // thread to match the MainThread handlers.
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
          // Posted first, then routed through the runner, the same path onToolStackChanged takes.
          textDesignMenuRefresher.dispatch(30, panel);
        }
      });
    }
  }


}
