/*
 * Loads, stores and updates a user's profile through a remote service and the local Configuration.
 * fetchProfile pulls a profile through the repository while connected and saves it to
 * configuration as JSON; otherwise it falls back to the local model. updateProfileAsync runs
 * applyProfileUpdate, which calls collectProfileUpdateErrors. That method sends the generic fields
 * and then registers, updates or deletes the phone device when the phone array changed. Only if no
 * errors come back does it save locally and post a ProfileUpdatedMessage. Each remote call nests
 * its payload under data.user and goes through a new SapiHandler from createSapiHandler. JSON and
 * IO failures are mapped to SapiException subclasses.
 */
package com.gallavio.domain.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import app.platform.FeatureFlags;
import app.platform.PlatformEnvironmentProvider;
import app.platform.ServiceLocator;

import app.profile.ProfileConverter;
import app.profile.ProfilePhone;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.dal.profile.EditableState;
import com.gallavio.dal.profile.ProfileFieldsSource;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.profile.model.UserProfile;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import messages.MessageLookup;

import profile.repository.ProfileRepository;

import common.Optional;

import io.reactivex.schedulers.Schedulers;

import eventbus.EventBus;

public class ProfileHelper {

    private static final String TAG_LOG = "ProfileHelper";

    private final MessageLookup errorResolver;

    private final Controller controller;

    private final Configuration configuration;

    private final FeatureEnabledChecker serverCapabilities;

    /**
     * Checked by updateGenericProfile to decide whether the email may be sent in a generic update.
     */
    private final ProfileFieldsSource emailEditableState;

    /**
     * isConnected() decides whether loadUserProfile reaches the repository at all.
     */
    private FeatureFlags featureGate;

    /**
     * Source of the remote profile read by loadUserProfile.
     */
    private final ProfileRepository profileRepository;

    @Deprecated
    public ProfileHelper() {
        this(Controller.getInstance());
    }

    @Deprecated
    public ProfileHelper(Controller controller) {
        // Fills the full constructor from the controller and ServiceLocator. By argument position,
        // the source manager becomes the error resolver, the legacy store becomes the profile
        // repository and the controller's profile becomes the email editable-state source.
        this(controller, controller.getConfiguration(), controller.getSourceManager(), ServiceLocator.getFeatureFlags(),
                ServiceLocator.getLegacyStore(), new FeatureEnabledChecker(ServerCaps.fromController(controller)),
                controller.getProfile());
    }

    public ProfileHelper(Controller controller, Configuration configuration, MessageLookup errorResolver, FeatureFlags featureGate,
                         ProfileRepository profileRepository, FeatureEnabledChecker serverCapabilities,
                         ProfileFieldsSource emailEditableState) {
        this.controller = controller;
        this.configuration = configuration;
        this.errorResolver = errorResolver;
        this.featureGate = featureGate;
        this.profileRepository = profileRepository;
        this.serverCapabilities = serverCapabilities;
        this.emailEditableState = emailEditableState;
    }

    /**
     * Returns empty without any repository call when not connected. Otherwise it blocks the
     * calling thread until the repository answers. A null result gives empty, and a non-null one
     * is converted to ProfileData.
     */
    private Optional<ProfileData> loadUserProfile() throws IOException, JSONException {
        if (!featureGate.isConnected()) {
            return Optional.empty();
        }

        UserProfile data = profileRepository.getUserProfile().blockingGet();
        if (data == null) {
            return Optional.empty();
        }

        return Optional.of(ProfileConverter.toDomainProfile(data));
    }

    /**
     * Produces {"data":{"token":deviceToken}}, the body sent by saveDeviceToken.
     */
    private JSONObject buildTokenJson(String deviceToken) throws JSONException {
        JSONObject jsonRegister = new JSONObject();
        JSONObject jsonRegisterData = new JSONObject();
        jsonRegisterData.put("token", deviceToken);
        jsonRegister.put("data", jsonRegisterData);
        return jsonRegister;
    }

