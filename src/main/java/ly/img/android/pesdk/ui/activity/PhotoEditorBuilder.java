package ly.img.android.pesdk.ui.activity;

import android.app.Activity;

import ly.img.android.pesdk.PhotoEditorSettingsList;

/**
 * This builder will build an intent to start the {@link PhotoEditorActivity}
 */
public class PhotoEditorBuilder extends EditorBuilder {

    /**
     * Set once in the static block; every builder instance targets this activity.
     */
    public static final Class<? extends Activity> activityClass;

    static {
        activityClass = PhotoEditorActivity.class;
    }

    /**
     * Creates a intent to start a new photo editor session.
     *
     * @param context activity to start the photo editor
     */
    public PhotoEditorBuilder(Activity context) {
        super(context, activityClass);
    }

    /**
     * Set the settings list for the photo editor session.
     *
     * @param settingsList the settings list to show
     * @return  this builder instance for convenient setup
     */
    public PhotoEditorBuilder withPhotoSettings(
            PhotoEditorSettingsList settingsList) {
        super.withSettings(settingsList);
        return this;
    }
}
