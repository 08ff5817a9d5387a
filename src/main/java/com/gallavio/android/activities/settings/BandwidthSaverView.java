/*
 * Shows two bandwidth choices in a spinner, wifi only or wifi and mobile, plus a large-item
 * checkbox that is visible only for mobile data. load maps the stored status code to a spinner
 * item and a checkbox state, and getBandwidthSaverStatus maps them back. hasChanged and
 * applyConfiguration compare and store that code. Later selections go through the listener, which
 * may ask for confirmation in a dialog when failed uploads are pending and then updates the
 * description and checkbox. The codes are 1 for wifi only, 2 for mobile data with large items and
 * 0 for mobile data without them.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import app.platform.ServiceLocator;
import app.screen.ConfigurationCheck;

import messages.MessageLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget to show and manage the bandwidth saver setting.
 */
public class BandwidthSaverView extends LinearLayout implements ConfigurationCheck {

    private BandwidthSaverAdapter adapter;
    private CheckBox largeItemCheckBox;
    private Spinner spinner;
    private TextView descriptionText;

    /**
     * The status read from configuration in load, used as the baseline for hasChanged.
     */
    private int savedStatus;

    private int initialPosition = -1;
    /**
     * The position last recorded or applied. The listener ignores a repeat selection of it, and a
     * cancelled dialog restores it.
     */
    private int selectedPosition = -1;
    /**
     * True until the first onItemSelected callback, which only records the position.
     */
    private boolean firstSelection = true;


