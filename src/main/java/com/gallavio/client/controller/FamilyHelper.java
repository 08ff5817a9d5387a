/*
 * Wraps the family server calls (fetch, save, delete, exit, member removal, invites, invite link)
 * and mirrors the fetched family into the local FamilyPlugin tables. Each remote call goes through
 * one lazily built SapiHandler and maps NotSupportedCallException, IOException and JSONException
 * to the matching SapiException subtype. refreshFamily fetches the family, resets the plugin when
 * the family id changed, stores the model through setFamilyModel, enables the plugin config, then
 * downloads each member's picture on an IO thread. Local reads rebuild a FamilyModel from the
 * plugin's family store, members table and invites table, and setFamilyModel and setPendingInvites
 * post the old and new model on the EventBus.
 */
package com.gallavio.client.controller;

import app.family.storage.FamilyModel;
import app.family.storage.FamilyModel.FamilyInfo;
import app.family.storage.FamilyModel.Invite;
import app.family.storage.FamilyModel.Member;
import app.family.storage.FamilyPlugin;
import app.http2.ProfilePictureSapiManager;
import app.http2.ProfilePictureSource;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePluginConfig;

import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.FamilyException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Folder2;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;

import io.reactivex.Completable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import family.FamilyMember;


import eventbus.EventBus;

public class FamilyHelper {
  /**
   * Source of the configuration, profile and source manager used for credentials, user ids and
   * message lookups.
   */
  private Controller controller;
  private static final String LOG_TAG = "FamilyHelper";
  /**
   * Shared instance, created by the first getInstance call and reused afterwards.
   */
  private static FamilyHelper instance;
  private SapiHandler sapiHandler;
  /**
   * Picture downloader built on the same SapiHandler as the family calls.
   */
  private ProfilePictureSource familyApi;

  protected FamilyHelper(Controller controller) {
    this.controller = controller;
    // controller is assigned first because getSapiHandler builds the handler from the controller's
    // configuration while the field is still null.
    this.sapiHandler = getSapiHandler();
    this.familyApi = new ProfilePictureSapiManager(sapiHandler);
  }

  public static FamilyHelper getInstance() {
    if (instance == null) {
      instance = new FamilyHelper(Controller.getInstance());
    }
    return instance;
  }

  /**
   * True only when the plugin exists and its members table holds rows; the stored family info is
   * not consulted.
   */
  public boolean hasFamily() {
    FamilyPlugin familyPlugin = getPlugin();
    if (familyPlugin != null) {
      return !familyPlugin.getMembersTable().isEmpty();
    }
    return false;
  }

  /**
   * Returns the pending family invite token stored in the global properties.
   */
  public String getPendingInviteToken() {
    return (String)
        Controller.getGlobalProperties().get(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
  }

  /**
   * Return the list of pending invites in the family
   */
  public Vector<Invite> getPendingInvites() {
    // Reads the local invites table filled by setFamilyModel or setPendingInvites; no server call
    // is made.
    return getPlugin().getInvitesTable().getInvites();
  }

  /**
   * Returns at once; the download runs on the RxJava IO scheduler and any error goes to
   * RxUtils.LOG_ERROR instead of the caller.
   */
  private void downloadPictureAsync(final String userId) {
    Completable.fromAction(() -> downloadPictureSafely(userId))
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
  }

  /**
   * Declares Exception so it fits the action passed to Completable.fromAction.
   */
  private void downloadPictureSafely(String userId) throws Exception {
    downloadPicture(userId);
  }

  /**
   * Posts to family/exit and checks the raw byte response; a server error is thrown before
   * resetAll, so local tables are cleared only after a successful exit.
   */
  public void exitFamily() throws SapiException {
    try {
      byte[] bytes = getSapiHandler().requestBytes("family", "exit", null, "POST");

      if (SapiUtil.hasError(bytes)) {
        throw SapiUtil.parseError(bytes).toException();
      }
      getPlugin().resetAll();
    } catch (NotSupportedCallException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getExitNotSupportedMessage, e);
      throw new SapiException.CallNotSupported();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }
  }

