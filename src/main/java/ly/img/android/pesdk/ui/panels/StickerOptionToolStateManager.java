/*
 * Routes editor state events to a StickerOptionToolPanel so it refreshes its history buttons,
 * layer list, tool stack, config and color. The two key arrays name the events this manager
 * listens for: one set is handled on the posting thread (Synchrony) and the other on the main
 * thread. Each name pairs with an implemented $EventCall interface whose handler is defined below.
 * Tool-stack changes and layer touch or reselection go through the two EventRunner fields with the
 * argument 30, while other events call the panel directly. When a panel is added, add replays the
 * matching updates for whichever names keys holds.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_EditorShowState_LAYER_TOUCH_END;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED;
import ly.img.android.events.$EventCall_HistoryState_REDO;
import ly.img.android.events.$EventCall_HistoryState_UNDO;
import ly.img.android.events.$EventCall_ImageStickerLayerSettings_COLORIZE_COLOR;
import ly.img.android.events.$EventCall_ImageStickerLayerSettings_CONFIG;
import ly.img.android.events.$EventCall_ImageStickerLayerSettings_SOLID_COLOR;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST;
import ly.img.android.events.$EventCall_LayerListSettings_RESELECTED_LAYER;
import ly.img.android.events.$EventCall_LayerListSettings_SELECTED_LAYER;
import ly.img.android.events.$EventCall_UiStateMenu_TOOL_STACK_CHANGED;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.EventRunner;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
public class StickerOptionToolStateManager extends AbstractStateList implements
    $EventCall_LayerListSettings_RESELECTED_LAYER.Synchrony<StickerOptionToolPanel>,
    $EventCall_ImageStickerLayerSettings_CONFIG.Synchrony<StickerOptionToolPanel>,
    $EventCall_EditorShowState_LAYER_TOUCH_END.Synchrony<StickerOptionToolPanel>,
    $EventCall_UiStateMenu_TOOL_STACK_CHANGED.MainThread<StickerOptionToolPanel>,
    $EventCall_LayerListSettings_LAYER_LIST.MainThread<StickerOptionToolPanel>,
    $EventCall_HistoryState_UNDO.MainThread<StickerOptionToolPanel>,
    $EventCall_HistoryState_REDO.MainThread<StickerOptionToolPanel>,
    $EventCall_HistoryState_HISTORY_CREATED.MainThread<StickerOptionToolPanel>,
    $EventCall_LayerListSettings_SELECTED_LAYER.MainThread<StickerOptionToolPanel>,
    $EventCall_ImageStickerLayerSettings_SOLID_COLOR.Synchrony<StickerOptionToolPanel>,
    $EventCall_ImageStickerLayerSettings_COLORIZE_COLOR.Synchrony<StickerOptionToolPanel> {


  /**
   * Event names handled on the posting thread; each pairs with a Synchrony interface in the
   * implements clause and a handler below, and add tests the same strings, so a renamed key must
   * change in both places.
   */
  private static final String[] SYNCHRONY_EVENT_KEYS = new String[]{
      "LayerListSettings.RESELECTED_LAYER",
      "ImageStickerLayerSettings.CONFIG",
      "EditorShowState.LAYER_TOUCH_END",
      "ImageStickerLayerSettings.SOLID_COLOR",
      "ImageStickerLayerSettings.COLORIZE_COLOR",
  };

  /**
   * Event names handled on the main thread, pairing with the MainThread interfaces; add tests
   * these exact strings when replaying updates for a new panel.
   */
  private static final String[] MAIN_THREAD_EVENT_KEYS = new String[]{
      "UiStateMenu.TOOL_STACK_CHANGED",
      "LayerListSettings.LAYER_LIST",
      "HistoryState.UNDO",
      "HistoryState.REDO",
      "HistoryState.HISTORY_CREATED",
      "LayerListSettings.SELECTED_LAYER",};

  /**
   * Despite its name, this runner refreshes the tool stack from the current UiStateMenu; it serves
   * TOOL_STACK_CHANGED, both when the event fires and when add replays it.
   */
  private EventRunner<StickerOptionToolPanel> stickerMenuUpdater = new EventRunner<StickerOptionToolPanel>()
      .setCallback(new EventRunner.Callback<StickerOptionToolPanel>() {
        @Override
        public void call(StickerOptionToolPanel panel) {
          panel.updateToolStack(getState(UiStateMenu.class));
        }
      });

  /**
   * Calls updateAfterLayerTouch with the current UiStateMenu; layer touch end and layer
   * reselection both use this one runner, so they take the same path.
   */
  private EventRunner<StickerOptionToolPanel> stickerMenuRefresher = new EventRunner<StickerOptionToolPanel>()
      .setCallback(new EventRunner.Callback<StickerOptionToolPanel>() {
        @Override
        public void call(StickerOptionToolPanel panel) {
          panel.updateAfterLayerTouch(getState(UiStateMenu.class));
        }
      });

  @Override
  public String[] getSynchronyCalls() {
    // Returns the shared static array itself, so any write by a caller would change it for every
    // instance of this manager.
    return SYNCHRONY_EVENT_KEYS;
  }

  @Override
  public String[] getMainThreadCalls() {
    return MAIN_THREAD_EVENT_KEYS;
  }

  /**
   * Colorize and solid color changes both end in updateColor, so the panel reloads its color state
   * from one method.
   */
  @Override
  public void onColorizeColorChanged(StickerOptionToolPanel panel) {
    panel.updateColor();
  }

  @Override
  public void onLayerReselected(StickerOptionToolPanel panel) {
    // Goes through the runner with 30 instead of calling the panel, exactly as onLayerTouchEnd
    // does.
    stickerMenuRefresher.dispatch(30, panel);
  }

  @Override
  public void onToolStackChanged(StickerOptionToolPanel panel) {
    stickerMenuUpdater.dispatch(30, panel);
  }

  @Override
  public void onHistoryCreated(StickerOptionToolPanel panel) {
    // Only the history buttons are refreshed here; unlike undo and redo, refreshAfterUndoRedo is
    // not called.
    panel.updateHistory(getState(HistoryState.class));
  }

  @Override
  public void onLayerTouchEnd(StickerOptionToolPanel panel) {
    stickerMenuRefresher.dispatch(30, panel);
  }

  @Override
  public void onLayerListChanged(final StickerOptionToolPanel panel) {
    panel.updateLayerList();
  }

  @Override
  public void onHistoryUndo(final StickerOptionToolPanel panel) {
    panel.updateHistory(getState(HistoryState.class));
    // Runs after updateHistory, so the panel already holds the new HistoryState when it refreshes.
    panel.refreshAfterUndoRedo();
  }

  @Override
  public void onHistoryRedo(StickerOptionToolPanel panel) {
    panel.updateHistory(getState(HistoryState.class));
    panel.refreshAfterUndoRedo();
  }

  @Override
  public void onSelectedLayerChanged(StickerOptionToolPanel panel) {
    // A selection change reuses the layer list update rather than a separate selection refresh.
    panel.updateLayerList();
  }

  @Override
  public void onStickerConfigChanged(StickerOptionToolPanel panel) {
    panel.updateConfig();
  }

  @Override
  public void onSolidColorChanged(StickerOptionToolPanel panel) {
    panel.updateColor();
  }

  @Override
  public synchronized void add(Object target) {
    // The cast runs before super.add, so a target of another type throws ClassCastException
    // without being added.
    final StickerOptionToolPanel panel = (StickerOptionToolPanel) target;
    super.add(panel);

    // Run the handlers for the events in keys on the newly added panel
    if (keys.contains("HistoryState.UNDO")
        || keys.contains("HistoryState.REDO")
        || keys.contains("HistoryState.HISTORY_CREATED")
        ) {
      // One updateHistory covers all three history keys, so a panel gets a single posted update
      // even when all of them are present.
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
      // Posted to the main thread and then routed through the runner, the same path
      // onToolStackChanged takes.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          stickerMenuUpdater.dispatch(30, panel);
        }
      });

    }

    if (keys.contains("HistoryState.REDO")
        || keys.contains("HistoryState.UNDO")) {
      // Kept apart from the history branch so that keys holding only HISTORY_CREATED give
      // updateHistory but not refreshAfterUndoRedo.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          panel.refreshAfterUndoRedo();
        }
      });
    }

    if (keys.contains("ImageStickerLayerSettings.CONFIG")) {
      // CONFIG and the color keys are Synchrony events, so their replays run on the calling thread
      // inside this synchronized method instead of being posted.
      panel.updateConfig();
    }

    if (keys.contains("ImageStickerLayerSettings.COLORIZE_COLOR")
        || keys.contains("ImageStickerLayerSettings.SOLID_COLOR")
        ) {
      panel.updateColor();
    }

    if (keys.contains("EditorShowState.LAYER_TOUCH_END")
        || keys.contains("LayerListSettings.RESELECTED_LAYER")) {
      // Touch end and reselection lead to one dispatch here, even when both keys are present.
      stickerMenuRefresher.dispatch(30, panel);
    }
  }
}
