package ly.img.android.pesdk.ui.activity;

import ly.img.android.IMGLYProduct;

/**
 * This Activity glue all parts of the photo editor together.
 */
public class PhotoEditorActivity extends EditorActivity {

    @Override
    protected final IMGLYProduct getProduct() {
        return IMGLYProduct.PESDK;
    }

}
