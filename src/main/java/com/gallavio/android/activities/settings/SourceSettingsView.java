package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import app.screen.ScreenKey;
import app.sync.config.SyncRegistry;

import messages.MessageLookup;

/**
 * Basic layout for a source settings screen.
 */
public abstract class SourceSettingsView extends LinearLayout {


    protected AndroidCustomization services;
    protected MessageLookup strings2;

    protected CompoundButton toggle;
    protected TextView titleText;
    protected TextView descriptionText;
    protected ImageView iconView;

    /**
     * Defaults to false, so toggling saves nothing and calls no hook until setAutoSave(true).
     */
    protected boolean autoSave;
    protected String portalLink;

    /**
     * Creates a new view.
     */
    public SourceSettingsView(Context context) {
        super(context);
        AppInitializer initializer = AppInitializer.getInstanceCompat(context);
        strings2 = initializer.getLocalization();
        services = initializer.getCustomization();
        setOrientation(LinearLayout.VERTICAL);

        // Inflate the layout applying a different basic layout if needed by the
        // extending views.
        View content = inflate(getContext(), getLayoutResource(), null);
        titleText = (TextView) content.findViewById(
                R.id.sourcebasicsettings_lblSourceName);
        toggle = (CompoundButton) content.findViewById(
                R.id.sourcebasicsettings_btnOnOff);
        iconView = (ImageView) content.findViewById(
                R.id.sourcebasicsettings_imgSourceIcon);
        descriptionText = (TextView) content.findViewById(R.id.sourcebasicsettings_lblDesc);

        addView(content);

        // CompoundButton also fires this listener when setChecked changes the state in code, so
        // setButtonCheckedStatus reaches onToggled too.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onToggled(isChecked);
            }
        });

        String encodedName = StringUtils.encodeUrl(services.getPortalUrl());
        portalLink = StringUtils.buildPortalUrl(services.getPortalUrl(), encodedName);
    }


  protected int getLayoutResource() {
    return R.layout.vwsettingssource;
  }

    /**
     * To be implemented to really turn on the sync source.
     */
    protected abstract void onToggledOn();


    /**
     * To be overridden
     */
    protected void onToggledOff() {
    }

    /**
     * Performs any needed initializations needed when the screen
     * is first loaded.
     *
     * @param configuration The current configuration
     * @param fromScratch true if the settings defined in the configuration should
     * overwrite any cached setting
     */
    public void loadSettings(Configuration configuration, boolean fromScratch) {
        // The message is only built when level 3 is loggable.
        if (Log.isLoggable(3)) {
            String message = "loadSettings";
            if (fromScratch) {
                message += " from scratch";
            }
            Log.log("AndroidSourceSettingsView", message);
        }

        // When fromScratch is false, the toggle keeps whatever state it already shows.
        if (fromScratch) {
            boolean enabled = SyncRegistry.getInstance().getSyncSettings().isEnabled();
            setButtonCheckedStatus(enabled);
        }
    }


    /**
     * Performs any needed operations needed to set
     * an enabled sync source.
     *
     * @param configuration The current configuration
     */
    public void saveEnabledState(Configuration configuration) {
        SyncRegistry.getInstance().getSyncSettings().setEnabled(getEnabled());
    }

    public boolean getEnabled() {
        return toggle.isChecked();
    }

    public void setAutoSave(boolean enabled) {
        this.autoSave = enabled;
    }

  public void setButtonCheckedStatus(boolean enabled) {
      toggle.setChecked(enabled);
  }

  public void setIcon(ScreenKey icon) {
    // The key's value is unboxed as a drawable resource id. A non-Integer value throws
    // ClassCastException.
    int resource = (Integer) icon.getValue();
    iconView.setImageResource(resource);
  }

  /**
     * Hook for cleaning up the view; does nothing by default.
     */
    public void onDetach() {
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }


/**
     * Called when the toggle button changes state.
     *
     * @param isChecked whether the button has been checked or not.
     */
    protected void onToggled(boolean isChecked) {
        // Without autoSave, a toggle only changes the UI. The state is saved before the hooks run,
        // so onToggledOn and onToggledOff see the stored value.
        if (autoSave) {
            // Save the settings
            Configuration config = AppInitializer.getInstanceCompat(getContext()).getSettings();
            saveEnabledState(config);

            if (isChecked) {
                onToggledOn();
            } else {
                onToggledOff();
            }
        }
    }


}
