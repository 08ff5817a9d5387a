package ly.img.android.pesdk.ui.activity;

import android.app.Activity;

import ly.img.android.pesdk.backend.model.state.manager.SettingsList;

/**
 * This builder will build an intent to start the {@link EditorActivity}
 */
public class EditorBuilder extends ImgLyIntent {

    /**
     * Creates a intent builder to start {@link EditorActivity}
     * @param context activity context to create the intent
     * @param activityClass of the activity that the intent start
     */
    public EditorBuilder(Activity context, Class<? extends Activity> activityClass) {
        // activityClass is the activity the built intent starts.
        super(context, activityClass);
    }

    /**
     * Set the settings list for the editor session
     *
     * @param settingsList the settings list to show
     * @return  this builder instance for convenient setup
     */
    public EditorBuilder withSettings(SettingsList settingsList) {
        // Replaces any settings list set earlier on this builder.
        super.putSettingsList(settingsList);
        return this;
    }
}