  /**
   * resetAll runs only if deleteFamily returned normally.
   */
  public void deleteFamilyAndRefresh() throws SapiException {
    deleteFamily();
    getPlugin().resetAll();
  }

  private static String getDeleteNotSupportedMessage() {
    return "Server doesn't support the SAPI call";
  }

  /**
   * Same flow as exitFamily against family/delete: a server error is thrown and leaves local data
   * untouched, otherwise the plugin is reset.
   */
  public void deleteFamily() throws SapiException {
    try {
      byte[] bytes = getSapiHandler().requestBytes("family", "delete", null, "POST");
      if (SapiUtil.hasError(bytes)) {
        throw SapiUtil.parseError(bytes).toException();
      }
      getPlugin().resetAll();
    } catch (NotSupportedCallException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getDeleteNotSupportedMessage, e);
      throw new SapiException.CallNotSupported();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }
  }

  private static String getExitNotSupportedMessage() {
    return "Server doesn't support the SAPI call";
  }

  /**
   * resetAll runs only if exitFamily returned normally.
   */
  public void exitFamilyAndRefresh() throws SapiException {
    exitFamily();
    getPlugin().resetAll();
  }

  /**
   * Every exception, including SapiException from fetchFamily, is caught and logged, so callers
   * get no signal that the refresh failed.
   */
  public void refreshFamily() {
    LogUtils.debug(LOG_TAG, FamilyHelper::getUpdatingMembersMessage);

    try {
      FamilyPlugin plugin = getPlugin();
      if (plugin == null) {
        return;
      }

      RefreshablePluginConfig config = plugin.getConfig();
      // With no family on the server this is emptyFamily with id -1, which matches getFamilyInfo's
      // default, so an empty store stays unchanged.
      FamilyModel fetchedFamily = fetchFamily();

      // The plugin is refreshed only when the family id differs, for example from -1 (nothing
      // stored) to a fetched id: its items are cleared, then fetched afresh for the new family.
      boolean familyChanged = isFamilyChanged(getFamilyModel(), fetchedFamily);
      if (familyChanged) {
        getPlugin().resetAll();
      }
      setFamilyModel(fetchedFamily);
      // Status is set only on the transition from disabled to enabled; an already enabled config
      // keeps its status.
      if (!config.isEnabled()) {
        config.setStatus(155);
      }
      config.setEnabled(true);
      config.storeConfig();
      // A plugin refresh is scheduled only for a new family that has members; for example, after
      // leaving, the fetched empty family still resets the plugin but schedules nothing.
      if (familyChanged && !fetchedFamily.hasNoMembers()) {
        ServiceLocator.getRefreshScheduler().onItemSelected(plugin.getId());
      }
      // Reads members back from the table setFamilyModel just filled, so pictures follow the
      // fetched list.
      downloadAllPictures();
    } catch (Exception ex) {
      LogUtils.error(LOG_TAG, FamilyHelper::getPicturesUpdateErrorMessage, ex);
    }
  }

  private static String getUpdatingMembersMessage() {
    return "Updating family members";
  }

  /**
   * fileId is both the server picture id and the local file name; downloadAllPictures passes user
   * ids. Bytes are returned only when non-empty and written to disk, and any exception gives null.
   */
  public byte[] downloadPicture(String fileId) {
    try {
      byte[] profilePicture = familyApi.downloadFamilyPicture(fileId);
      if (profilePicture == null || profilePicture.length == 0) {
        LogUtils.warn(LOG_TAG, FamilyHelper::getPicturePickErrorMessage);
        return null;
      }
      if (savePicture(fileId, profilePicture)) {
        // Both arguments are separate reads of the same stored model, since only a picture file
        // changed.
        EventBus.getInstance()
            .post(new FamilyModelChangeBusMessage(getFamilyModel(), getFamilyModel()));
        return profilePicture;
      } else {
        return null;
      }
    } catch (Exception ex) {
      LogUtils.error(LOG_TAG, FamilyHelper::getPictureServerErrorMessage, ex);
    }
    return null;
  }

  /**
   * Sends {"data":{"userid":..,"familyid":..}} with the locally stored family id; a JSON error
   * object becomes a FamilyException with its code and message. Local tables are not touched;
   * removeMemberAndRefresh refetches.
   */
  public void removeMember(String userId) throws SapiException {
    try {
      JSONObject dataBody = buildRemoveUserRequest(userId);
      JSONObject createFamilyResponse =
          getSapiHandler().requestJson("family/user", "remove", null, null, dataBody, "POST");

      if (SapiUtil.hasError(createFamilyResponse)) {
        JSONObject error = createFamilyResponse.getJSONObject("error");
        throw new FamilyException(error.getString("code"), error.getString("message"));
      }
    } catch (NotSupportedCallException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getRemoveUserNotSupportedMessage, e);
      throw new SapiException.CallNotSupported();
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }
  }

  private static String getRemoveUserNotSupportedMessage() {
    return "Server doesn't support the SAPI call";
  }

  public void removeMemberAndRefresh(String userId) throws SapiException {
    removeMember(userId);
    refreshFamily();
  }

  /**
   * Looks up the text for the exception's code under rootKey through the source manager.
   */
  public String getErrorMessage(SapiException ex, String rootKey) {
    String errorCode = ex.getCode();
    return controller.getSourceManager().getErrorMessage(errorCode, rootKey);
  }

  /**
   * Creates a family with the fixed name from buildCreateFamilyBody and parses data.family from
   * the response; a missing object raises JSONException, reported as Unknown. The model is
   * returned without being written to the plugin.
   */
  public FamilyModel saveFamily() throws SapiException {
    try {
      JSONObject dataBody = buildCreateFamilyBody();
      JSONObject createFamilyResponse =
          getSapiHandler().requestJson("family", "save", null, null, dataBody, "POST");
      JSONObject family =
          createFamilyResponse.getJSONObject("data").getJSONObject("family");

      return parseFamily(family);
    } catch (NotSupportedCallException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getSaveFamilyNotSupportedMessage, e);
      throw new SapiException.CallNotSupported();
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }
  }

  private static String getSaveFamilyNotSupportedMessage() {
    return "Server doesn't support the SAPI call";
  }

  /**
   * Produces {"data":{"family":{"name":"CloudFamily"}}}.
   */
  private JSONObject buildCreateFamilyBody() throws JSONException {
    JSONObject root = new JSONObject();
    JSONObject data = new JSONObject();
    JSONObject family = new JSONObject();
    family.put("name", "CloudFamily");
    data.put("family", family);
    root.put("data", data);

    return root;
  }

  /**
   * Only the first entry of data.families is used; a missing or empty array yields emptyFamily.
   * RuntimeException is also mapped to Unknown, which covers a first entry that is not a JSON
   * object.
   */
  public FamilyModel fetchFamily() throws SapiException {
    try {
      JSONObject response = getSapiHandler().requestJson("family", "get", null, null, null, "POST");

      JSONObject json = response.getJSONObject("data");

      final JSONArray families = json.optJSONArray("families");

      if (families != null && families.length() > 0) {
        JSONObject family = (JSONObject) families.get(0);
        return parseFamily(family);
      }
    } catch (NotSupportedCallException nsce) {
      LogUtils.error(LOG_TAG, FamilyHelper::getFetchNotSupportedMessage, nsce);
      throw new SapiException.CallNotSupported();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    } catch (JSONException | RuntimeException e) {
      throw new SapiException.Unknown();
    }
    return emptyFamily();
  }

  private static String getFetchNotSupportedMessage() {
    return "Server doesn't support the SAPI call";
  }

  /**
   * Id -1 and an empty name match getFamilyInfo's placeholder, so isFamilyChanged sees no
   * difference between no server family and nothing stored.
   */
  private FamilyModel emptyFamily() {
    return new FamilyModel(
        new FamilyModel.FamilyInfo(-1, ""),
        new Vector<Member>(),
        new Vector<Invite>());
  }

  /**
   * Parses a family JSON object with its id, name, users and pending invites.
   *
   * @param json the object to parse
   * @throws JSONException if the object fails to be parsed
   */
  public static FamilyModel parseFamily(JSONObject json) throws JSONException {
    // A missing id becomes optLong's 0 and a missing name optString's empty string; missing arrays
    // become empty vectors in the helpers below.
    long familyId = json.optLong("id");
    String familyName = json.optString("name");
    JSONArray users = json.optJSONArray("users");
    JSONArray invites = json.optJSONArray("invites");
    Vector<Member> members = parseMembers(users, familyId);
    Vector<Invite> pendingInvites = parsePendingInvites(invites, familyId);
    return new FamilyModel(new FamilyInfo(familyId, familyName), members, pendingInvites);
  }

  /**
   * Each element is cast to JSONObject; absent status and email stay null and an absent expiredate
   * is 0. Every invite carries the parent family id.
   */
  private static Vector<Invite> parseInviteList(JSONArray invites, Long familyId)
      throws JSONException {
    Vector<Invite> inviteList = new Vector<Invite>();
    if (invites != null && invites.length() >= 1) {
      for (int i = 0; i < invites.length(); i++) {
        JSONObject inviteObj = (JSONObject) invites.get(i);
        String status = inviteObj.optString("status", null);
        String email = inviteObj.optString("email", null);
        long expiredate = inviteObj.optLong("expiredate", 0);
        inviteList.add(new Invite(email, status, expiredate, familyId));
      }
    }

    return inviteList;
  }

  private static Vector<Invite> parsePendingInvites(JSONArray invites, Long familyId)
      throws JSONException {
    // All invites are parsed first, then only pending ones are kept.
    return filterPendingInvites(parseInviteList(invites, familyId));
  }

  /**
   * Filters only the pending (status == "P") invites from the invite list
   *
   * @param invites the invite list
   * @return the pending invites list
   */
  private static Vector<FamilyModel.Invite> filterPendingInvites(
      Vector<FamilyModel.Invite> invites) {
    Vector<Invite> pendingInvites = new Vector<Invite>();
    for (Invite invite : invites) {
      // The constant-first equals also drops invites with a null status; for statuses "P", "A" and
      // null only the first invite survives.
      if ("P".equals(invite.getStatus())) {
        pendingInvites.add(invite);
      }
    }
    return pendingInvites;
  }

  /**
   * Parses the family members from a JSON array of user objects.
   *
   * @param users the array to parse
   * @param familyId the id of the family the members belong to
   * @throws JSONException if the array fails to be parsed
   */
  private static Vector<Member> parseMembers(JSONArray users, long familyId) throws JSONException {
    // Each member is stamped with the parent family id; absent string fields stay null and owner
    // defaults to false.
    Vector<Member> memberList = new Vector<Member>();
    if (users != null && users.length() >= 1) {
      for (int i = 0; i < users.length(); i++) {
        JSONObject userObj = (JSONObject) users.get(i);
        Member member = new Member(familyId, userObj.optString("userid", null));
        member.setGivenName(userObj.optString("firstname", null));
        member.setSurname(userObj.optString("lastname", null));
        member.setPhoneNumber(userObj.optString("phonenumber", null));
        member.setEmail(userObj.optString("emailaddress", null));
        member.setOwner(userObj.optBoolean("owner", false));
        memberList.add(member);
      }
    }

    return memberList;
  }

  /**
   * Empties the plugin tables with resetTables and, when asked, posts FamilyModel.EMPTY as both
   * old and new model. setFamilyModel passes false so it can post its own event with the real old
   * model.
   */
  public void clearFamilyModel(boolean postChangeEvent) {
    getPlugin().resetTables();
    if (postChangeEvent) {
      FamilyModel emptyFamily = FamilyModel.EMPTY;
      EventBus.getInstance().post(new FamilyModelChangeBusMessage(emptyFamily, emptyFamily));
    }
  }

  public FamilyModel getFamilyModel() {

    // A new snapshot is read from the family store, members table and invites table on every call;
    // nothing is cached.
    return new FamilyModel(getFamilyInfo(), getMembers(), getPendingInvites());
  }


  public void setFamilyModel(final FamilyModel familyModel) {
    // The old snapshot must be taken before clearing, or the event would report an empty old
    // model.
    FamilyModel oldFamily = getFamilyModel();
    clearFamilyModel(false);
    getPlugin().applyFamilyModel(familyModel);
    EventBus.getInstance().post(new FamilyModelChangeBusMessage(oldFamily, familyModel));
  }

  /**
   * Replaces only the invites; family info and members stay, and the new model in the event is
   * read back after the write.
   */
  public void setPendingInvites(Vector<Invite> pendingInvites) {
    FamilyModel oldFamily = getFamilyModel();
    getPlugin().setInvites(pendingInvites);
    EventBus.getInstance().post(new FamilyModelChangeBusMessage(oldFamily, getFamilyModel()));
  }

  public int getMembersCount() {
    try {
      // Counts all rows of the plugin's item metadata table, not the members table read by
      // getMembers; an IOException gives 0.
      return getPlugin().getItemsMetadata().getTable().countAll();
    } catch (IOException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getItemsCountErrorMessage, e);
      return 0;
    }
  }

  private static String getItemsCountErrorMessage() {
    return "Error getting the Family Cloud items count";
  }

  public FamilyInfo getFamilyInfo() {
    Vector<FamilyInfo> families = getPlugin().getFamilyStore().getAll();
    // Uses the first stored family; an empty store gives the placeholder id -1 and empty name.
    return families.isEmpty() ? new FamilyInfo(-1, "") : families.get(0);
  }

  public Vector<FamilyModel.Member> getMembers() {
    FamilyPlugin plugin = getPlugin();
    Table table = plugin.getMembersTable().getTable();

    return readMembers(table);
  }

  private static String getPicturesUpdateErrorMessage() {
    return "Error updating family members pictures from server";
  }

  private static String getPicturePickErrorMessage() {
    return "Error getting family member picture profile";
  }

  private static String getPictureServerErrorMessage() {
    return "Unable to get family member profile picture from server";
  }

  /**
   * writeStream closes the stream after writing; on a write failure the stream is closed here and
   * the exception rethrown to the outer catch, which logs it and returns false.
   */
  private boolean savePicture(String serverId, byte[] profilePictureBytes) throws IOException {
    try {
      String picturePath = getMemberPicturePath(serverId);
      OutputStream os = new Folder2(picturePath).openOutputStream();
      try {
        writeStream(os, profilePictureBytes);
      } catch (IOException e) {
        os.close();
        throw e;
      }
      return true;
    } catch (IOException ex) {
      LogUtils.warn(LOG_TAG, FamilyHelper::getSavePictureErrorMessage);
    }
    return false;
  }

  private static String getSavePictureErrorMessage() {
    return "unable to save family member profile picture";
  }

  /**
   * Callers rely on this method closing the stream; savePicture closes it only on failure.
   */
  protected void writeStream(OutputStream os, byte[] profilePictureBytes) throws IOException {
    os.write(profilePictureBytes);
    os.flush();
    os.close();
  }

  /**
   * Creates the pictures directory when missing and appends serverId to it, so "u1" gives the
   * directory, the separator, then "u1". A failure to create the directory returns null.
   */
  public static String getMemberPicturePath(String serverId) {
    Folder2 folder = new Folder2(getPicturesDirectory());
    try {
      if (!folder.exists()) {
        folder.create();
      }
      return getPicturesDirectory() + Folder2.getSeparator() + serverId;
    } catch (IOException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getPicturePathErrorMessage, e);
      return null;
    }
  }

  private static String getPicturePathErrorMessage() {
    return "unable to get family profile picture path, returning null";
  }

  public static String getPicturesDirectory() {
    // Pictures live in a dot-prefixed folder under the cache directory.
    return ServiceLocator.getCacheDirPath() + Folder2.getSeparator() + ".familyProfilePictures";
  }

  /**
   * Column names must match readMemberTuple, including the email column spelled as it is there;
   * owner is stored as 1 or 0.
   */
  public static void fillMemberTuple(StorageRecord item, FamilyModel.Member member) {
    item.setLong(item.columnIndex("member_family_id"), member.getFamilyId());
    item.setString(item.columnIndex("member_user_id"), member.getUserId());
    item.setString(item.columnIndex("member_firstname"), member.getGivenName());
    item.setString(item.columnIndex("member_lastname"), member.getSurname());
    item.setString(item.columnIndex("member_phone_number"), member.getPhoneNumber());
    item.setString(item.columnIndex("member_email_sddress"), member.getEmail());
    item.setLong(item.columnIndex("member_is_owner"), member.isOwner() ? 1 : 0);
  }

  /**
   * Sends one invite entry per email and returns only the pending invites from data.invites,
   * stamped with the locally stored family id. The result is not written locally;
   * setPendingInvites does that.
   */
  public Vector<Invite> sendInvites(Vector<String> emails) throws SapiException {
    try {
      JSONObject dataBody = buildInvitesRequest(emails);

      JSONObject sendInviteResponse =
          getSapiHandler().requestJson("family/invite", "send", null, null, dataBody, "POST");
      LogUtils.info(LOG_TAG, () -> getSendInvitesLog(sendInviteResponse));

      JSONObject data = sendInviteResponse.getJSONObject("data");
      JSONArray invites = data.getJSONArray("invites");

      return parsePendingInvites(invites, getCurrentFamilyId());
    } catch (NotSupportedCallException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getSendInvitesNotSupportedMessage, e);
      throw new SapiException.CallNotSupported();
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }
  }

  private static String getSendInvitesNotSupportedMessage() {
    return "Server doesn't support the SAPI call";
  }

  /**
   * Same request body as sendInvites against the remove action; returns the pending invites listed
   * in the response's data.invites.
   */
  public Vector<Invite> removeInvites(Vector<String> emails) throws SapiException {
    try {
      JSONObject dataBody = buildInvitesRequest(emails);

      JSONObject removeInviteResponse =
          getSapiHandler().requestJson("family/invite", "remove", null, null, dataBody, "POST");
      LogUtils.info(LOG_TAG, () -> getRemoveInvitesLog(removeInviteResponse));

      JSONObject data = removeInviteResponse.getJSONObject("data");
      JSONArray invites = data.getJSONArray("invites");

      return parsePendingInvites(invites, getCurrentFamilyId());
    } catch (NotSupportedCallException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getInvitesNotSupportedMessage, e);
      throw new SapiException.CallNotSupported();
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }
  }

  private static String getRemoveInvitesLog(JSONObject removeInviteResponse) {
    return "response inviting members to family = " + removeInviteResponse;
  }

  private static String getInvitesNotSupportedMessage() {
    return "Server doesn't support the SAPI call";
  }

  private JSONObject buildInvitesRequest(Vector<String> emails) throws JSONException {
    JSONObject root = new JSONObject();

    JSONObject data = new JSONObject();
    JSONArray invites = buildInvitesArray(emails);

    data.put("invites", invites);
    root.put("data", data);

    return root;
  }

  private static String getSendInvitesLog(JSONObject sendInviteResponse) {
    return "response inviting members to family = " + sendInviteResponse;
  }

  /**
   * A null email still adds an empty object, so entry count matches input: ["a@x", null] gives
   * [{"email":"a@x"},{}].
   */
  private JSONArray buildInvitesArray(Vector<String> emails) throws JSONException {
    JSONArray invites = new JSONArray();
    for (String email : emails) {
      JSONObject userObj = new JSONObject();
      if (email != null) {
        userObj.put("email", email);
      }
      invites.put(userObj);
    }

    return invites;
  }

  private JSONObject buildRemoveUserRequest(String userid) throws JSONException {
    JSONObject root = new JSONObject();

    JSONObject data = new JSONObject();

    data.put("userid", userid);
    // Comes from the local store, so it is -1 when no family has been stored.
    data.put("familyid", getCurrentFamilyId());
    root.put("data", data);

    return root;
  }

  protected static FamilyModel.Member readMemberTuple(StorageRecord familyItem) {
    String userId = familyItem.getString(familyItem.columnIndex("member_user_id"));
    Long familyId = familyItem.getLong(familyItem.columnIndex("member_family_id"));
    // The constructor already sets family and user id; if a later read fails, this partly filled
    // member is still returned after logging.
    Member member = new Member(familyId, userId);

    try {
      member.setFamilyId(familyId);
      member.setUserId(userId);
      member.setEmail(
          familyItem.getString(familyItem.columnIndex("member_email_sddress")));
      member.setGivenName(
          familyItem.getString(familyItem.columnIndex("member_firstname")));
      member.setSurname(
          familyItem.getString(familyItem.columnIndex("member_lastname")));

      member.setPhoneNumber(
          familyItem.getString(familyItem.columnIndex("member_phone_number")));

      // Owner is true only when the stored value is exactly 1.
      member.setOwner(
          familyItem.getLong(familyItem.columnIndex("member_is_owner")) == 1);
    } catch (Exception ex) {
      LogUtils.error(LOG_TAG, FamilyHelper::getMemberTupleErrorMessage, ex);
      return member;
    }
    return member;
  }

  private static String getMemberTupleErrorMessage() {
    return "error creating family member from tuple";
  }

  public static String getMemberPictureKey(StorageRecord familyItem) {
    if (familyItem == null) {
      return null;
    }
    // A null record gives null; otherwise the key is the display name of the member read from the
    // record.
    return readMemberTuple(familyItem).getDisplayName();
  }

  /**
   * Compares the profile's user id with members of the locally stored model, not a fresh server
   * fetch.
   */
  public boolean isCurrentUserOwner() {
    String currentUserId = controller.getConfiguration().getProfileModel().getUserId();
    Vector<FamilyModel.Member> members = getFamilyModel().getMembers();

    return isOwnerInList(currentUserId, members);
  }

  public static boolean isCurrentUser(Member member) {
    String userId = member.getUserId();
    // A member with a null user id never counts as the current user.
    return userId != null
        && userId.equals(Controller.getInstance().getConfiguration().getProfileModel().getUserId());
  }

  /**
   * The first member whose id matches decides; no match gives false. userId must not be null
   * because equals is called on it.
   */
  public static boolean isOwnerInList(String userId, Vector<FamilyModel.Member> members) {
    for (FamilyModel.Member familyMember : members) {
      if (userId.equals(familyMember.getUserId())) {
        return familyMember.isOwner();
      }
    }
    return false;
  }

  private long getCurrentFamilyId() {
    return getFamilyInfo().getFamilyId();
  }

  private boolean isFamilyChanged(FamilyModel familyModel1, FamilyModel familyModel2) {
    // Only ids are compared; a changed name or member list with the same id does not count as a
    // change.
    return familyModel1.getFamily().getFamilyId() != familyModel2.getFamily().getFamilyId();
  }

  /**
   * refreshFamily swallows its errors, so item 1024 is selected on the refresh scheduler even when
   * the refresh failed; only errors from the accept call reach the caller.
   */
  public void acceptInvite(String token) throws SapiException {
    acceptInviteToken(token);
    refreshFamily();
    ServiceLocator.getRefreshScheduler().onItemSelected(1024);
  }

  protected void acceptInviteToken(String token) throws FamilyException, SapiException {
    Vector<String> headers = new Vector<>();
    // The token travels as a "token=<value>" header entry, not in a body.
    headers.addElement("token=" + token);
    try {
      final JSONObject acceptInviteResponse =
          getSapiHandler().requestJson("family/invite", "accept", headers, null, null, "POST");
      // A null response is treated as success.
      if (acceptInviteResponse != null && SapiUtil.hasError(acceptInviteResponse)) {
        JSONObject error = acceptInviteResponse.getJSONObject("error");
        throw new FamilyException(error.getString("code"), error.getString("message"));
      }
    } catch (NotSupportedCallException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getAcceptNotSupportedMessage, e);
      throw new SapiException.CallNotSupported();
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }
  }

  private static String getAcceptNotSupportedMessage() {
    return "Server doesn't support the SAPI call";
  }

  /**
   * Starts one background download per locally stored member, keyed by user id, and returns before
   * they finish.
   */
  public void downloadAllPictures() {
    for (Member member : getMembers()) {
      downloadPictureAsync(member.getUserId());
    }
  }

  /**
   * The plugin is the local source of the controller's connector; hasFamily and refreshFamily
   * check it for null.
   */
  protected FamilyPlugin getPlugin() {
    return Controller.getInstance().getConnector().getLocalSource();
  }

  /**
   * Opens the table and reads every record; a null or empty cursor gives an empty vector, and an
   * IOException mid-read keeps the members read so far. The cursor is closed in finally with close
   * errors ignored.
   */
  protected Vector<Member> readMembers(Table table) {

    Vector<FamilyModel.Member> memberArray = new Vector<FamilyModel.Member>();

    RecordCursor cursor = null;
    try {
      table.open();
      cursor = table.selectAll();
      if (cursor == null || !cursor.hasMoreElements()) {
        return memberArray;
      }

      // Sized from the cursor's count before the records are read.
      memberArray = new Vector<FamilyModel.Member>(cursor.getCount());

      while (cursor.hasMoreElements()) {
        StorageRecord item = cursor.nextElement();
        Member member = readMemberTuple(item);
        memberArray.add(member);
      }

    } catch (IOException ex) {
      LogUtils.error(LOG_TAG, FamilyHelper::getItemTupleFailedMessage, ex);
    } finally {
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Exception e) {
        }
      }
    }

    return memberArray;
  }

  private static String getItemTupleFailedMessage() {
    return "Failed to retrieve item tuple";
  }

  private static String getInviteLinkLog(JSONObject inviteLinkResponse) {
    return "response inviting members to family = " + inviteLinkResponse;
  }

  /**
   * Looks up the string for the given key through the controller's source manager.
   */
  public String getMessage(String message) {
    return controller.getSourceManager().getString(message);
  }

  private static String getInviteLinkNotSupportedMessage() {
    return "Server doesn't support the SAPI call";
  }

  public String getInviteLink() throws SapiException {
    try {
      JSONObject inviteLinkResponse =
          getSapiHandler().requestJson("family/invite", "get-link", null, null, null, "GET");
      LogUtils.info(LOG_TAG, () -> getInviteLinkLog(inviteLinkResponse));
      // The link is the string under data; a missing field raises JSONException, reported as
      // Unknown.
      return inviteLinkResponse.getString("data");
    } catch (NotSupportedCallException e) {
      LogUtils.error(LOG_TAG, FamilyHelper::getInviteLinkNotSupportedMessage, e);
      throw new SapiException.CallNotSupported();
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }
  }

  public String getJoinErrorMessage(SapiException appEx) {
    // Join errors are resolved under the "joiningfamily" root key.
    return getErrorMessage(appEx, "joiningfamily");
  }

  /**
   * The constructor already fills the field, so later calls reuse that handler and its credentials
   * handler.
   */
  protected SapiHandler getSapiHandler() {
    if (sapiHandler == null) {
      sapiHandler =
          new SapiHandler(controller.getConfiguration(), controller.getConfiguration().createCredentialsHandler());
    }
    return sapiHandler;
  }
}
