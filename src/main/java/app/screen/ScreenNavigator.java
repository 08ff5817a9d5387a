/*
 * Lets code outside the screens open screens by ID, class, bundle or for a result, and show
 * dialogs, toasts, snackbars, croutons and notifications. It also checks connectivity and whether
 * the app is in the foreground or has no visible activity. In this document LogoutActions uses
 * only hasNoVisibleActivity and showScreenWithFlag. Two default methods are built on the abstract
 * ones: openLabelScreen on openLabel and isReady on the feature flags. The dialog methods that
 * return an int sit alongside close methods that take an int request code.
 */
package app.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ListRequestBuilder;
import com.gallavio.client.controller.NavigationRequest;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.CroutonContent;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public interface ScreenNavigator {
    void clearAllCroutons(Activity view);

    int showProgressDialog(ScreenView screen, String message);

    void showNotification(NavigationRequest request, NotificationAnalytics.Events property);

    void showScreenWithArgs(Controller.ScreenID id, ScreenView parent, Map<String, Object> args);

    void closeScreen(ScreenView view);

    /**
     * The requestCode parameter is an int, the same type that showProgressDialog returns.
     */
    void closeProgressDialog(ScreenView view, int requestCode);

    Class<? extends ScreenView> getScreenClass(Controller.ScreenID screen);

    /**
     * One of three isConnectedOrToast overloads: with an activity and message, with a message
     * only, or with no arguments.
     */
    boolean isConnectedOrToast(Activity activity, String noConnectionMessage);

    int showTimedDialogWithCancel(ScreenView view, String message,
                                  Runnable confirmRunnable, Runnable cancelRunnable,
                                  long timeoutMillis);

    void showPreviewer(RefreshablePlugin plugin, ListRequestBuilder operation,
                           int id, ScreenResult result);

    void showScreenForItem(Controller.ScreenID id, RefreshablePlugin plugin);

    boolean isNotificationShowing(int notificationId);

    void enableNotifications();

    void showScreenBundle(Controller.ScreenID id, Bundle bundle);

    boolean isConnectedOrToast();

    void showScreenWithCallback(Controller.ScreenID id,
                                Map<String, Object> args,
                                int request, ScreenView parent,
                                Runnable callback);

    void showToast(ScreenView screen, String message);

    int showTimedDialog(ScreenView parent, String text,
                        Runnable ok, Runnable cancel,
                        long timeoutMillis);

    void showScreenById(Controller.ScreenID id);

    int showDialogWithAction(ScreenView parent, String title,
                             Runnable runnable);

    /**
     * LogoutActions.logoutForced checks this to show the changed-credentials notice instead of
     * opening a screen.
     */
    boolean hasNoVisibleActivity();

    void showScreenWithData(Controller.ScreenID id, Map<String, Object> data);

    void disableNotifications();

    void showSearchScreen(Activity parent, RefreshablePlugin plugin, String hint);

    /**
     * One of three openLabel overloads; openLabelScreen calls this one with playMontage false.
     */
    void openLabel(Label label, boolean playMontage);

    void closeDialog(Activity activity, int requestCode);

    boolean isConnectedOrToast(String noConnectionMessage);

    void openLabel(Label label, String notificationType);

    boolean isAppInForeground();

    /**
     * LogoutActions calls this with setup true for each screen it opens after logout.
     */
    void showScreenWithFlag(Controller.ScreenID id, boolean setup);

    void showSnackbarOnActivity(Activity activity, String title, String actionLabel,
                                Runnable confirmRunnable, Runnable cancelRunnable);

    void cancelNotification(int notificationId);

    int showMultiButtonDialog(ScreenView callback, String parameters,
                              Runnable ok, String gravity,
                              Runnable dateChangedRunnable, String message, Runnable cancelRunnable, String options, long timeoutMillis);

    int showDialogWithTimeout(ScreenView view, String message,
                              Runnable confirmRunnable, Runnable cancelRunnable,
                              String timeoutMillis, long durationMillis);

    void postToast(String text);

    int showDialogWithTwoActions(Activity context, String title,
                                 String caption, Runnable confirmRunnable, String screenId,
                                 Runnable callback, long id);

    void showScreenWithTable(Controller.ScreenID id, Hashtable<String, String> params);

    /**
     * Takes a ScreenView instead of an Activity, unlike the isConnectedOrToast overloads.
     */
    boolean isConnectedOrShowMessage(ScreenView view, String noConnectionMessage);

    void showScreenWithKeys(Controller.ScreenID id, String title, Set<String> keys);

    int showProgressScreen(Activity view, String caption);

    void openScreenClass(Class<? extends ScreenView> cls, String category, Set<String> extras, Bundle params);

    void openScreenWithBundle(Class<? extends ScreenView> cls, Bundle extras, boolean background);

    void showScreenForResult(Controller.ScreenID id, Map<String, Object> args,
                             int request, ScreenView parent);

    void cancelAllNotifications();

    int showThreeButtonDialog(ScreenView callback, String parameters, Runnable ok,
                              String style, Runnable write, String text,
                              long colorPrimary);

    void openLabel(Label label);

    void showCrouton(CroutonContent content, Activity view);

    void showScreenOnActivity(Controller.ScreenID id, Activity activity, Map<String, Object> data);

    /**
     * Takes the same plugin, operation and id as the four-argument showPreviewer, plus a previewer option.
     */
    void showPreviewer(RefreshablePlugin plugin, ListRequestBuilder operation, int id, ScreenResult parent, PreviewerOption position);

    void showScreenWithResult(Controller.ScreenID id,
                              Map<String, Object> args, int request,
                              ScreenResult result);

    void showSnackbarOnScreen(ScreenView view, String title, String actionLabel,
                              Runnable confirmRunnable, Runnable cancelRunnable);

    void showToast(String text);

    /** Opens the address with the app that views it (ACTION_VIEW). */
    void openUrl(String url);

    void handleAccountChange(Activity activity);

    void showSnackbar(View anchorView, String title, String description, Runnable command, Runnable dismissCommand);

    /**
     * Callbacks of a multi-choice dialog: the positive and negative buttons, and an item's check
     * box with the item index and its new state.
     */
    interface ScreenCallback {

        void onPositiveClick(Object dialog);

        void onNegativeClick(Object dialog);

        void onItemChecked(Object dialog, int index, boolean isChecked);

    }

    /** Opens the label under its new guid (after the label was changed on the server). */
    default void openLabelScreen(Label label, String newGuid) {
        // The guid is written into the caller's Label object, so the change remains after the
        // call.
        label.setGuid(newGuid);
        openLabel(label, false);
    }

    /** Work that needs the server waits until a connection is available. */
    default boolean isReady() {
        // Asks the feature flags on every call; no state is kept here.
        return app.platform.ServiceLocator.getFeatureFlags().isConnected();
    }
}