    /**
     * Return the description of the current device.
     *
     * @param configuration {@link Configuration}
     * @return the description of the current device that is the configuration name,
     * or the userName if name is missing.
     */
    public static String getDeviceDescription(Configuration configuration) {
        // Joins first and last name with one space and trims, so missing parts leave no stray
        // spaces. For example, first "Ann" with no last name gives "Ann " and then "Ann". When
        // both are missing, " " trims to "", and the username is returned instead.
        String displayName = "";
        String name = configuration.getProfileFirstName();
        displayName += name != null ? name : "";

        name = configuration.getProfileLastName();
        displayName += " " + (name != null ? name : "");

        displayName = displayName.trim();

        if (displayName.isEmpty()) {
            displayName = configuration.getUsername();
        }

        return displayName;
    }

    /**
     * Resets the media browser.
     */
    private void resetProfile() {
        // Wipes stored user data through the deleter from ServiceLocator; resetIfAccountChanged
        // calls this when the account creation date differs.
        ServiceLocator.createUserDataDeleter(controller).resetUserData();
    }

    /**
     * Carries every error returned by the server during a profile update, so callers can show them
     * all; applyProfileUpdate throws it.
     */
    public static class UpdateUserProfileException extends Exception {
        public final List<SapiUtil> errors;

        public UpdateUserProfileException(List<SapiUtil> errors) {
            super();
            this.errors = errors;
        }
    }

    private static String unsupportedActivateMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String ioErrorActivateMessage() {
        return "ioexception updating profile";
    }

    private static String manufacturerErrorMessage() {
        return "Error getting manufactor id";
    }

    /**
     * Order matters here: the server is updated first, and the profile is saved locally only when
     * no errors came back. The event is posted after saving, so listeners see the new stored
     * profile. A SapiException from the remote calls propagates and skips both the save and the
     * event.
     */
    private void applyProfileUpdate(ProfileData oldData, ProfileData newData, String password) throws Exception {
        final List<SapiUtil> errors = collectProfileUpdateErrors(oldData, newData, password);
        if (errors != null && !errors.isEmpty()) {
            throw new UpdateUserProfileException(errors);
        }
        saveProfile(newData);
        EventBus.getDefault().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
    }

    private static String unsupportedFetchMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String deletingDeviceMessage(String deviceId) {
        return "deleting deviceId: " + deviceId;
    }

    private static String retrievingProfileErrorMessage(Exception e) {
        return "Error while retrieving profile model: " + e.getMessage();
    }

    private static String unsupportedTokenMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String ioErrorSendTokenMessage() {
        return "ioexception sending token to server";
    }

    /**
     * Reads the picture from the singleton controller's configuration, not from this instance's
     * field, because the method is static. It needs more than one byte of data. The decoded bitmap
     * is cropped to a centred square of its shorter side, so 400x300 becomes 300x300. The Maybe
     * succeeds with the drawable, or completes empty when there is no picture or decoding fails.
     */
    private static void decodeProfileThumbnail(MaybeEmitter<Drawable> emitter) throws Exception {
        Configuration configuration = Controller.getInstance().getConfiguration();
        Bitmap bm;
        BitmapDrawable ret = null;
        if ((configuration.getUserPicture() != null) && (configuration.getUserPicture().length > 1)) {
            bm = BitmapFactory.decodeByteArray(configuration.getUserPicture(), 0, configuration.getUserPicture().length);
            if (bm != null) {
                int size = Math.min(bm.getWidth(), bm.getHeight());
                bm = ThumbnailUtils.extractThumbnail(bm, size, size);
                ret = new BitmapDrawable(bm);
            }
        }

        if (ret != null) {
            emitter.onSuccess(ret);
        } else {
            emitter.onComplete();
        }
    }

    private static String settingProfileErrorMessage(Exception e) {
        return "Error while setting profile model: " + e.getMessage();
    }

    private static String deviceNumberMessage(String deviceId, String number) {
        return "deviceId: " + deviceId + " number: " + number;
    }

    private static String unsupportedEmailMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String unsupportedGenericMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String ioErrorUpdateMessage() {
        return "ioexception updating profile";
    }

