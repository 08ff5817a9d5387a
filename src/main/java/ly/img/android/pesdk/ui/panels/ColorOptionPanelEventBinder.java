/*
 * Forwards pipette color events to registered ColorOptionToolPanel instances by calling
 * setPipetteColor on the main thread. When a panel is added and the inherited keys collection
 * already contains the pipette color name, add replays that call once, so the panel picks up a
 * color that was set before it registered.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.events.$EventCall_ColorPipetteState_COLOR;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("unused")
@Deprecated
public class ColorOptionPanelEventBinder extends AbstractStateList implements
    $EventCall_ColorPipetteState_COLOR.MainThread<ColorOptionToolPanel> {

  /**
   * Empty because the single handled event goes through a MainThread interface.
   */
  private static final String[]
      emptySynchronyEventNames =
      new String[]{

      };
  private static final String[]
      mainThreadEventNames =
      new String[]{
          "ColorPipetteState.COLOR",
      };

  @Override
  public void onPipetteColor(ColorOptionToolPanel object) {
    object.setPipetteColor();
  }

  @Override
  public synchronized void add(Object obj) {
    final ColorOptionToolPanel object = (ColorOptionToolPanel) obj;
    super.add(object);
    //noinspection Duplicates
    if (keys.contains("ColorPipetteState.COLOR")) {
      // The replay is scheduled only after super.add has registered the panel.
      ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
        @Override
        public void run() {
          object.setPipetteColor();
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
