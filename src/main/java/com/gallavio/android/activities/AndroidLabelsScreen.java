/*
 * Shows one label origin of a plugin as a grid in a fragment. The plugin id, origin, multiselect
 * flag and sort order are read from the launching intent and repackaged as that fragment's
 * arguments. The FACE origin gets a FaceLabelsFragment and every other origin gets a plain
 * LabelsFragment. The title is a localized message chosen by origin.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.zefiro.R;

import java.io.Serializable;

import messages.MessageLookup;

/**
 * Labels screen
 *
 */
public class AndroidLabelsScreen extends ScreenBasicFragmentActivity {

    private String origin;

    private LabelsFragment labelsFragment;

    /**
     * Maps the origin to a message key for the title. An origin that Labels.Origin.from rejects
     * returns "" at once, with no lookup. A valid origin other than TAGGED, GEOLOCALIZED or FACE
     * looks up an empty key.
     */
    private String getScreenTitle() {

        String titleBundleMsgName = "";

        try {
            Labels.Origin labelOrigin = Labels.Origin.from(origin);

            switch (labelOrigin) {
                case TAGGED:
                    titleBundleMsgName = "scenes_title";
                    break;
                case GEOLOCALIZED:
                    titleBundleMsgName = "places_title";
                    break;
                case FACE:
                    titleBundleMsgName = "faces_title";
                    break;
            }
        } catch (Labels.Origin.InvalidOriginException e) {
            return titleBundleMsgName;
        }

        Controller controller = Controller.getInstance();
        MessageLookup mp = controller.getSourceManager();

        return mp.getMessage(titleBundleMsgName);
    }

    private LabelsFragment createFragment(String labelOrigin) {
        // Compares against the enum's string form because the origin reaches this screen as a
        // String.
        if(Labels.Origin.FACE.toString().equals(labelOrigin)) {
            return new FaceLabelsFragment();
        } else {
            return new LabelsFragment();
        }
    }

    /**
     * Converts the intent's values into the fragment's own argument keys. For example the plugin
     * id arrives as EXTRA_REFRESHABLE_PLUGIN_ID and is passed on as REFRESHABLE_PLUGIN_ID_PARAM,
     * with a fixed grid layout and provider type.
     */
    private void showLabels(int pluginId, String labelOrigin, boolean multiselectSupport, Serializable orderBy) {

        Bundle bundle = new Bundle();
        bundle.putInt("REFRESHABLE_PLUGIN_ID_PARAM", pluginId);
        bundle.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{labelOrigin});
        bundle.putString("EXTRA_LAYOUT_TYPE", "GRID");
        bundle.putString("EXTRA_LABELS_PROVIDER_TYPE", "LABELS_GRID");
        // The grid's minimum cell size is the search suggestion thumbnail dimension, converted to
        // pixels.
        bundle.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", this.getResources().getDimensionPixelSize(R.dimen.search_suggestion_thumbnail));
        bundle.putBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", multiselectSupport);
        bundle.putSerializable("EXTRA_ORDER_BY", orderBy);

        labelsFragment = this.createFragment(labelOrigin);
        labelsFragment.setArguments(bundle);


        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        trans.add(R.id.labels_fragment_container, labelsFragment);
        trans.commit();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_labels_screen);

        Bundle extras = this.getIntent().getExtras();

        // getInt yields 0 when the plugin id extra is missing, and the multiselect flag defaults
        // to false.
        int pluginId = extras.getInt("EXTRA_REFRESHABLE_PLUGIN_ID");
        Serializable orderBy = extras.getSerializable("EXTRA_ORDER_BY");
        origin = extras.getString("EXTRA_ORIGIN");
        boolean multiselectSupport = extras.getBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", false);

        // After recreation the fragment manager restores the existing fragment, so it is added
        // only on a fresh start. In that case labelsFragment stays null.
        if (savedInstanceState == null) {
            this.showLabels(pluginId, origin, multiselectSupport, orderBy);
        }

        this.setTitle(getScreenTitle());
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow behaves exactly like the back button.
                this.onBackPressed();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABELS_SCREEN;
    }
}