    /**
     * Returns null without sending anything when deviceId is empty. Otherwise it posts a
     * profile/device update for that device id. It returns the parsed server error, or null on
     * success or when the response is null. JSON failures become Unknown and IO failures become
     * NoConnection.
     */
    private SapiUtil registerPhoneNumber(String deviceId, String number, String password) throws SapiException {
        SapiUtil phoneError = null;

        try {
            if (StringUtils.isEmpty(deviceId))
                return null;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phonenumber", number);
            if (password != null) {
                jsonObject.put("password", password);
            }

            JSONObject jsonPhone = new JSONObject();
            jsonPhone.put("phone", jsonObject);

            JSONObject jsonUser = new JSONObject();
            jsonUser.put("user", jsonPhone);

            // jsonObject is already nested inside jsonPhone, but org.json stores the reference, so
            // this late field still appears in the payload.
            jsonObject.put("modelid", 3482);

            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("data", jsonUser);

            Log.debug(TAG_LOG, () -> deviceNumberMessage(deviceId, number));
            Vector<String> commandWebPageParameters = new Vector<String>();
            commandWebPageParameters.addElement("deviceid=" + deviceId);

            SapiHandler sapiHandler = createSapiHandler();

            JSONObject jsonAck = sapiHandler.sendRequest("profile/device", "update",
                    commandWebPageParameters, null, jsonPayload, "POST");

            // A null response is treated as success.
            if (jsonAck != null && jsonAck.has("error")) {
                phoneError = parseUpdateError(jsonAck);
            }
        } catch (JSONException je) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            throw new SapiException.NoConnection();
        }
        return phoneError;
    }

    /**
     * Resets only when both creation dates are known and differ: "a" against "b" resets, while a
     * null date on either side does nothing. oldData is dereferenced, so it must not be null.
     */
    private void resetIfAccountChanged(ProfileData oldData, ProfileData newData) {
        if (oldData.getCreationDate() != null && newData.getCreationDate() != null) {
            if (!oldData.getCreationDate().equals(newData.getCreationDate())) {
                resetProfile();
            }
        }
    }

    /**
     * Keeps only the error code. parseUpdateError also resolves a display message. Callers check
     * for "error" first, because a missing key throws JSONException.
     */
    private SapiUtil parseSapiError(JSONObject jsonObject) throws JSONException {
        SapiUtil sapiError = null;
        if (jsonObject.has("error")) {
            String code = jsonObject.getJSONObject("error").getString("code");
            sapiError = new SapiUtil(code);
        } else {
            throw new JSONException("object does not contains erro");
        }
        return sapiError;
    }

    /**
     * Parses the profile JSON stored in configuration. Any exception during parsing, such as a
     * malformed stored string, is logged and yields null, so callers must handle null.
     */
    public ProfileData getStoredProfile() {
        final String jsonProfile = configuration.getProfileJson();
        try {
            return ProfileData.fromJson(new JSONObject(jsonProfile));
        } catch (Exception e) {
            Log.warn(TAG_LOG, () -> retrievingProfileErrorMessage(e));
            return null;
        }
    }

    public Maybe<Drawable> getProfileThumbnail() {
        // Maybe.create defers decoding until subscription, and subscribeOn moves the bitmap work
        // onto the io scheduler.
        return Maybe.create(ProfileHelper::decodeProfileThumbnail).subscribeOn(Schedulers.io());
    }

    /**
     * Pairs the error code with a message looked up under the "updateprofile" context. It throws
     * JSONException when the response has no error.
     */
    SapiUtil parseUpdateError(JSONObject jsonAck) throws JSONException {
        SapiUtil updateError = null;
        if (jsonAck.has("error")) {
            String code = jsonAck.getJSONObject("error").getString("code");
            updateError = new SapiUtil(code, errorResolver.getErrorMessage(code, "updateprofile"));
        } else {
            throw new JSONException("object does not contains erro");
        }
        return updateError;
    }

    /**
     * A remote profile is saved and returned; when there is none, the local configuration model is
     * returned. The orElse argument is evaluated in every case, so getLocalProfile is always
     * called. NotSupportedCallException becomes CallNotSupported, JSONException becomes Unknown
     * and IOException becomes NoConnection.
     */
    public ProfileData fetchProfile() throws SapiException {
        try {
            final Optional<ProfileData> userProfile = loadUserProfile();

            // Saving happens before return, so resetIfAccountChanged compares the fetched profile
            // with the previously stored model.
            userProfile.ifPresent(this::saveProfile);

            return userProfile.orElse(getLocalProfile());

        } catch (NotSupportedCallException nsce) {
            Log.error(TAG_LOG, ProfileHelper::unsupportedFetchMessage, nsce);
            throw new SapiException.CallNotSupported();
        } catch (JSONException je) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            throw new SapiException.NoConnection();
        }
    }

    public void saveProfile(ProfileData newData) {
        // The account-change check runs before the new JSON is written, so the comparison uses the
        // current stored model.
        resetIfAccountChanged(configuration.getProfileModel(), newData);
        try {
            String profileJson = ProfileData.toJson(newData).toString();
            configuration.setProfileJson(profileJson);
            // The email-pending flag is touched only while a credential check is pending, and it
            // becomes true exactly when the new email is empty. Any failure is logged at debug and
            // swallowed, which also skips notifyConfigurationChanged.
            if (configuration.isCredCheckPending()) {
                boolean emailMissing = StringUtils.isEmpty(newData.getEmail());
                configuration.setEmailRequestPending(emailMissing);
            }
            configuration.notifyConfigurationChanged();
        } catch (Exception e) {
            Log.debug(TAG_LOG, () -> ProfileHelper.settingProfileErrorMessage(e));
        }
    }

    /**
     * True only when both names are empty. The stored profile is parsed afresh for each name.
     */
    public boolean isNameMissing() {
        return StringUtils.isEmpty(getStoredProfile().getFirstName())
                && StringUtils.isEmpty(getStoredProfile().getLastName());
    }

    /**
     * The device id comes from the singleton controller's configuration, through ensureDeviceId.
     * An error response is handed to SapiSyncClient.checkResponse to turn it into an exception.
     * NotAuthorizedCallException is rethrown unchanged so callers can tell it apart; other IO
     * failures are logged and become NoConnection.
     */
    public void saveDeviceToken(String deviceToken) throws SapiException, NotAuthorizedCallException {
        try {
            JSONObject jsonRegister = buildTokenJson(deviceToken);
            Vector<String> commandWebPageParameters = new Vector<String>();
            commandWebPageParameters.add("deviceid="
                    + Controller.getInstance().getConfiguration().ensureDeviceId());

            SapiHandler sapiHandler = createSapiHandler();

            JSONObject serviceResponse = sapiHandler.sendRequest("profile/device/token",
                    "save", commandWebPageParameters, null, jsonRegister, "POST");

            if (serviceResponse.has("error")) {
                SapiSyncClient.checkResponse(serviceResponse, null, true);
            }
        } catch (NotSupportedCallException nsce) {
            Log.error(TAG_LOG, ProfileHelper::unsupportedTokenMessage, nsce);
            throw new SapiException.CallNotSupported();
        } catch (JSONException je) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            if (ioe instanceof NotAuthorizedCallException) {
                throw (NotAuthorizedCallException) ioe;
            }
            Log.error(TAG_LOG, ProfileHelper::ioErrorSendTokenMessage, ioe);
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Sends only useremail to profile/generic. Unlike updateGenericProfile, a server error is
     * thrown as a SapiException carrying the code, not returned.
     */
    public void updateUserEmail(String email) throws SapiException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("useremail", email);

            JSONObject jsonGeneric = new JSONObject();
            jsonGeneric.put("generic", jsonObject);

            JSONObject jsonUser = new JSONObject();
            jsonUser.put("user", jsonGeneric);

            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("data", jsonUser);

            JSONObject jsonAck = null;
            SapiHandler sapiHandler = createSapiHandler();
            jsonAck = sapiHandler.sendRequest("profile/generic", "update", null, null, jsonPayload, "POST");
            if (jsonAck != null && jsonAck.has("error")) {
                String code = jsonAck.getJSONObject("error").getString("code");
                throw new SapiException(code, "Error in profile update");
            }
        } catch (NotSupportedCallException nsce) {
            Log.error(TAG_LOG, ProfileHelper::unsupportedEmailMessage, nsce);
            throw new SapiException.CallNotSupported();
        } catch (JSONException je) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Works on the active phone, which leaves newData holding only that phone. Without a device
     * id, a device is registered first; on success the id is stored and the profile saved right
     * away. A non-empty number is then registered on the device. An empty number with a known
     * device id deletes the device instead. Errors from either call are returned in the list
     * rather than thrown.
     */
    public List<SapiUtil> checkPhoneNumber(ProfileData newData, String password) throws SapiException {
        List<SapiUtil> errorList = new Vector<SapiUtil>();
        ProfilePhone phone = newData.getActivePhone();

        String deviceId = phone.getDeviceId();
        if (StringUtils.isEmpty(deviceId)) { // The device is not yet registered
            // If registration fails, this returns null. When a phone number was given, the update
            // then fails instead of continuing with an empty device id.
            deviceId = registerDevice(PlatformEnvironmentProvider.getManufacturer(), phone.getPhoneNumber(), password);
            if (deviceId != null) {
                phone.setDeviceId(deviceId);
                saveProfile(newData);
            } else if (!StringUtils.isEmpty(phone.getPhoneNumber())) {
                throw new SapiException.Unknown();
            }
        }

        if (!StringUtils.isEmpty(phone.getPhoneNumber())) {
            SapiUtil phoneError = registerPhoneNumber(phone.getDeviceId(), phone.getPhoneNumber(), password);
            if (phoneError != null)
                errorList.add(phoneError);
        } else {
            if (StringUtils.isNotEmpty(phone.getDeviceId()) && StringUtils.isEmpty(phone.getPhoneNumber())) {
                // In this case the device must be deleted
                SapiUtil deviceError = deleteDevice(phone.getDeviceId());
                if (deviceError != null) {
                    errorList.add(deviceError);
                }
            }
        }
        return errorList;
    }

    /**
     * Null arguments are left out of the payload, and the password is sent as oldpassword. The
     * email is included only when the server lacks EMAIL_VALIDATION and the email field is
     * EDITABLE. Returns the parsed server error, or null on success.
     */
    public SapiUtil updateGenericProfile(String firstName, String lastName, String email, String password) throws SapiException {
        try {
            JSONObject jsonObject = new JSONObject();
            if (firstName != null) {
                jsonObject.put("firstname", firstName);
            }
            if (lastName != null) {
                jsonObject.put("lastname", lastName);
            }
            if (email != null) {
                if (!serverCapabilities.checkFeature(ServerCaps.Feature.EMAIL_VALIDATION)
                        && emailEditableState.getEditableState() == EditableState.EDITABLE) {
                    jsonObject.put("useremail", email);
                }
            }
            if (password != null) {
                jsonObject.put("oldpassword", password);
            }
            JSONObject jsonGeneric = new JSONObject();
            jsonGeneric.put("generic", jsonObject);

            JSONObject jsonUser = new JSONObject();
            jsonUser.put("user", jsonGeneric);

            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("data", jsonUser);

            SapiHandler sapiHandler = createSapiHandler();

            JSONObject jsonAck = sapiHandler.sendRequest("profile/generic",
                    "update", null, null, jsonPayload, "POST");

            if (jsonAck != null && jsonAck.has("error")) {
                return parseUpdateError(jsonAck);
            }
        } catch (NotSupportedCallException nsce) {
            Log.error(TAG_LOG, ProfileHelper::unsupportedGenericMessage, nsce);
            throw new SapiException.CallNotSupported();
        } catch (JSONException je) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, ProfileHelper::ioErrorUpdateMessage, ioe);
            throw new SapiException.NoConnection();
        }
        return null;
    }

    /**
     * The generic update always runs, and its error does not stop the phone step; only a thrown
     * SapiException aborts. Phone calls happen only when the arrays differ.
     */
    public List<SapiUtil> collectProfileUpdateErrors(ProfileData oldData, ProfileData newData, String password) throws SapiException {
        List<SapiUtil> errorList = new Vector<SapiUtil>();

        SapiUtil genericError = updateGenericProfile(newData.getFirstName(), newData.getLastName(),
                newData.getEmail(), password);
        if (genericError != null){
            errorList.add(genericError);
        }

        final ProfilePhone[] oldPhones = oldData.getPhones();
        final ProfilePhone[] newPhones = newData.getPhones();

        // deepEquals treats two null arrays as equal, but a null array and an empty one as
        // different. Elements are compared with ProfilePhone.equals.
        if (!Arrays.deepEquals(oldPhones, newPhones)) {
            errorList.addAll(checkPhoneNumber(newData, password));
        }
        return errorList;
    }

    public Completable updateProfileAsync(ProfileData oldData, ProfileData newData, String password) {
        // Nothing runs until subscription. No scheduler is set, so the network calls run on the
        // subscribing thread, and any exception is delivered through onError.
        return Completable.fromAction(() -> applyProfileUpdate(oldData, newData, password));
    }

    /**
     * Posts username and activation code to profile/activate. A server error is returned as a
     * code-only SapiUtil, and null means success.
     */
    public SapiUtil activateAccount(String username, String activationCode) throws SapiException {
        try {
            JSONObject jsonActivation = new JSONObject();
            jsonActivation.put("username", username);
            jsonActivation.put("activationcode", activationCode);

            JSONObject jsonUser = new JSONObject();
            jsonUser.put("user", jsonActivation);

            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("data", jsonUser);

            JSONObject jsonAck = null;
            SapiHandler sapiHandler = createSapiHandler();
            jsonAck = sapiHandler.sendRequest("profile",
                    "activate", null, null, jsonPayload, "POST");

            if (jsonAck != null && jsonAck.has("error")) {
                return parseSapiError(jsonAck);
            }
        } catch (NotSupportedCallException nsce) {
            Log.error(TAG_LOG, ProfileHelper::unsupportedActivateMessage, nsce);
            throw new SapiException.CallNotSupported();
        } catch (JSONException je) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, ProfileHelper::ioErrorActivateMessage, ioe);
            throw new SapiException.NoConnection();
        }
        return null;
    }

    /**
     * Returns null when os or number is null, when there is no stored user id, or when the request
     * fails; JSON and IO failures are printed, not thrown. The country must be two letters,
     * otherwise "US" is sent, so an empty locale country gives "US". On success the id is read
     * from data.user.phone.deviceid.
     */
    String registerDevice(String os, String number, String password) {
        String deviceId = null;
        if (os != null && number != null && configuration.getProfileModel().getUserId() != null) {
            final String countryCode = Locale.getDefault().getCountry();

            String carrierId = getCarrierId(countryCode);

            String manufactorId = lookupManufacturerId(os);
            String modelId = null;
            if (manufactorId != null)
                modelId = getModelId(manufactorId);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phonenumber", number);
                if (password != null) {
                    jsonObject.put("password", password);
                }
                // modelId is null only when lookupManufacturerId found no match and no android
                // entry, and the same fixed string is then sent.
                jsonObject.put("modelid", modelId == null ? "3482" : modelId);
                jsonObject.put("carrierid", carrierId == null ? "10019" : carrierId);
                jsonObject.put("countrya2", countryCode.length() == 2 ? countryCode : "US");

                JSONObject jsonPhone = new JSONObject();
                jsonPhone.put("phone", jsonObject);

                JSONObject jsonUser = new JSONObject();
                jsonUser.put("user", jsonPhone);

                JSONObject jsonPayload = new JSONObject();
                jsonPayload.put("data", jsonUser);

                Vector<String> commandWebPageParameters = new Vector<String>();
                commandWebPageParameters.add("userid="
                        + configuration.getProfileModel().getUserId());
                SapiHandler sapiHandler = createSapiHandler();
                JSONObject responseData = sapiHandler.sendRequest("profile/device",
                                "add",
                                commandWebPageParameters,
                                null,
                                jsonPayload,
                                "POST");
                // A null response leaves deviceId null, so registration counts as failed.
                if (responseData != null) {
                    JSONObject data;
                    data = responseData.getJSONObject("data");
                    JSONObject user = data.getJSONObject("user");
                    JSONObject phone = user.getJSONObject("phone");
                    deviceId = String.valueOf(phone.getString("deviceid"));
                }
            } catch (JSONException je) {
                je.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return deviceId;
    }

    protected SapiHandler createSapiHandler() {
        // Builds a new handler, with new credentials from configuration, for every request.
        // Because it is protected, subclasses can substitute their own.
        return new SapiHandler(this.configuration, this.configuration.createCredentialsHandler());
    }

    /**
     * An empty or null id throws Unknown after the log line. That throw is not a JSON or IO
     * exception, so it leaves the method unchanged. A server error is returned parsed, and null
     * means the delete succeeded.
     */
    SapiUtil deleteDevice(String deviceId) throws SapiException {
        try {

            Log.debug(TAG_LOG, () -> ProfileHelper.deletingDeviceMessage(deviceId));

            if (deviceId == null || deviceId.isEmpty()) {
                throw new SapiException.Unknown();
            }

            Vector<String> commandWebPageParameters = new Vector<String>();
            commandWebPageParameters.addElement("deviceid=" + deviceId);

            SapiHandler sapiHandler = createSapiHandler();

            JSONObject jsonAck = sapiHandler.sendRequest("profile/device", "delete", commandWebPageParameters, null, null, "POST");

            if (jsonAck != null && jsonAck.has("error")) {
                return parseUpdateError(jsonAck);
            }
        } catch (JSONException je) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
        return null;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Fetches the manufacturer list and returns the id of the first entry whose name matches,
     * ignoring case. Without a match, it falls back to the last entry named "android". For
     * example, with [android:1, acme:2], "ACME" gives "2" and "other" gives "1". Failures are
     * logged, and the fallback still uses entries read before the failure.
     */
    String lookupManufacturerId(String manufactor) {
        String deviceId = null;
        String altDeviceId = null;
        if (manufactor == null)
            return null;
        JSONArray manufactorsArray;
        try {
            JSONObject responseData;
            SapiHandler sapiHandler = createSapiHandler();

            responseData = sapiHandler.sendRequest("system/manufacturer", "get", null, null, null, "GET");
            if (responseData != null) {
                JSONObject data = responseData.getJSONObject("data");
                manufactorsArray = data.getJSONArray("manufacturers");
                for (int i = 0; i < manufactorsArray.length(); i++) {
                    JSONObject man = manufactorsArray.getJSONObject(i);
                    String name = man.getString("name");
                    if (name.equalsIgnoreCase(manufactor)) {
                        // String.valueOf keeps numeric and string ids alike as text.
                        deviceId = String.valueOf(manufactorsArray.getJSONObject(i).get("id"));
                        break;
                    } else if (name.equalsIgnoreCase("android"))
                        altDeviceId = String.valueOf(manufactorsArray.getJSONObject(i).get("id"));
                }
            }
        } catch (IOException | JSONException ioe) {
            Log.error(TAG_LOG, ProfileHelper::manufacturerErrorMessage, ioe);
        }
        if (deviceId == null && altDeviceId != null) // Use android as default
            deviceId = altDeviceId;
        return deviceId;
    }

    @Deprecated
    public String getCarrierId(String country) {
        return "10019";
    }

    @Deprecated
    public String getModelId(String manufacturerId) {
        return "3482";
    }

    public ProfileData getLocalProfile() {
        // Returns the model held by configuration without any network call; fetchProfile falls
        // back to this.
        return configuration.getProfileModel();
    }
}
