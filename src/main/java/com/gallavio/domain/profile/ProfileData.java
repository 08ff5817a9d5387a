/*
 * Holds one user's profile and converts it to and from the nested JSON shape data.user.generic,
 * with phones kept one level up under data.user. Scalar fields live in a map keyed by property,
 * while the creation date, email list and phone array are separate fields. The phone number
 * property is not stored in the map: getProperty and setProperty route it to the active phone
 * found by getActivePhone. That lookup has a side effect, because it replaces the phone array with
 * the single phone it chose. Reading or writing the phone number therefore changes which phones
 * toJson will write.
 */
package com.gallavio.domain.profile;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.json.JsonParser;
import com.gallavio.json.JsonParserImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.profile.model.Email;

import app.profile.ProfilePhone;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileData {

    private ProfilePhone[] phones;
    private String creationDate;
    private List<Email> emails;
    /**
     * Scalar profile values such as user id, names and email; a key that was never set reads as
     * null. PHONENUMBER is never stored here.
     */
    HashMap<ProfileProperty.Property, String> properties = new HashMap<ProfileProperty.Property, String>();

    /**
     * Requires data.user.generic to exist, because getJSONObject throws JSONException when either
     * level is missing. Keys absent from generic leave the matching field unset, so the getters
     * return null for them.
     */
    public static ProfileData fromJson(JSONObject profileJson) throws JSONException {

        JSONObject userJson = profileJson.getJSONObject("data").getJSONObject("user");

        JSONObject genericJson = userJson.getJSONObject("generic");

        final ProfileData profileData = new ProfileData();
        if(genericJson.has("userid"))
            profileData.setProperty(ProfileProperty.Property.USERID,genericJson.getString("userid"));
        if(genericJson.has("firstname"))
            profileData.setProperty(ProfileProperty.Property.FIRSTNAME,genericJson.getString("firstname"));
        if(genericJson.has("lastname"))
            profileData.setProperty(ProfileProperty.Property.LASTNAME,genericJson.getString("lastname"));
        if(genericJson.has("useremail"))
            profileData.setProperty(ProfileProperty.Property.EMAIL,genericJson.getString("useremail"));
        if(genericJson.has("creationdate"))
            profileData.setCreationDate(genericJson.getString("creationdate"));

        // Phones are read from the user object, not from generic; this matches where toJson writes
        // them.
        if(userJson.has("phones"))
            profileData.setPhones(parsePhones(userJson.getJSONArray("phones")));

        // Each element is turned back into a string and parsed into an Email with a fresh parser.
        // If the first parsed email has an address, it replaces the EMAIL value taken from
        // useremail. For example, useremail "a@x" with emails [{address "b@x"}] makes getEmail()
        // return "b@x". An empty array keeps useremail but still stores an empty list.
        if(genericJson.has("emails")){
            List<Email> emails = new ArrayList<Email>();
            JSONArray jsonArray = genericJson.getJSONArray("emails");
            for(int i = 0; i<jsonArray.length(); i++){
                JsonParser jsonParser = JsonParserImpl.createDefault();
                Email email = jsonParser.fromJson(jsonArray.getJSONObject(i).toString(), Email.class);
                emails.add(email);
            }
            String address = firstEmailAddress(emails);
            if (address != null) {
                profileData.setProperty(ProfileProperty.Property.EMAIL, address);
            }
            profileData.setEmails(emails);
        }

        return profileData;
    }

    /**
     * The result has one slot per array element, in the same order. Every element must be a JSON
     * object, because of the cast.
     */
    private static ProfilePhone[] parsePhones(JSONArray jsonArray) throws JSONException {

        final ProfilePhone[] profilePhones = new ProfilePhone[jsonArray.length()];

        for(int i = 0; i < jsonArray.length(); i++){
            final JSONObject obj = (JSONObject) jsonArray.get(i);
            profilePhones[i] = ProfilePhone.fromJson(obj);
        }

        return profilePhones;
    }

    /**
     * Active means the phone's active string equals "true", ignoring case, so "TRUE" also counts.
     */
    private static boolean isPhoneActive(ProfilePhone phone) throws Exception {
        return phone.getActive().equalsIgnoreCase("true");
    }

    /**
     * Drops every other phone, so the profile keeps only the chosen one.
     */
    private void activatePhone(ProfilePhone phone) throws Exception {
        setPhones(new ProfilePhone[]{phone});
    }

    /**
     * Mirrors fromJson: null fields are left out, and emails are written only when the list is
     * non-empty. Phones are written whenever the array is non-null, even when it is empty. After a
     * round trip, the first email's address becomes the email again, as described in fromJson.
     */
    public static JSONObject toJson(ProfileData profileData) throws JSONException {
        JSONObject rootJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject userJson = new JSONObject();
        JSONObject genericJson = new JSONObject();

        String stringValue = profileData.getUserId();
        if(stringValue != null)
            genericJson.put("userid", stringValue);

        stringValue = profileData.getFirstName();
        if(stringValue != null)
            genericJson.put("firstname", stringValue);

        stringValue = profileData.getLastName();
        if(stringValue != null)
            genericJson.put("lastname", stringValue);

        // getEmail reads the EMAIL property, so whatever fromJson picked from the email list is
        // what gets written as useremail here.
        stringValue = profileData.getEmail();
        if(stringValue != null)
            genericJson.put("useremail", stringValue);

        stringValue = profileData.creationDate;
        if(stringValue != null)
            genericJson.put("creationdate", stringValue);

        if(profileData.getEmails() != null && !profileData.getEmails().isEmpty()){
            JSONArray emails = new JSONArray();
            for(Email email : profileData.getEmails()){
                JsonParser jsonParser = JsonParserImpl.createDefault();
                String jsonAsString = jsonParser.toJson(email);
                JSONObject obj = new JSONObject(jsonAsString);
                emails.put(obj);
            }
            genericJson.put("emails", emails);
        }

        // This uses the raw array rather than getActivePhone, so serialising does not collapse the
        // phone list.
        if(profileData.getPhones() != null){
            JSONArray phones = new JSONArray();
            for(ProfilePhone phone : profileData.getPhones()){
                phones.put(ProfilePhone.toJson(phone));
            }
            userJson.put("phones", phones);
        }

        userJson.put("generic", genericJson);
        dataJson.put("user", userJson);
        rootJson.put("data", dataJson);

        return rootJson;
    }

    /**
     * Returns the first phone whose active flag is "true", or a new default phone when none is
     * active or phones is null. In either case doOnSuccess then makes that phone the only element
     * of phones. For example, [A inactive, B active, C active] returns B and leaves phones as [B].
     * The work runs synchronously on the calling thread through blockingGet.
     */
    public ProfilePhone getActivePhone(){
        final Observable<ProfilePhone> items = phones != null ? Observable.fromArray(phones) : Observable.empty();
        return items
                .filter(phone -> ProfileData.isPhoneActive(phone))
                .first(defaultPhone())
                .doOnSuccess(phone -> ProfileData.this.activatePhone(phone))
                .blockingGet();
    }

    /**
     * Builds a new phone on each call, with a fixed model string and active "true", so the
     * fallback always passes isPhoneActive on later lookups.
     */
    private ProfilePhone defaultPhone() {
        return ProfilePhone.ofModelAndActive("3482", "true");
    }

    public String getCreationDate(){
        return creationDate;
    }

    public List<Email> getEmails(){
        return emails;
    }

    public String getFirstName(){
        return getProperty(ProfileProperty.Property.FIRSTNAME);
    }

    public String getLastName(){
        return getProperty(ProfileProperty.Property.LASTNAME);
    }

    public String getPhoneNumber(){
        return getProperty(ProfileProperty.Property.PHONENUMBER);
    }

    protected ProfilePhone[] getPhones() {
        return phones;
    }

    /**
     * For PHONENUMBER, this reads the number from the active phone, and each getActivePhone call
     * can rewrite the phone array as described there. Every other key comes straight from the map.
     */
    public String getProperty(ProfileProperty.Property key) {
        if(key == ProfileProperty.Property.PHONENUMBER){
            if(getActivePhone() == null)
                return null;
            return  getActivePhone().getPhoneNumber();
        }

        return properties.get(key);
    }

    /**
     * @deprecated the user property should be obtained with <code>getProperty(...)</code>
     */
    @Deprecated
    public String getEmail(){
        return getProperty(ProfileProperty.Property.EMAIL);
    }

    public String getUserId(){
        return getProperty(ProfileProperty.Property.USERID);

    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }

    public void setPhones(ProfilePhone[] phones) {
        this.phones = phones;
    }

    /**
     * For PHONENUMBER, the value is written onto the active phone. If no phone is active, a
     * default phone is created and becomes the only phone before it receives the number. Other
     * keys go into the map, and a null value is stored as a null mapping.
     */
    public void setProperty(ProfileProperty.Property key, String value) {
        if(key == ProfileProperty.Property.PHONENUMBER){
            getActivePhone().setPhoneNumber(value);
            return;
        }
        properties.put(key, value);
    }

    public void setEmail(String email) {
        setProperty(ProfileProperty.Property.EMAIL, email);
    }

    /**
     * Returns null for an empty list; otherwise returns the first email's address, which may
     * itself be null.
     */
    private static String firstEmailAddress(List<Email> emails) {
        if (!emails.isEmpty()) {
            return emails.get(0).getAddress();
        } else {
            return null;
        }
    }
}
