/*
 * Relays the transform aspect event to registered FrameToolPanel instances, passing the current
 * TransformSettings to onAspectChanged. The event is declared only through a Synchrony interface,
 * so no main-thread names are listed. When the aspect name is already in the inherited keys
 * collection, add replays the call directly on the calling thread.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_TransformSettings_ASPECT;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;

@SuppressWarnings("unused")
@Deprecated
public class FramePanelEventBinder extends AbstractStateList implements
    $EventCall_TransformSettings_ASPECT.Synchrony<FrameToolPanel> {

  private static final String[]
      synchronyEventNames =
      new String[]{
          "TransformSettings.ASPECT",
      };
  /**
   * Empty because the one handled event is a synchronous one.
   */
  private static final String[]
      emptyMainThreadEventNames =
      new String[]{

      };

  @Override
  public void onAspect(FrameToolPanel object) {
    object.onAspectChanged(this.getState(TransformSettings.class));
  }

  @Override
  public synchronized void add(Object obj) {
    final FrameToolPanel object = (FrameToolPanel) obj;
    super.add(object);
    //noinspection Duplicates
    if (keys.contains("TransformSettings.ASPECT")) {
      // Not wrapped in runOnMainThread, matching the synchronous handler above.
      object.onAspectChanged(this.getState(TransformSettings.class));
    }
  }

  @Override
  public String[] getSynchronyEventNames() {
    return synchronyEventNames;
  }

  @Override
  public String[] getMainThreadEventNames() {
    return emptyMainThreadEventNames;
  }
}
