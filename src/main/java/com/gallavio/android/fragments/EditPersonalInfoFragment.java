/*
 * Builds an editable list of personal profile fields and serves as the screen side of an
 * EditPersonalInfoController. The constructor creates a DefaultProfileController that receives
 * this fragment. The controller then reads field values through getPropertyValue, marks bad input
 * through setPropertyError, and asks for a full rebuild through reloadProperties. Views are built
 * in onViewCreated from property states that are cached after the first controller call. Only
 * editable properties are registered in propertyLayouts, so values and errors exist only for
 * those.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.activities.view.ProfilePropertyView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DefaultProfileController;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.zefiro.R;
import com.google.android.material.textfield.TextInputLayout;

import app.screen.ScreenView;
import ui.PropertyScreen;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class EditPersonalInfoFragment extends BaseFragment implements PropertyScreen {

    protected EditPersonalInfoController controller;

    /**
     * Holds editable properties only, filled during buildPropertyViews and emptied by
     * reloadProperties.
     */
    private Map<ProfileProperty.Property, TextInputLayout> propertyLayouts = new HashMap<>();
    /**
     * Loaded from the controller on first use and kept until reloadProperties resets it. Null means
     * not loaded yet.
     */
    private SortedMap<ProfileProperty.Property, ProfileProperty.State> cachedProperties = null;

    private ViewGroup propertyContainer;

    /**
     * Controller.getInstance() must already be initialised when the fragment is instantiated,
     * since the profile and helper are taken from it here.
     */
    public EditPersonalInfoFragment() {
        controller = new DefaultProfileController(this, new ProfileHelper(Controller.getInstance()), Controller.getInstance().getProfile());
    }

    @Override
    public String getPropertyValue(ProfileProperty.Property property) {
        TextInputLayout propertyLayout = getPropertyLayout(property);
        if (propertyLayout != null) {
            String value = propertyLayout.getEditText().getText().toString();
            return value;
        }
        return null;
    }

    private SortedMap<ProfileProperty.Property, ProfileProperty.State> getCachedProperties() {
        if (cachedProperties == null) {
            cachedProperties = controller.getPropertyStates();
        }
        return cachedProperties;
    }

    @Override
    public void setPropertyError(ProfileProperty.Property property, boolean valueCorrect, String errorDescription) {
        TextInputLayout propertyLayout = getPropertyLayout(property);
        if (propertyLayout != null) {
            propertyLayout.setErrorEnabled(!valueCorrect);
            if (!valueCorrect) {
                propertyLayout.setError(errorDescription);
            }
        }
    }

    @Override
    public void reloadProperties() {
        cachedProperties = null;
        propertyLayouts.clear();
        getActivity().runOnUiThread(this::refreshViews);
    }

    private void refreshViews() {
        // Without removing the old rows first, the rebuild would append a second copy of every
        // property.
        propertyContainer.removeAllViews();
        buildPropertyViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fraeditpersonalinfo, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Done here rather than in onCreateView because the container comes from the inflated
        // view.
        propertyContainer = view.findViewById(R.id.edit_personal_info_property_container);
        buildPropertyViews();
    }

    private void bindProperty(ProfilePropertyView propertyView, ProfileProperty property) {
        propertyView.setHint(property.getTitle());
        propertyView.setValue(property.getDescription());
        propertyView.setEditable(property.isEditable());
        
        propertyView.bindProperty(property);
        // The optional icon is set when present and the icon slot is hidden otherwise, so a reused
        // view never keeps a stale icon.
        property.getIconResId2().ifPresent(propertyView::setIconResource);
        if (!property.getIconResId2().isPresent()) {
            propertyView.hideIcon();
        }
    }

    /**
     * Asks the controller to build one ProfileProperty for each key in the state map; the states
     * themselves are not read.
     */
    private Map<ProfileProperty.Property, ProfileProperty> fetchProperties(SortedMap<ProfileProperty.Property, ProfileProperty.State> properties) {
        Map<ProfileProperty.Property, ProfileProperty> result = new HashMap<>();
        for (ProfileProperty.Property property : properties.keySet()) {
            ProfileProperty newProperty = controller.buildProperty(property);
            result.put(property, newProperty);
        }
        return result;
    }

    private TextInputLayout getPropertyLayout(ProfileProperty.Property property) {
        return propertyLayouts.get(property);
    }

    private void buildPropertyViews() {
        SortedMap<ProfileProperty.Property, ProfileProperty.State> properties = getCachedProperties();
        Map<ProfileProperty.Property, ProfileProperty> profileProperties = fetchProperties(properties);

        // Iterating the SortedMap keys puts rows in the map's sort order, while the HashMap is
        // only used for lookup.
        for (ProfileProperty.Property key : properties.keySet()) {
            ProfileProperty profileProperty = profileProperties.get(key);
            ProfilePropertyView propertyView = new ProfilePropertyView(profileProperty, propertyContainer);
            // only editable properties get an input layout that can show validation errors
            if (profileProperty.isEditable()) {
                propertyLayouts.put(key, propertyView.getInputLayout());
            }
            bindProperty(propertyView, profileProperty);
            propertyContainer.addView(propertyView.getView());
        }
    }

    public EditPersonalInfoController getEditPersonalInfoController() {
        return controller;
    }

    @Override
    public ScreenView getScreenView() {
        return (ScreenView)getActivity();
    }

    /**
     * Moves focus onto the activity's main layout so that the field being edited loses it; that id
     * must exist in the host activity's layout.
     */
    @Override
    public void clearFieldFocus() {
        View view = getActivity().findViewById(R.id.account_settings_main_layout);
        view.requestFocus();
    }
}
