package ui;

import app.screen.ScreenView;

import com.gallavio.client.controller.ProfileProperty;

public interface PropertyScreen {
    ScreenView getScreenView();

    /**
     * Shows errorDescription as the property field's error when valueCorrect is false, and clears
     * the error when it is true.
     */
    void setPropertyError(ProfileProperty.Property property, boolean valueCorrect, String errorDescription);

    void reloadProperties();

    void clearFieldFocus();

    String getPropertyValue(ProfileProperty.Property property);
}