    public BandwidthSaverView(Context context) {
        super(context);
        // The configuration taken here is captured by the listener and passed to applySelection.
        // load receives its own configuration.
        AppInitializer initializer = AppInitializer.getInstanceCompat(getContext());

        MessageLookup strings = initializer.getLocalization();
        Customization services = initializer.getCustomization();
        Configuration configuration = initializer.getSettings();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View content = layoutInflater.inflate(R.layout.vwsettingsbandwidthsaver, null);
        addView(content);

        descriptionText = (TextView) findViewById(R.id.settings_lblbandwidthitemdescription);
        largeItemCheckBox = (CheckBox) findViewById(R.id.settings_lblbandwidthlargeitem);

        spinner = (Spinner) content.findViewById(R.id.settings_spibandwidthsaver);
        spinner.setPrompt(strings.getMessage("settings_spibandwidthprompt"));

        String encodedName = StringUtils.encodeUrl(services.getPortalUrl());
        String loginLink = StringUtils.buildPortalUrl(services.getPortalUrl(), encodedName);

        // Item values: 0 = wifi only, 1 = wifi and mobile
        List<BandwidthSaverItem> items = new ArrayList<>();
        items.add(new BandwidthSaverItem(strings.getMessage("settings_spibandwidthwifionly"),
                StringUtils.replacePlaceholder(strings.getMessage("settings_spibandwidthwifionly_desc"), "${PORTAL_URL}", loginLink),
                0));

        items.add(new BandwidthSaverItem(strings.getMessage("settings_spibandwidthwifimobile"),
                StringUtils.replacePlaceholder(strings.getMessage("settings_spibandwidthwifimobile_desc"), "${PORTAL_URL}", loginLink),
                1));

        // The maximum size is formatted with the localized KB, MB and GB units and replaces ${N}
        // in the checkbox label.
        long maxFileSize = services.getBandwidthSaverMaxFileSize();
        largeItemCheckBox.setText(
                StringUtils.replacePlaceholder(strings.getMessage("settings_lblbandwidthlargeitem"), "${N}",
                        StringUtils.formatSize(maxFileSize,
                                strings.getMessage("accountsettings_unitsKB"), strings.getMessage("accountsettings_unitsMB"),
                                strings.getMessage("accountsettings_unitsGB")))
        );

        // ArrayAdapter displays each item through toString, which returns the item's label.
        adapter = new BandwidthSaverAdapter(context, R.layout.vwspinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback only records the position, so the item set during loading
                // does not reset the checkbox or trigger a dialog.
                if (firstSelection) {
                    selectedPosition = position;
                    firstSelection = false;
                    return;
                }

                // Also absorbs the callback that restoreSelection causes after a cancelled dialog.
                if (position == selectedPosition) return;

                BandwidthSaverItem item = (BandwidthSaverItem) parent.getItemAtPosition(position);

                Runnable confirm = () -> applyItem(item, configuration, position);
                Runnable cancel = () -> restoreSelection();

                int pendingUploads = getPendingUploadCount();
                // Example: choosing wifi and mobile with 4 failed uploads shows a dialog whose
                // title carries 4. Continue applies the item and cancel puts the previous position
                // back.
                if (needsConfirmation(item, pendingUploads)) {
                    String title = strings.getIndexedMessage("bws_changed_with_uploading_items", pendingUploads);
                    String ok = strings.getMessage("dialog_continue");
                    String edit = strings.getMessage("dialog_cancel");
                    ServiceLocator.getDialogManager().createDialog(context, null, title, ok, confirm, edit, cancel);
                } else {
                    applySelection(item, configuration, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

            private void applyItem(BandwidthSaverItem item, Configuration configuration, int position) {
                applySelection(item, configuration, position);
            }

            private void restoreSelection() {
                // Restore previous selected spinner item
                spinner.setSelection(selectedPosition);
            }
        });
    }

    /**
     * Counts failed uploads. blockingFirst waits on the calling thread until the repository emits
     * its first value and then returns it.
     */
    private int getPendingUploadCount() {
        return PendingUploadRepository.getInstance(getContext())
                .observeFailedCount()
                .blockingFirst();
    }

    private boolean needsConfirmation(BandwidthSaverItem item, int pendingUploads) {
        // All three conditions must hold: more than zero failed uploads, a current position that
        // differs from initialPosition, and a move to item value 1.
        boolean changedFromInitial = selectedPosition != initialPosition;
        boolean movingToMobileData = item.value == 1;
        return pendingUploads > 0 && changedFromInitial && movingToMobileData;
    }

    private void applySelection(BandwidthSaverItem item, Configuration configuration, int position) {
        updateDescription(item);
        // A user change to mobile data always checks the large-item box, whatever status was
        // stored.
        updateLargeItemState(item, configuration, true);
        // Recorded last, so later callbacks and cancels compare against the new position.
        selectedPosition = position;
    }


    /**
    * Updates the description text to reflect the currently selected bandwidth saver option.
    */
    private void updateDescription(BandwidthSaverItem item) {
        // The passed item's description decides only visibility. The text shown is the description
        // of the item currently selected in the spinner.
        if (StringUtils.isNotBlank(item.description)) {
            descriptionText.setVisibility(VISIBLE);
            int selectedIndex = spinner.getSelectedItemPosition();
            BandwidthSaverItem selectedItem = (BandwidthSaverItem) adapter.getItem(selectedIndex);
            descriptionText.setText(selectedItem.description);
        } else {
            descriptionText.setVisibility(View.GONE);
        }
    }

    private void refreshLargeItem(BandwidthSaverItem item, Configuration configuration) {
        updateLargeItemState(item, configuration, false);
    }

    /**
     * For wifi only, the checkbox is hidden and its checked state is left alone.
     * getBandwidthSaverStatus ignores that state when the item value is 0.
     */
    private void updateLargeItemState(BandwidthSaverItem item, Configuration configuration, boolean userClick) {
        boolean mobileData = item.value == 1;
        largeItemCheckBox.setVisibility(mobileData ? VISIBLE : GONE);
        if (mobileData) {
            // Specify further preferences for media synchronization on mobile networks.
            int status;
            if (userClick) {
                // The status is restored by default to auto uploading of large items on
                // mobile network, so the large item check box is checked.
                status = 2;
            } else {
                // Example: a stored 2 checks the box, while a stored 0 or 1 leaves it unchecked.
                status = configuration.getBandwidthSaverStatus();
            }
            setBandwidthSaverLargeItem(status);
        }
    }

    private void setBandwidthSaverLargeItem(int status) {
        boolean autoUploadLargeItemsMobile = (status == 2);
        largeItemCheckBox.setChecked(autoUploadLargeItemsMobile);
    }

    private void setBandwidthSaverValue(int status) {
        // Status 1 selects the wifi-only item (value 0). Any other status, including 0 and 2,
        // selects the wifi and mobile item (value 1). If no item matches, the selection is not
        // changed.
        int value = 1;
        if (status == 1) {
            value = 0;
        }

        for (int i = 0; i < adapter.getCount(); ++i) {
            BandwidthSaverItem item = (BandwidthSaverItem) adapter.getItem(i);
            if (item.value == value) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * @return true if this screen configuration needs to be saved.
     */
    @Override
    public boolean hasChanged() {
        // Example: load read 1 (wifi only), then the user picks wifi and mobile and the box is
        // checked automatically. The status becomes 2, so this returns true.
        return savedStatus != getBandwidthSaverStatus();
    }

    /**
     * Saves the configuration to the given {@code configuration} object.
     */
    @Override
    public void applyConfiguration(Configuration configuration) {
        // Save preferences to configuration
        configuration.setBandwidthSaverStatus(getBandwidthSaverStatus());
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return largeItemCheckBox.isChecked();
    }

    public int getBandwidthSaverStatus() {
        // Value 0 gives 1. Value 1 gives 2 with the box checked and 0 without it. Any other value
        // would leave the status at 0.
        BandwidthSaverItem item = (BandwidthSaverItem) spinner.getSelectedItem();
        int value = item.value;
        boolean autoUploadLargeItemsMobile = largeItemCheckBox.isChecked();
        int status = 0;
        if (value == 0) {
            status = 1;
        } else if (value == 1) {
            if (autoUploadLargeItemsMobile) {
                status = 2;
            } else {
                status = 0;
            }
        }
        return status;
    }

    public void load(Configuration configuration, boolean autoSync) {
        // Restore saved preference
        savedStatus = configuration.getBandwidthSaverStatus();
        // The selection and the checkbox are set from the same code. refreshLargeItem then reads
        // the status from configuration again and shows or hides the checkbox for the selected
        // item.
        setBandwidthSaverValue(savedStatus);
        setBandwidthSaverLargeItem(savedStatus);
        int selectedIndex = spinner.getSelectedItemPosition();
        BandwidthSaverItem item = (BandwidthSaverItem) adapter.getItem(selectedIndex);
        updateDescription(item);
        refreshLargeItem(item, configuration);
    }

    /**
     * A plain ArrayAdapter over the two items, with no behavior of its own.
     */
    private class BandwidthSaverAdapter extends ArrayAdapter<BandwidthSaverItem> {

        public BandwidthSaverAdapter(Context context, int viewResId, List<BandwidthSaverItem> items) {
            super(context, viewResId, items);
        }
    }

    private class BandwidthSaverItem {

        public final String label;
        public final String description;
        public final int value;

        public BandwidthSaverItem(String label, String description, int value) {
            this.label = label;
            this.description = description;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
