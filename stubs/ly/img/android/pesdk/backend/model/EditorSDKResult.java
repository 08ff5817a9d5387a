// Stand-in for the IMG.LY SDK's EditorSDKResult (outside code): the result an editor screen hands
// back, as an Intent with the status, the source and result URIs, the product and the settings.
package ly.img.android.pesdk.backend.model;

import android.content.Intent;
import android.net.Uri;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;

public class EditorSDKResult {

    public static final String EXTRA_STATUS = "EditorSDKResult.STATUS";
    public static final String EXTRA_SOURCE_URI = "EditorSDKResult.SOURCE_URI";
    public static final String EXTRA_RESULT_URI = "EditorSDKResult.RESULT_URI";
    public static final String EXTRA_PRODUCT = "EditorSDKResult.PRODUCT";
    public static final String EXTRA_SETTINGS_LIST = "EditorSDKResult.SETTINGS_LIST";
    /**
     * The file paths of the exported result and of the source, as the app reads them
     * (PhotoEditorLauncher.handleResult); a result that was not exported has no result path.
     */
    public static final String EXTRA_RESULT_PATH = "RESULT_IMAGE_PATH";
    public static final String EXTRA_SOURCE_PATH = "SOURCE_IMAGE_PATH";

    public enum Status {
        CANCELED,
        DONE_WITHOUT_EXPORT,
        EXPORT_DONE
    }

    /**
     * Builds the result intent.
     */
    public static class a_2 {
        private final Intent intent = new Intent();
        private final Status status;

        public a_2(Status status) {
            this.status = status;
            intent.putExtra(EXTRA_STATUS, status);
        }

        /**
         * @return the result intent
         */
        public Intent a() {
            return intent;
        }

        /**
         * @return the status the result was built with
         */
        public Status b() {
            return status;
        }

        /**
         * Sets the product of the editor.
         */
        public a_2 d(IMGLYProduct product) {
            intent.putExtra(EXTRA_PRODUCT, product);
            return this;
        }

        /**
         * Sets the URI of the exported result.
         */
        public a_2 e(Uri resultUri) {
            intent.putExtra(EXTRA_RESULT_URI, resultUri);
            if (status == Status.EXPORT_DONE && resultUri != null && "file".equals(resultUri.getScheme())) {
                intent.putExtra(EXTRA_RESULT_PATH, resultUri.getPath());
            }
            return this;
        }

        /**
         * Sets the settings the editor ended with.
         */
        public a_2 f(SettingsList settingsList) {
            intent.putExtra(EXTRA_SETTINGS_LIST, settingsList);
            return this;
        }

        /**
         * Sets the URI of the source.
         */
        public a_2 g(Uri sourceUri) {
            intent.putExtra(EXTRA_SOURCE_URI, sourceUri);
            if (sourceUri != null && "file".equals(sourceUri.getScheme())) {
                intent.putExtra(EXTRA_SOURCE_PATH, sourceUri.getPath());
            }
            return this;
        }
    }
}
