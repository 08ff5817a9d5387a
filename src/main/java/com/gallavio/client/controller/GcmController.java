package com.gallavio.client.controller;

import app.platform.ServiceLocator;
import app.push.PushHandlerFactory;

import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import com.google.android.gms.tasks.Task;

import io.reactivex.Completable;

import java.util.Map;

import io.reactivex.schedulers.Schedulers;

/** This class manage the Google Cloud Messaging integration for the application. */
public class GcmController {

  protected static final String GCM_TAG = "GCMController";

  protected static Task<String> getTokenTask() {
    return ServiceLocator.getTokenProvider().getToken();
  }

  /**
   * Called when a push message is received. The message is forwarded to the needed handler.
   *
   * @param msg the push message data
   */
  public static void handlePushMessage(Map<String, ?> msg) {
    LogUtils.debug(GCM_TAG, () -> describePushMessage(msg));

    // A message for another user is dropped before any handler sees it. A missing userId passes
    // the check.
    if (!isForCurrentUser((String) msg.get("userId"))) {
      LogUtils.info(GCM_TAG, GcmController::getOtherUserMessage);
      return;
    }

    // The handler is chosen from the message contents and runs synchronously on this thread.
    PushHandlerFactory.handlerFor(msg).run();
  }

  /**
   * Checks if a push notification is meant for the current user by comparing a recipientId
   * against the current user ID. If the recipientId is null, this is interpreted as a signal that
   * the notification IS meant for the current user
   */
  private static boolean isForCurrentUser(String recipientId) {
    if (recipientId == null) {
      LogUtils.info(GCM_TAG, GcmController::getNoRecipientMessage);
      return true;
    }
    return recipientId.equals(Controller.getInstance().getConfiguration().getProfileModel().getUserId());
  }

  private static String describePushMessage(Map msg) {
    return "Handling push message with map " + msg;
  }

  /**
   * The token is saved to config only after the server accepted it, so config never holds a token
   * the server rejected.
   */
  private static void refreshProfile(String newToken, ProfileHelper profileHelper)
      throws Exception {
    if (sendTokenToServer(newToken, profileHelper)) {
      saveTokenToConfig(newToken);
    }
  }

  /**
   * Runs on the io scheduler. Failures are logged by RxUtils.LOG_ERROR.
   */
  private static void refreshProfileAsync(final ProfileHelper profileHelper, final String token) {
    Completable.fromAction(() -> refreshProfile(token, profileHelper))
        .subscribeOn(Schedulers.io())
        .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
  }

  protected static void clearToken() {
    saveTokenToConfig(null);
  }

  private static void saveTokenToConfig(String newToken) {
    LogUtils.info(GCM_TAG, GcmController::getSavingTokenMessage);
    Controller.getInstance().getConfiguration().setGcmToken(newToken);
  }

  /**
   * Any exception means false, logged only at debug level.
   */
  protected static boolean sendTokenToServer(String newToken, ProfileHelper profileHelper) {
    try {
      profileHelper.saveDeviceToken(newToken);
      return true;
    } catch (Exception e) {
      LogUtils.debug(GCM_TAG, () -> getSendTokenErrorMessage());
      return false;
    }
  }

  /** Perform the GCM Registration. */
  public static void registerForPush() {
    registerWithHelper(new ProfileHelper(Controller.getInstance()));
  }

  /**
   * The stored token stays null until a new token is retrieved and the server accepts it. Only the
   * success path is listened to, so a failed retrieval leaves it null.
   */
  protected static void registerWithHelper(ProfileHelper helper) {
    // the stored token is cleared before a new one is requested
    clearToken();
    try {
      getTokenTask().addOnSuccessListener(token -> refreshProfileAsync(helper, token));
    } catch (Exception ex) {
      LogUtils.debug(GCM_TAG, () -> getRetrieveTokenErrorMessage());
    }
  }

  private static String getOtherUserMessage() {
    return "The message is for another user, discarding it";
  }

  private static String getNoRecipientMessage() {
    return "we got a message without a recipient, assuming it's ok.";
  }

  private static String getSavingTokenMessage() {
    return "Saving token to config ";
  }

  private static String getSendTokenErrorMessage() {
    return "Unable to send GCM token to server";
  }

  private static String getRetrieveTokenErrorMessage() {
    return "Unable to retrieve GCM token";
  }
}
