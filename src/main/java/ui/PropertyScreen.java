package ui;

import app.screen.ScreenView;

import com.gallavio.client.controller.ProfileProperty;

public interface PropertyScreen {
    ScreenView getScreenView();

    /**
     * Each property update carries its enabled flag together with the value.
     */
    void setPropertyValue(ProfileProperty.Property property, boolean enabled, String value);

    void showProgress();

    void dismiss();

    String getPropertyValue(ProfileProperty.Property property);
}
