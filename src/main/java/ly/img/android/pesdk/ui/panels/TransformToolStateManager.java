/*
 * Keeps a TransformToolPanel's selected aspect and slider in step with transform settings,
 * handling events only on the main thread: getSynchronyCalls returns an empty array and
 * getMainThreadCalls the two names that match the implemented interfaces. add replays both
 * updates, posted to the main thread, for a newly added panel when keys holds their names.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_TransformSettings_ASPECT;
import ly.img.android.events.$EventCall_TransformSettings_HORIZONTAL_FLIP;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.utils.ThreadUtils;

@Deprecated
public class TransformToolStateManager extends AbstractStateList implements
    $EventCall_TransformSettings_HORIZONTAL_FLIP.MainThread<TransformToolPanel>,
    $EventCall_TransformSettings_ASPECT.MainThread<TransformToolPanel> {
  /**
   * Empty, so this manager handles no events on the posting thread.
   */
  private static final String[] NO_EVENT_KEYS = new String[]{};
  private static final String[] TRANSFORM_EVENT_KEYS = new String[]{
      "TransformSettings.HORIZONTAL_FLIP",
      "TransformSettings.ASPECT",
  };

  @Override
  public String[] getSynchronyCalls() {
    return NO_EVENT_KEYS;
  }

  @Override
  public String[] getMainThreadCalls() {
    return TRANSFORM_EVENT_KEYS;
  }

  @Override
  public void onAspectChanged(TransformToolPanel panel) {
    panel.updateSelectedAspect();
  }


  @Override
  public void onHorizontalFlipChanged(TransformToolPanel panel) {
    // A horizontal flip change updates the slider value, not a separate flip control.
    panel.updateSliderValue();
  }

  @Override
  public synchronized void add(Object target) {
    // The cast runs before super.add, so a target of another type throws ClassCastException
    // without being added.
    final TransformToolPanel panel = (TransformToolPanel) target;
    super.add(panel);

    // Run the handlers for the events in keys on the newly added panel
    if (keys.contains("TransformSettings.HORIZONTAL_FLIP")) {
      // Posted to the main thread, the same thread onHorizontalFlipChanged runs on.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          panel.updateSliderValue();
        }
      });
    }

    if (keys.contains("TransformSettings.ASPECT")) {
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          panel.updateSelectedAspect();
        }
      });
    }
  }
}
