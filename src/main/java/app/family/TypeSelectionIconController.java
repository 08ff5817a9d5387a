/*
 * Supplies an icon resource id for the VIDEO, SHARED and FAVORITE selection types. Every other
 * type gets -1.
 */
package app.family;

import com.gallavio.client.controller.TypeSelectionViewController;

public class TypeSelectionIconController extends TypeSelectionViewController {

  @Override
  protected int getIconForType(Type type) {
    switch (type) {
      case VIDEO:
        return 2131232513;
      case SHARED:
        return 2131232511;
      case FAVORITE:
        return 2131232499;
    }
    return -1;
  }
}
