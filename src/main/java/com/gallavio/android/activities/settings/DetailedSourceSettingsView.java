package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.TintHelper;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.contacts.sync.ContactSyncSource;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import app.permissions.Permissions;
import app.screen.ScreenKey;
import app.sync.config.SyncRegistry;

/**
 * Combined layout for source settings with sync details.
 */
public abstract class DetailedSourceSettingsView extends SourceSettingsView {

    protected Activity activity;

    /**
     * Creates a new view.
     */
    public DetailedSourceSettingsView(Activity activity) {
        // The super constructor inflates the detailed layout through the getLayoutResource
        // override, while activity is still null.
        super(activity);
        // activity is assigned before loadSettings. Checking the toggle there fires onToggled,
        // which uses activity to request permissions.
        this.activity = activity;

        setIcon(getSourceIcon());
        AppInitializer initializer = AppInitializer.getInstanceCompat(activity);
        Configuration configuration = initializer.getSettings();
        loadSettings(configuration, true);

        setupResetButton();
        refreshViews();
    }

    private void openAppSettings() {
        // Opens the system details page for this package as a new task, then finishes the current
        // activity.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private void onSettingsRequested() {
        openAppSettings();
    }

    /**
     * Refreshes title, description, icon and details according to the toggle state.
     */
    private void refreshViews() {
        Resources resources = activity.getResources();
        setTitle(resources.getString(R.string.type__contacts));
        updateDescription();
        updateIconHighlight();
        updateDetailsVisibility();
    }

    /**
     * Handles the visibility of the details container
     * depending on whether the toggle button is checked or not.
     *
     * If the toggle button is checked, the container must be _VISIBLE_,
     * otherwise _GONE_.
     *
     */
    private void updateDetailsVisibility() {
        View v = findViewById(R.id.detailsandbuttonscontainer);
        // The container may be absent from the layout, so visibility is only changed when it is
        // found.
        if (v != null) {
            if (getEnabled()) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the description text depending on whether the toggle
     * button is checked or not.
     */
    private void updateDescription() {
        String msg;
        if (getEnabled()) {
            msg = strings2.getPairMessage("source_sync_enabled", getSourceTag());
        } else {
            msg = strings2.getPairMessage("source_sync_disabled", getSourceTag());
        }
        String text = StringUtils.replacePlaceholder(msg, "${PORTAL_URL}", portalLink);
        descriptionText.setText(text);
    }

    /**
     * Handles the source icon depending on whether
     * the toggle button is checked or not.
     *
     * If the toggle button is checked, the icon is highlighted,
     * otherwise its color filter is cleared.
     */
    private void updateIconHighlight() {
        if (getEnabled()) {
            int color = getResources().getColor(R.color.source_icon_highlight);
            ColorFilter cf = TintHelper.createColorFilter(color);
            iconView.setColorFilter(cf);
        } else {
            iconView.setColorFilter(null);
        }
    }

    @Override
    public void loadSettings(Configuration configuration, boolean fromScratch) {
        if (fromScratch) {
            boolean enabled = false;
            // Without the permission group the toggle is shown off, whatever the stored sync
            // setting says.
            if (Permissions.PermissionChecker.of(getContext()).hasPermissions(getPermissionGroup())) {
                enabled = SyncRegistry.getInstance().getSyncSettings().isEnabled();
            }

            setButtonCheckedStatus(enabled);
        }
    }

    @Override
    protected void onToggled(boolean isChecked) {
        // Check for permissions
        boolean statusChanged = Permissions.PermissionRequest.of(this.activity).request(getPermissionGroup());
        // The request returns false when no permission request was started. Only then does the
        // toggle go through the normal save path and refresh.
        if (!statusChanged) {
            super.onToggled(isChecked);
            refreshViews();
        } else {
            // Permissions are being requested, the toggle stays off
            setButtonCheckedStatus(false);
        }
    }

    /**
     * Returns the number of items in this source
     *
     * @return number of items in the source, -1 if the number of items
     * cannot be retrieved.
     */
    protected int getItemsCount() {
        // -1 is returned when creating the source or counting its items throws.
        int itemsCount = -1;
        try {
            ContactSyncSource source = createSyncSource(activity);
            itemsCount = source.getItemsCount();
        } catch (Exception e) {
            // The count is not available
        }
        return itemsCount;
    }

    protected void setupResetButton() {
        AppInitializer initializer = AppInitializer.getInstanceCompat(activity);
        AndroidCustomization configuration = initializer.getCustomization();
        // The reset button is only set up and made visible when the customization enables the
        // reset command.
        if (configuration.isResetPimCommandEnabled()) {
            Button resetButton = (Button)
                    findViewById(R.id.sourcebasicsettings_resetbtn);
            resetButton.setText(initializer.getLocalization().getMessage("reset_open_activity"));
            resetButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ResetActivity starts only when a connection is available, and gets the
                    // source tag under "source_tag".
                    if (initializer.getHomeScreen().isConnectedOrToast(
                            activity, initializer.getLocalization().getMessage("no_connection_toast"))) {

                        Intent intent = new Intent(activity, ResetActivity.class);
                        intent.putExtra("source_tag", getSourceTag());
                        activity.startActivity(intent);
                    }
                }
            });
            resetButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Programmatically enable PIM sync
     */
    public void enableSync() {
        SyncRegistry.getInstance().isSyncEnabled(getContext().getApplicationContext());

        // Activate the UI control again
        setButtonCheckedStatus(true);

        // Save the enabled state
        Configuration config = AppInitializer.getInstanceCompat(getContext()).getSettings();
        // Saves explicitly, because the onToggled triggered by setButtonCheckedStatus saves only
        // when autoSave is on.
        saveEnabledState(config);
    }

    /**
     * Returns true if the synchronization is allowed.
     * @return true if the synchronization is allowed, false otherwise.
     */
    protected boolean isSyncAllowed() {
        return SyncRegistry.getInstance()
                .getSyncManager().isAllowed();
    }

    /**
     * Shows a snackbar with the given text and an action that
     * takes the user to the system settings of the app.
     */
    protected void requestPermission(String snackBarText) {
        // The action opens the app settings and finishes the activity. Dismissing does nothing.
        Controller.getInstance().getSyncManager().showSnackbar(activity.findViewById(android.R.id.content),
                snackBarText, strings2.getMessage("permissions_snackbar_message_action"),
                () -> onSettingsRequested(), () -> doNothing());
    }

    private static void doNothing() {}

    @Override
    protected int getLayoutResource() {
        return R.layout.vwsettingssourcedetailed;
    }

    public abstract void onPermissionResult(int requestCode, int[] grantResults);

    protected abstract String getPermissionGroup();

    protected abstract String getSnackBarText();

    protected abstract String getToastText();

    protected abstract String getSourceTag();

    protected abstract ScreenKey getSourceIcon();

    protected abstract ContactSyncSource createSyncSource(Activity activity);

}
