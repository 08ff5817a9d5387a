/*
 * Stand-in for the PhotoEditor SDK's settings list of the photo editor (the SDK can't be had): a
 * SettingsList for the PESDK product.
 */
package ly.img.android.pesdk;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;

public class PhotoEditorSettingsList extends SettingsList {

    public PhotoEditorSettingsList() {
        super(IMGLYProduct.PESDK);
    }
}
