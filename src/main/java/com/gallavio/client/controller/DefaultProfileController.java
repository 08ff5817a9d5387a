/*
 * Limits the personal-info editor to first and last name, each in its default state, and keeps
 * everything else from EditPersonalInfoController.
 */
package com.gallavio.client.controller;

import com.gallavio.client.controller.ProfileProperty.Property;
import com.gallavio.client.controller.ProfileProperty.State;
import com.gallavio.dal.profile.ProfileFieldsSource;
import com.gallavio.domain.profile.ProfileHelper;

import java.util.SortedMap;
import java.util.TreeMap;

import ui.PropertyScreen;

public class DefaultProfileController extends EditPersonalInfoController {

    public DefaultProfileController(PropertyScreen propertyScreen, ProfileHelper profileHelper, ProfileFieldsSource source) {
        super(propertyScreen, profileHelper, source);
    }

    @Override
    public SortedMap<Property, State> getPropertyStates() {
        // A TreeMap, so properties come out in the key type's natural order rather than insertion
        // order.
        SortedMap<Property, State> propertyStates = new TreeMap<Property, State>();

        Property firstname = Property.FIRSTNAME;
        State firstnameState = firstname.getDefaultState();
        propertyStates.put(firstname, firstnameState);

        Property lastname = Property.LASTNAME;
        State lastnameState = lastname.getDefaultState();
        propertyStates.put(lastname, lastnameState);

        return propertyStates;
    }

}
