/*
 * Drives a profile editing screen: it decides which profile properties appear and how each is
 * shown, checks what the user typed, and sends the changes to the server. getPropertyStates
 * computes the property states once and caches them in propertyStates. An error reply with certain
 * codes clears that cache and reloads the view. validateAndSave checks the connection, then
 * validateInputs, then may ask for a password before saveAndRun calls updateProfile. updateProfile
 * runs the update on an IO thread and sends failures through handleUpdateError to showErrors.
 * Stored values come from the configuration through buildProperty, and edited values are read back
 * from the view.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.dal.profile.ProfileFieldsSource;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.platform.DialogManager;
import com.gallavio.systeminformation.model.LoginInfo;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.util.JsonUtil;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import messages.MessageLookup;
import app.platform.ServiceLocator;
import schedulers.MainThreadScheduler;
import app.screen.ScreenNavigator;
import ui.PropertyScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class EditPersonalInfoController {
    /**
     * Cached map from property to display state, sorted in enum order because TreeMap uses the
     * enum's natural ordering; null means the next getPropertyStates call rebuilds it.
     */
    SortedMap<ProfileProperty.Property, ProfileProperty.State> propertyStates;
    /**
     * Set through setEditing; when true, hasRequiredName checks the typed names even if the stored
     * profile has no name.
     */
    private boolean editing = false;

    private final PropertyScreen view;
    private final ProfileHelper profileHelper;
    private final ProfileFieldsSource profileStore;

    public EditPersonalInfoController(PropertyScreen view, ProfileHelper profileHelper, ProfileFieldsSource profileStore) {
        this.view = view;
        this.profileHelper = profileHelper;
        this.profileStore = profileStore;
    }

    /**
     * Builds a fresh map holding every Property constant with its default state; every hasChanges,
     * validateInputs and updateProfile pass then follows the enum declaration order.
     */
    private static SortedMap<ProfileProperty.Property, ProfileProperty.State> defaultPropertyStates() {
        SortedMap<ProfileProperty.Property, ProfileProperty.State> list = new TreeMap<>();

        for (ProfileProperty.Property property : EnumSet.allOf(ProfileProperty.Property.class)) {
            list.put(property, property.getDefaultState());
        }

        return list;
    }

    /** The stored value of a login field: email, phone number, or else the user name. */
    private static String getLoginFieldValue(ProfileProperty.Property property) {
        com.gallavio.client.configuration.Configuration configuration = Controller.getInstance().getConfiguration();
        switch (property) {
            case EMAIL:
                return configuration.getProfileEmail();
            case PHONENUMBER:
                return configuration.getProfilePhoneNumber();
            default:
                return configuration.getUsername();
        }
    }

    /**
     * Value shown for USERID: the stored value of the first entry of getEditableFields, or the
     * user name when that list is empty. That first entry may be the EMAIL appended there, so a
     * server with no login fields that does not allow editing shows the profile email.
     */
    private String getLoginIdentifier() {
        List<? extends ProfileProperty.Property> editableFields = getEditableFields();
        if (editableFields.isEmpty()) {
            return getLoginFieldValue(ProfileProperty.Property.USERID);
        }
        return getLoginFieldValue(editableFields.get(0));
    }

    /**
     * A name is required only while editing or when the stored profile already has a first or last
     * name; then at least one of the two view fields must be non-empty. Otherwise the check
     * passes, so a profile that never had a name can be saved without one.
     */
    private boolean hasRequiredName() {
        ProfileData profileData = profileHelper.getLocalProfile();

        String profileFirstName = profileData.getFirstName();
        String profileLastName = profileData.getLastName();

        if(editing || (!StringUtils.isEmpty(profileFirstName) || !StringUtils.isEmpty(profileLastName))) {
            String firstname = view.getPropertyValue(ProfileProperty.Property.FIRSTNAME);
            String lastname = view.getPropertyValue(ProfileProperty.Property.LASTNAME);

            return !StringUtils.isEmpty(firstname) || !StringUtils.isEmpty(lastname);
        }

        return true;
    }

    /**
     * afterSuccess runs as soon as updateProfile has started the asynchronous update, so it does
     * not wait for the server reply and still runs if the update later fails.
     */
    private void saveAndRun(String successMessage, Runnable afterSuccess, String password) {
        updateProfile(successMessage, password);
        if(afterSuccess != null) {
            afterSuccess.run();
        }
    }

    /**
     * Logs the failure and turns it into a list of error entries: the exception's own errors for a
     * profile update failure, or one PRO-1000 entry with its looked-up message for any other
     * throwable. The list is then passed to showErrors.
     */
    private void handleUpdateError(String successMessage, Throwable e) throws Exception {
        Log.errorWithCause("EditPersonalInfoController", EditPersonalInfoController::getUnexpectedErrorMessage, e);
        List<SapiUtil> sapiUtils = new ArrayList<>();
        if(e instanceof ProfileHelper.UpdateUserProfileException) {
            ProfileHelper.UpdateUserProfileException updateException = (ProfileHelper.UpdateUserProfileException) e;
            sapiUtils = updateException.errors;
        } else {
            sapiUtils.add(new SapiUtil("PRO-1000", Controller.getInstance().getSourceManager().getErrorMessage("PRO-1000", "updateprofile")));
        }
        showErrors(sapiUtils, successMessage);
    }

    /**
     * A password is asked for only when the server feature is enabled, the auth type is 0 and some
     * sensitive property differs from its stored value.
     */
    private boolean needsPasswordValidation() {
        if(!FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.PASSWORD_VALIDATION_IN_EDIT_PROFILE)) {
            return false;
        }
        return Controller.getInstance().getConfiguration().getAuthType() == 0 && hasSensitiveChange();
    }

    /**
     * Compares the view value with the stored text from buildProperty, treating a stored null as
     * empty. A null view value counts as unchanged. For example, stored null and typed "" is
     * unchanged, while typed "a" is changed.
     */
    private boolean isChanged(ProfileProperty.Property property) {
        String newValue = view.getPropertyValue(property);
        String originalValue = buildProperty(property).getDescription();
        if(newValue == null) {
            return false;
        }
        return !newValue.equals(originalValue == null ? "" : originalValue);
    }

    /**
     * Starts a server caps check on a newly built editor with both flags false; showErrors calls
     * this before it reloads the view.
     */
    private void discardChanges() {
        ServerCapsHandler profileEditor = createProfileEditor();
        profileEditor.startServerCapsCheck(false, false);
    }

    private boolean hasSensitiveChange() {
        for(ProfileProperty.Property property : getPropertyStates().keySet()) {
            if(property.isSensitive() && isChanged(property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes no message, so on failure showErrors falls back to the first error's message.
     */
    public void save(Runnable saveCallback) {
        validateAndSave(null, saveCallback);
    }

    public void validateAndSave(String successMessage, Runnable onSuccess) {
        ScreenNavigator uiNavigator = Controller.getInstance().getSyncManager();
        MessageLookup strings = Controller.getInstance().getSourceManager();
        // Stops here when isConnectedOrShowMessage returns false; it is given the no-connection message.
        if(!uiNavigator.isConnectedOrShowMessage(view.getScreenView(), strings.getString("no_connection_toast"))) {
            return;
        }
        // validateInputs marks each faulty field on the view itself, so a failed check only needs
        // to stop here.
        if(!validateInputs()) {
            return;
        }

        // The callback receives the text typed in the password dialog, or null when no dialog is
        // shown; either way it starts the save.
        DialogManager.InputCallback callback = text -> saveAndRun(successMessage, onSuccess, text);

        if(needsPasswordValidation()) {
            ServiceLocator.getDialogManager().showEditTextDialog(view.getScreenView(),
                    strings.getString("edit_profile_validate_password_title"),
                    null, true,
                    strings.getString("edit_profile_validate_password_button_ok"),
                    callback, null, null);
        } else {
            // Without password validation the save runs at once with a null password.
            callback.onTextEntered(null);
        }
    }

    /**
     * Builds one property's display model from the configuration: a localized title and the stored
     * text. Properties listed by getEditableFields get the UNEDITABLE state and the others their
     * default state. A property other than the five handled here yields null.
     */
    public ProfileProperty buildProperty(ProfileProperty.Property property) {
        String title;
        String text;
        switch(property) {
            case USERID:
                title = Controller.getInstance().getSourceManager().getString("account_lbl_username");
                text = getLoginIdentifier();
                break;
            case FIRSTNAME:
                title = Controller.getInstance().getSourceManager().getString("account_lbl_firstname");
                text = Controller.getInstance().getConfiguration().getProfileFirstName();
                break;
            case LASTNAME:
                title = Controller.getInstance().getSourceManager().getString("account_lbl_lastname");
                text = Controller.getInstance().getConfiguration().getProfileLastName();
                break;
            case EMAIL:
                title = Controller.getInstance().getSourceManager().getString("account_lbl_email");
                text = Controller.getInstance().getConfiguration().getProfileEmail();
                break;
            case PHONENUMBER:
                title = Controller.getInstance().getSourceManager().getString("account_lbl_phone");
                text = Controller.getInstance().getConfiguration().getProfilePhoneNumber();
                break;
            default:
                return null;
        }

        ProfileProperty.State state;
        if(getEditableFields().contains(property)) {
            state = ProfileProperty.State.UNEDITABLE;
        } else {
            state = property.getDefaultState();
        }

        return new ProfileProperty(property, title, text, state);
    }

    /**
     * Computes the states once and caches them. Starting from the defaults, the entries from
     * getEditableFields are marked UNEDITABLE. USERID is dropped when the auth type is 1, and
     * EMAIL is dropped when the server allows editing and the email validation feature is on.
     * Removed keys are never validated, compared or saved.
     */
    public SortedMap<ProfileProperty.Property, ProfileProperty.State> getPropertyStates() {
        if(propertyStates == null) {
            propertyStates = defaultPropertyStates();

            for(ProfileProperty.Property property : getEditableFields()) {
                if(defaultPropertyStates().containsKey(property)) {
                    propertyStates.put(property, ProfileProperty.State.UNEDITABLE);
                }
            }

            if(Controller.getInstance().getConfiguration().getAuthType() == 1) {
                propertyStates.remove(ProfileProperty.Property.USERID);
            }

            if(isServerEditable()) {
                FeatureEnabledChecker checker = new FeatureEnabledChecker(ServerCaps.fromController(Controller.getInstance()));
                if (checker.checkFeature(ServerCaps.Feature.EMAIL_VALIDATION)) {
                    propertyStates.remove(ProfileProperty.Property.EMAIL);
                }
            }
        }

        return propertyStates;
    }

    /**
     * Protected, so a subclass can override it; each call builds a new handler around the current
     * configuration.
     */
    protected ServerCapsHandler createProfileEditor() {
        SubscriptionHandler subscriptionHandler = new SubscriptionHandler(Controller.getInstance().getConfiguration());
        return new ServerCapsHandler(Controller.getInstance(), subscriptionHandler);
    }

    /**
     * Collects the properties that match the server's login fields and skips names that JsonUtil
     * maps to null. An exception while reading the login info is swallowed and leaves whatever was
     * collected so far. EMAIL is appended when it is missing and the server does not allow
     * editing. A null system information returns an empty list before that EMAIL step.
     */
    protected List<? extends ProfileProperty.Property> getEditableFields() {
        List<ProfileProperty.Property> editable = new ArrayList<>();

        SystemInformation systemInformation = Controller.getInstance().getSystemInformation();
        if(systemInformation == null) {
            return editable;
        }
        try {
            LoginInfo loginInfo = systemInformation.getLoginInfo();
            if(loginInfo != null) {
                for(String loginField : loginInfo.getLoginFields()) {
                    ProfileProperty.Property property = JsonUtil.getProfileProperty(loginField);
                    if (property != null) {
                        editable.add(property);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        ProfileProperty.Property emailProperty = ProfileProperty.Property.EMAIL;
        if(!editable.contains(emailProperty) && !isServerEditable()) {
            editable.add(emailProperty);
        }

        return editable;
    }

    /**
     * True when any property kept in the state map differs from its stored value, by the same
     * rules as isChanged.
     */
    public boolean hasChanges() {
        for(ProfileProperty.Property key : getPropertyStates().keySet()) {
            if(isChanged(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * EDITABLE and NOT_SUPPORTED both count as editable; any other state does not.
     */
    public boolean isServerEditable() {
        switch(profileStore.getEditableState()) {
            case EDITABLE:
            case NOT_SUPPORTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows one toast: the given success message, or the first error's message when that is empty.
     * Codes PRO-1142 or PRO-1134 also trigger discardChanges, clear the cached states and reload
     * the view, so the properties are rebuilt. An empty list shows nothing.
     */
    public void showErrors(List<SapiUtil> sapiUtils, String successMessage) {
        if(sapiUtils.isEmpty()) {
            return;
        }
        String title = sapiUtils.get(0).getMessage();
        if(StringUtils.isEmpty(successMessage)) {
            successMessage = title;
        }

        Controller.getInstance().getSyncManager().showToast(view.getScreenView(), successMessage);

        Collection<String> errorCodes = new Vector<>();
        for(SapiUtil util : sapiUtils) {
            errorCodes.add(util.getCode());
        }

        if(errorCodes.contains("PRO-1142") || errorCodes.contains("PRO-1134")) {
            discardChanges();

            // With the cache cleared, the next getPropertyStates call recomputes every state from
            // scratch.
            propertyStates = null;
            view.reloadProperties();
        }
    }

    /**
     * Takes two getLocalProfile results, one passed as the old profile and one that receives every
     * non-null view value for a key in the state map.
     */
    protected void updateProfile(String successMessage, String password) {
        ProfileHelper profileHelper = this.profileHelper;
        ProfileData profileData = profileHelper.getLocalProfile();
        ProfileData newProfileData = profileHelper.getLocalProfile();

        for (ProfileProperty.Property key : getPropertyStates().keySet()) {
            String value = view.getPropertyValue(key);
            if (value != null) {
                newProfileData.setProperty(key, value);
            }
        }

        // The update runs on the IO scheduler and is observed on the main thread. Success does
        // nothing further, and errors go to handleUpdateError with the same message.
        profileHelper.updateProfileAsync(profileData, newProfileData, password)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(RxUtils.EMPTY_ACTION, e -> handleUpdateError(successMessage, e));

        // Focus leaves the fields right after the update is started, not when it finishes. Errors arrive later
        // through handleUpdateError.
        view.clearFieldFocus();
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * Returns a localized error message, or null when the value passes. An email must be non-empty
     * and well formed. A phone number may be empty but otherwise must be valid. Other properties
     * always pass.
     */
    protected String validateField(ProfileProperty.Property property, String value) {
        switch(property) {
            case EMAIL:
                if(StringUtils.isEmpty(value)) {
                    return Controller.getInstance().getSourceManager().getString("common_empty_email_address");
                } else {
                    if (!StringUtils.isValidEmail(value)) {
                        return Controller.getInstance().getSourceManager().getString("common_invalid_email_address");
                    }
                }
                break;
            case PHONENUMBER:
                if(!StringUtils.isEmpty(value)) {
                    if(!StringUtils.isValidPhoneNumber(value)) {
                        return Controller.getInstance().getSourceManager().getString("common_invalid_phone_number");
                    }
                }
                break;
        }
        return null;
    }

    /**
     * Checks each property whose state is not UNEDITABLE and sets or clears its error on the view,
     * so all errors show at once instead of stopping at the first. Then it applies the name rule,
     * which flags LASTNAME with the message and FIRSTNAME with a blank one so both fields are
     * marked.
     */
    protected boolean validateInputs() {
        boolean hasErrors = false;

        for(ProfileProperty.Property property : getPropertyStates().keySet()) {
            if(getPropertyStates().get(property).equals(ProfileProperty.State.UNEDITABLE)) {
                continue;
            }

            String value = view.getPropertyValue(property);
            String validationErrorMessage = validateField(property, value);
            if(StringUtils.isNotEmpty(validationErrorMessage)) {
                hasErrors = true;
                view.setPropertyError(property, false, validationErrorMessage);
            } else {
                view.setPropertyError(property, true, null);
            }
        }

        boolean hasRequiredName = hasRequiredName();
        if(!hasRequiredName){
            view.setPropertyError(ProfileProperty.Property.LASTNAME, false,
                    Controller.getInstance().getSourceManager().getString("first_last_name_error_message"));
            view.setPropertyError(ProfileProperty.Property.FIRSTNAME, false, " ");
        }

        return !hasErrors && hasRequiredName;
    }

    private static String getUnexpectedErrorMessage() {
        return "unexpected exception updating user profile";
    }
}
