/*
 * Implements ScreenNavigator on Android. It maps screen IDs to activity classes through
 * getScreenClass, builds intents from maps, bundles or tables and starts them, and shows dialogs,
 * toasts, snackbars, croutons and system notifications. Each dialog is keyed by an int request
 * code from a shared static counter. It stays in the dialogs table until a close, cancel or
 * dismiss removes it. Fragment activities get a DialogFragment tagged "dialog", and other
 * activities get a managed dialog shown through showDialog. Show and close work is posted to the
 * UI thread, and notifications, toasts and most launches use the stored application context.
 */
package com.gallavio.android.activities;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import androidx.core.util.Pair;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.platform.ServiceLocator;
import app.screen.DelayedRunner;
import app.screen.IntentFlags;
import app.screen.ScreenNavigator;
import app.screen.ScreenResult;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.onboarding.OnboardingActivity;
import com.gallavio.android.activities.puzzle.PuzzleActivity;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.controller.FamilyDocsQueryResultProvider;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.androidsync.WebviewGenericError;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ListRequestBuilder;
import com.gallavio.client.controller.NavigationRequest;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.controller.Watermark;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.folders.ui.FolderLinksScreen;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.FoldersScreen;
import com.gallavio.folders.ui.FoldersSearchScreen;
import com.gallavio.alvelin.ui.POTDPreviewActivity;
import com.gallavio.ui.blog.listpost.MainBlogActivity;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.ui.ralvirex.RalviRexLoginScreen;
import com.gallavio.ui.privacy.PrivacyWebViewScreen;
import com.gallavio.ui.webview.NoCookieCallbackWebView;
import com.gallavio.util.Log;
import com.gallavio.util.SupplierUtils;
import com.gallavio.zefiro.R;
import com.google.android.material.snackbar.Snackbar;

import messages.MessageLookup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * An Android Display Manager implementation.
 * The display manager is responsible for showing error messages and all the screen that
 * are common to all the platforms.
 */
public class AndroidDisplayManager implements ScreenNavigator {

    /**
     * Log tag passed to this class's Log calls; each message text is supplied by a small static
     * helper or lambda.
     */
    private static final String TAG_LOG = "AndroidDisplayManager";
    
    /**
     * Maps a request code to the object showing that dialog: a DialogFragment for fragment
     * activities, or a ProgressDialog or AlertDialog for other activities. Entries are put by the
     * show runnables on the UI thread. They are removed by the dismiss paths, by closeDialog and
     * by the dismiss listener that getDialog installs. A code with no entry makes the close paths
     * fall back to the fragment tagged "dialog".
     */
    private Hashtable<Integer, Object> dialogs = new Hashtable<Integer, Object>();
    /**
     * Callers fill and drain these lists through the add and remove methods. hasNoVisibleActivity reads only
     * visibleActivities.
     */
    private List<Activity> startedActivities = new ArrayList<Activity>();//Activities that are launched but might not be visible
    /**
     * Both lists keep an activity once per add call. removeStartedActivity drops one matching
     * entry per call, while removeVisibleActivity drops every equal entry.
     */
    private List<Activity> visibleActivities = new ArrayList<Activity>();//Activities that are visible
    /**
     * Static, so it is shared by every instance. It is read and incremented only inside
     * nextRequestCode under the class lock, so codes are unique in the process until the int
     * passes Integer.MAX_VALUE and wraps to negative values.
     */
    private static int nextRequestCode = 0;
    /**
     * getApplicationContext returns the Application, which is not an Activity. The instanceof
     * Activity checks below therefore take the FLAG_ACTIVITY_NEW_TASK branch, and this reference
     * does not keep any screen alive.
     */
    private final Context appContext;
    /**
     * Passed to ChannelIdProvider.create each time showNotification resolves a channel id.
     */
    private MessageLookup channelIdSource;

    /**
     * Creates the display manager
     *
     * @param context
     */
    public AndroidDisplayManager(Context context, MessageLookup channelIdSource) {
        // Store the application's context, not an activity
        this.appContext = context.getApplicationContext();
        this.channelIdSource = channelIdSource;
    }

    /**
     * This method is for internal use only and it must not be used by third parties.
     * @param requestCode
     * @param d
     */
    private void removeDismissedDialog(int requestCode, DialogInterface d) {
        // Runs from the dismiss listener that getDialog installs. The DialogInterface argument is
        // not used; only the request code selects the entry to drop.
        dialogs.remove(requestCode);
    }
    
    /**
     * Shared labels go to the collection screens through openLabelCollection. Any other label is
     * opened in an activity that getLabelActivityClass picks from the label's flags and its source
     * plugin, with the plugin id and label id passed as extras.
     */
    private void openLabel(Label label, String notificationType, boolean isPlayingMontage) {
        
        // A null label is ignored without a log entry.
        if (label == null) {
            return;
        }
        try {
            if (Labels.Origin.SHARED == Labels.Origin.from(label.getOrigin())) {
                openLabelCollection(label, notificationType);
                return;
            }
        } catch (Labels.Origin.InvalidOriginException ex) {
            // An origin string that Labels.Origin.from cannot parse does not stop the method; the
            // label falls through to the plugin-based path below as if it were not shared.
            ex.printStackTrace();
        }
        
        // The plugin is looked up through the controller's label registry and decides both the
        // activity class and the _sourceId extra that the opened screen receives.
        AbstractSource plugin = Controller.getInstance().getLabels().getPluginForLabel(
                Controller.getInstance().getConnector(), label);
        
        Class labelActivity = getLabelActivityClass(label, plugin);

        // _sourceId and _label are always set. The notification type and the montage flag are
        // added only when present, so the receiving screen finds those keys absent rather than
        // null or false.
        Intent intent = new Intent(appContext, labelActivity);
        intent.putExtra("_sourceId", plugin.getId());
        intent.putExtra("_label", label.getId());
        if (notificationType != null) {
            intent.putExtra("EXTRA_LABEL_NOTIFICATION_TYPE", notificationType);
        }
        if (isPlayingMontage) {
            intent.putExtra("MONTAGE_AUTO_PLAY", isPlayingMontage);
        }

        // With the application context stored, this branch runs. Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an Activity.
        if (!(appContext instanceof Activity)) {
            Log.info(TAG_LOG, () -> newTaskFlagMessage());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        appContext.startActivity(intent);
    }
    
    /**
     * Show a progress dialog for the given fragment activity and return the reference of
     * the progress screen so that it can be later dismissed by calling
     * closeProgressDialog()
     * 
     * @param activity
     * @param message
     */
    private int showFragmentDialog(FragmentActivity activity, final String message, boolean isCancelable, Runnable onCancelCallback) { 
        // The code is taken and returned on the calling thread, but the fragment is stored under
        // it only when the UI-thread runnable runs. A close from that thread is posted after it.
        int requestCode = nextRequestCode();
        // Without a cancel callback no listener is created. createAndShowDialog then sets the
        // fragment's cancelability from whether a listener exists, so the fragment is not
        // cancelable even when isCancelable is true.
        DialogCancelListener cl = null;
        if (onCancelCallback != null) {
            cl = new DialogCancelListener(requestCode, onCancelCallback, true);
        }
        final FragmentActivity a = activity;
        final DialogCancelListener finalCl = cl;
        a.runOnUiThread(() -> {
            createAndShowDialog(message, isCancelable, finalCl, a, requestCode);
        });
        return requestCode;
    }

    /**
     * Close a dialog identified by a requestCode and that is associated to the activity passed in the parameters 
     * @param a
     * @param requestCode
     */
    private void dismissDialog(FragmentActivity a, int requestCode) { 
        // Closes in two steps. First it dismisses the DialogFragment stored under the code. If
        // there is none, it dismisses whichever DialogFragment currently carries the "dialog" tag,
        // without checking which code it was shown under.
        Log.debug(TAG_LOG, () -> dismissingDialogMessage(requestCode));
        //check if the dialog is still stored
        try {
            // A stored ProgressDialog or AlertDialog is not a DialogFragment, so it is left in the
            // table and the tagged-fragment fallback below runs instead.
            Object od = dialogs.get(requestCode);
            if (od instanceof DialogFragment) {
                ((DialogFragment) od).dismiss();
                // If dismiss throws, the catch below swallows it, the entry stays in the table,
                // and execution continues to the tagged-fragment fallback.
                dialogs.remove(requestCode);
                return;
            }
        } catch (Exception e) {
            //not such key in the Hashtable
        }
        
        //otherwise dismiss the dialog fragment attached to the activity
        DialogFragment fragment = findDialogFragment(a);
        // Any code without a stored fragment reaches this point, including a code that was already
        // closed once.
        if (fragment != null) {
            try {
                fragment.dismiss();
            } catch (Exception e) {
                //it seems that the dialog is no longer referenced by the fragment, simply ignore
                Log.error(TAG_LOG, () -> cannotDismissFragmentDialogMessage(), e);
            }
        } else {
            Log.debug(TAG_LOG, () -> noDialogForFragmentMessage());
        }
    }

    private static String showNotificationMessage(NavigationRequest data) {
        return "Show notification " + data.getTitle();
    }

    /**
     * Used by DialogCancelListener for managed dialogs. A stored DialogFragment is unwrapped to
     * its Dialog and a stored ProgressDialog is used directly. Any other stored type, such as the
     * AlertDialog from ShowDialogRunnable, leaves d null. In that case a FragmentActivity goes to
     * dismissDialog, and any other activity leaves the entry in place.
     */
    private void dismissDialogOrFragment(Activity activity, int requestCode) {
        Object od = dialogs.get(requestCode);
        Dialog d = null;
        if (od != null) {
            if (od instanceof DialogFragment) {
                d = ((DialogFragment) od).getDialog();
            } else if (od instanceof ProgressDialog) {
                d = (ProgressDialog) od;
            }
        }
        if (d != null) {
            final int finalRequestCode = requestCode;
            Log.debug(TAG_LOG, () -> dismissSelectionMessage(finalRequestCode));
            // Only a showing dialog is dismissed, but the entry is removed either way, so a dialog
            // that was already closed by a cancel is still forgotten.
            if (d.isShowing()) {
                try {
                    d.dismiss();
                } catch (Exception e) {
                    //ignore exception removing the dialog
                }
            }
            dialogs.remove(requestCode);
        } else if (activity instanceof FragmentActivity) {
            //the dialog is a dialog fragment
            dismissDialog((FragmentActivity) activity, requestCode);
        }
    }

    
    /**
     * This method is for internal use only and it must not be used by third parties.
     * @param activity
     */
    private DialogFragment findDialogFragment(FragmentActivity activity) {
        // Looks up only the "dialog" tag that showDialogFragment uses, so at most one tracked
        // fragment dialog per activity can be found this way. A fragment under that tag that is
        // not a DialogFragment yields null.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (f instanceof DialogFragment) {
            return (DialogFragment) f;
        } else {
            return null;
        }
    }
    
    /**
     * Runs on the UI thread from showFragmentDialog. The fragment is stored under its code even
     * when showDialogFragment only parks it as pending on a paused activity, so a later close by
     * code still finds it.
     */
    private void createAndShowDialog(String message, boolean isCancelable, DialogCancelListener cl, FragmentActivity a, int requestCode) {
        DialogFragment fragment = AlertDialogFragment.AlertDialogFactory.newProgressFragment(null, message, isCancelable, cl);
        fragment.setCancelable(cl != null); //if the cancel listener is there then the dialog is cancelable
        showDialogFragment(a, fragment);
        dialogs.put(requestCode, fragment);
    }

    /**
     * The candidates are tried in this order: the floating action button, the drawer coordinator
     * layout, then android.R.id.content, which any activity with a content view has. A snackbar
     * therefore sits on the FAB when the screen has one.
     */
    private View findDialogAnchor(Activity activity) {
        return (View) SupplierUtils.firstNonNull(
                () -> findFloatingActionButton(activity),
                () -> findDrawerCoordinatorLayout(activity),
                () -> findContentView(activity)
        );
    }

    private static String runnableSetMessage(int requestCode) {
        return "Runnable set for requestCode " + requestCode;
    }

    /**
     * Gets the unique instance of the DisplayManager
     * 
     * @return ScreenNavigator
     */
    public static ScreenNavigator getDisplayManager(Context context) {
        // Constructs nothing. It returns whatever ScreenNavigator AppInitializer's getHomeScreen
        // supplies for the context.
        return AppInitializer.getInstanceCompat(context).getHomeScreen();
    }


    /**
     * The clicked view is ignored; the snackbar action just runs the command on the thread that
     * delivers the click.
     */
    private static void runAction(Runnable action, View view) {
        action.run();
    }

    private int nextRequestCode() {
        // The lock is the class object, not this instance, to match the static counter shared by
        // every instance. The post-increment returns the old value, so the first code handed out
        // is 0, then 1, 2 and so on.
        synchronized (AndroidDisplayManager.class) {
            return nextRequestCode++;
        }
    }

    /**
     * Fetched fresh from the application context on each call rather than cached.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Checks in order. Labels that support adding and removing items open AndroidAlbumView when
     * the plugin's name equals "gallery" exactly, and AndroidEditableLabelView otherwise.
     * Read-only labels open AndroidSingleHighlightView for highlights, AndroidFaceLabelView when
     * the origin string equals Labels.Origin.FACE's text, and AndroidSourceFilteredView otherwise.
     * For example, a read-only, non-highlight face label gets AndroidFaceLabelView.
     */
    private Class getLabelActivityClass(Label label, AbstractSource plugin){
        Class labelActivity;
        // Use the label's feature flags to determine the class for the activity
        if (label.isAddAndRemoveItemsSupported()) {
            //show the Gallery album screen for gallery, editable label view for the rest
            if (plugin.getName().equals("gallery")) {
                labelActivity = AndroidAlbumView.class;
            } else {
                labelActivity = AndroidEditableLabelView.class;
            }
        } else {
            if (label.isHighlight()) {
                labelActivity = AndroidSingleHighlightView.class;
            } else if (label.getOrigin().equals(Labels.Origin.FACE.toString())) {
                labelActivity = AndroidFaceLabelView.class;
            } else {
                labelActivity = AndroidSourceFilteredView.class;
            }
        }
        return labelActivity;
    }
    
    /**
     * Show a multi-choice dialog window and return its ID.
     * The negative button is only added if its caption is not null.
     * @param screen
     * @param title
     * @param body the caption of the positive button
     * @param caption the caption of the negative button
     * @param mcContent
     * @param mcCheckedElements
     * @param onMulticChoiceListener
     * @param onClickListener
     * @param onCancelListener
     * @return
     */
    private int showMultiChoiceDialog(ScreenView screen, 
                                      String title,
                                      String body,
                                      String caption,
                                      final String[] mcContent,
                                      final boolean[] mcCheckedElements,                                     
                                      final DialogInterface.OnMultiChoiceClickListener onMulticChoiceListener,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnClickListener onCancelListener) {
        // Fragment activities get a custom-view fragment whose buttons are built by
        // createMultiChoiceView. Other activities get a platform AlertDialog shown as a managed
        // dialog under the same code. Only the platform path stores the dialog in the table; the
        // fragment path relies on the "dialog" tag for closing.
        int requestCode = nextRequestCode();
        
        Activity a = screen.getScreenActivity();
        if (a instanceof FragmentActivity) {
            
            // MultiChoiceContent carries the request code, so the fragment's Save and Cancel
            // buttons can close the dialog by that code.
            showDialogFragment((FragmentActivity) screen.getScreenActivity(), 
                    AlertDialogFragment.AlertDialogFactory.newCustomViewFragment(new MultiChoiceContent(title, mcContent, mcCheckedElements, requestCode, 
                            body, caption, onMulticChoiceListener, onClickListener, onCancelListener), null));
        
        } else {
            // The value 18 goes into createAlertTitle's maxTitleLines parameter, which is used as
            // the title's text size. The platform list reports checks straight to
            // onMulticChoiceListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(a)
                    .setCustomTitle(createAlertTitle(a, title, null, 18, null))
                    .setMultiChoiceItems(mcContent, mcCheckedElements, onMulticChoiceListener)
                    .setPositiveButton(body, onClickListener);
            
            //cancel listener is optional
            if (caption != null) {
                builder.setNegativeButton(caption, onCancelListener);
            }
            
            // ShowDialogRunnable creates the dialog on the UI thread, stores it under the code and
            // calls showDialog. Activity.showDialog asks the activity's onCreateDialog for that
            // code, which can fetch the stored dialog through getDialog.
            final ShowDialogRunnable sdr = new ShowDialogRunnable(a, builder, requestCode);
            a.runOnUiThread(sdr);
        }
        return requestCode;
    }
    
    /**
     * A null activity, as closeScreen can pass when a screen has no activity, is ignored.
     */
    private void finishActivity(Activity a) { 
        if (a != null) {
            a.finish();
        }
    }
   
    /**
     * This method is for internal use only and it must not be used by third parties.
     * @param data
     * @param intent
     */
    private void copyExtrasToIntent(NavigationRequest data, Intent intent){
        // A null extras map would throw here. An empty map skips the loop.
        if (data.getExtras().size() > 0){
            Map<String, Object> params = data.getExtras();
            
            // For each key, the first typed getter of data that reports a value picks the cast and
            // the putExtra overload: String, then Boolean, Integer, Long, and finally
            // Serializable. A key that no getter reports is left out. Testing the specific types
            // first keeps them from being stored as plain Serializable, since all four are
            // Serializable too.
            for (Map.Entry<String, Object> entry: params.entrySet()){
                String key = entry.getKey();
                if (data.getStringExtra(key) != null){
                    intent.putExtra(key, (String)entry.getValue());
                }
                else if (data.getBooleanExtra(key) != null){
                    intent.putExtra(key, (Boolean)entry.getValue());
                }
                else if (data.getIntegerExtra(key) != null){
                    intent.putExtra(key, (Integer)entry.getValue());
                }        
                else if (data.getLongExtra(key) != null){
                    intent.putExtra(key, (Long)entry.getValue());
                }
                else if (data.getSerializableExtra(key) != null){
                    intent.putExtra(key, (Serializable)entry.getValue());
                }
            }
        }
    }

    private static String showingCroutonMessage(String message) {
        return "Showing crouton with text: \"" + message + "\"";
    }

    /**
     * Runs the click action of the crouton content and hides the crouton
     * if the action was handled.
     */
    private static void onCroutonClick(Activity a, CroutonContent croutonContent, Crouton crouton, View v) {
        // The crouton is hidden only when the activity is a ScreenView and accepts returns
        // true.
        if (a instanceof ScreenView &&  croutonContent.accepts((ScreenView)a)) {
            crouton.hide();
        }
    }
    
    /**
     * The close button runs the content's action on the screen and then hides the crouton. On an
     * activity that is not a ScreenView it does neither, and the crouton stays.
     */
    private static void onCroutonCloseClick(Activity a, CroutonContent croutonContent, Crouton crouton, View v) {
        if (a instanceof ScreenView) {
            croutonContent.run((ScreenView)a);
            crouton.hide();
        }
    }

    /**
     * This method is for internal use only and it must not be used by third parties.
     * @param a
     * @param requestCode
     * @param listener
     * @param v
     */
    private void onMultiChoiceSave(FragmentActivity a, int requestCode, DialogInterface.OnClickListener listener, View v) {
        //find the dialog using the activity on which it is displayed
        Dialog d = findDialogFragment(a).getDialog();
        // The Dialog was captured before this dismiss, so the positive listener still receives it
        // after the fragment closes. The clicked view is not used.
        dismissDialog(a, requestCode);
        listener.onClick(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * This method is for internal use only and it must not be used by third parties.
     * @param a
     * @param requestCode
     * @param listener
     * @param v
     */
    private void onMultiChoiceCancel(FragmentActivity a, int requestCode, DialogInterface.OnClickListener listener, View v) {
        // Same order as the save path: capture the dialog, close it by code, then notify.
        Dialog d = findDialogFragment(a).getDialog();
        dismissDialog(a, requestCode);
        // The negative listener is optional. showMultiChoiceScreenDialog passes null when no
        // negative label was given, and then the dialog just closes.
        if (listener != null) {
            listener.onClick(d, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Only a snackbar view inside a CoordinatorLayout gets wider margins. Left, right and bottom
     * each grow by common_padding rounded to whole pixels, and top stays. For example, a 16.4px
     * padding on zero margins gives 16, 0, 16, 16.
     */
    private void applyCroutonMargins(View viewCrouton) {
        if (viewCrouton.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            final ViewGroup.MarginLayoutParams f = (CoordinatorLayout.LayoutParams) viewCrouton.getLayoutParams();
            int maxWidth = Math.round(appContext.getResources().getDimension(R.dimen.common_padding));
            f.setMargins(f.leftMargin + maxWidth,
                    f.topMargin,
                    f.rightMargin + maxWidth,
                    f.bottomMargin + maxWidth);
            viewCrouton.setLayoutParams(f);
        }
    }


    /**
     * Builds and shows a managed ProgressDialog on the UI thread for activities that are not
     * FragmentActivity. It records the dialog in the shared table under the code that
     * showProgressDialog returned.
     */
    public class ProgressDialogRunnable implements Runnable{
        private Activity owner;
        private int requestCode;
        private String message;
        private boolean isCancelable;
        private Runnable onCancelCallback;
        
        public ProgressDialogRunnable(Activity a, int requestCode, String message, boolean isCancelable,
                Runnable onCancelCallback) {
            
            this.owner = a;
            this.requestCode = requestCode;
            this.message = message;
            this.isCancelable = isCancelable;
            this.onCancelCallback = onCancelCallback;
        }
        
        private String getProgressMessage() {
            return "Showing progress dialog: " + requestCode;
        }

        @Override
        public void run() {
            Log.debug(TAG_LOG, () -> getProgressMessage());
            DialogCancelListener cl = null;
            ProgressDialog dialog = new ProgressDialog(owner);
            dialog.setMessage(message);
            // isCancelable doubles as the indeterminate flag and picks the style. True gives an
            // indeterminate spinner. False gives a horizontal bar that setProgressMax and
            // setProgressValue drive.
            dialog.setIndeterminate(isCancelable);
            
            //a determinate dialog shows a horizontal progress bar
            dialog.setProgressStyle(!isCancelable ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
            // Cancelling by back press or outside touch is allowed only when a callback exists,
            // whatever isCancelable says. The listener then closes the dialog through
            // dismissDialogOrFragment before running the callback.
            if (onCancelCallback != null) {
                cl = new DialogCancelListener(requestCode, onCancelCallback, false);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(cl);
            } else {
                dialog.setCancelable(false);
            }
            // The dialog is stored before showDialog because showDialog calls onCreateDialog
            // synchronously the first time a code is shown, and that lookup needs the entry.
            dialogs.put(requestCode, dialog);
            owner.showDialog(requestCode);
        }
    }
    
    /**
     * Turns a builder into an AlertDialog on the UI thread, attaches AlertDialogFragment's repaint
     * listener, stores the dialog under its code, and shows it as a managed dialog.
     */
    private class ShowDialogRunnable implements Runnable{
        //if the builder is null then this dialog is shown
        private Dialog dialog;
        private Activity activity;
        private int requestCode;
        private AlertDialog.Builder builder;
        
        public ShowDialogRunnable(Activity a, AlertDialog.Builder builder, int requestCode) {
            this.activity = a;
            this.requestCode = requestCode;
            this.builder = builder;
        }
        
        private String getDialogMessage() {
            return "Showing dialog: " + requestCode;
        }
        
        @Override
        public void run() {
            Log.debug(TAG_LOG, () -> getDialogMessage());
            // The builder is created here, not in the caller, so dialog creation happens on the UI
            // thread.
            if (builder != null) {
                AlertDialog alertDialog = builder.create();
                AlertDialogFragment.attachRepaintListener(alertDialog);
                dialogs.put(requestCode, alertDialog);
            }  else if (dialog != null) {
                AlertDialogFragment.attachRepaintListener(dialog);
                dialogs.put(requestCode, dialog);
            }
            
            activity.showDialog(requestCode);
        }
    }
    
    /**
     * Adapts one checkbox's change to the multi-choice listener, passing the row's index and its
     * new state. The DialogInterface argument is null because the checkboxes live in a custom
     * view, not in an AlertDialog list.
     */
    private static class MultiChoiceCheckListener implements CompoundButton.OnCheckedChangeListener { 
        
        private DialogInterface.OnMultiChoiceClickListener listener;
        private int index;
        
        public MultiChoiceCheckListener(DialogInterface.OnMultiChoiceClickListener listener, int index) {
            this.listener = listener;
            this.index = index;
        }
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // listener comes from the onItemChecked method reference in
            // showMultiChoiceScreenDialog, the only path that builds these rows.
            listener.onClick(null, index, isChecked);
        }
    }
    
    /**
     * On cancel it first closes and forgets the dialog, then runs the caller's callback, so the
     * callback runs with the dialog already gone. isFragmentDialog, fixed at construction, chooses
     * between the fragment path and the managed-dialog path.
     */
    private class DialogCancelListener implements DialogInterface.OnCancelListener{
        private int requestCode;
        private Runnable callback;
        private boolean isFragmentDialog;
        
        public DialogCancelListener(int requestCode, Runnable callback, boolean isFragmentDialog) {
            this.requestCode = requestCode;
            this.callback = callback;
            this.isFragmentDialog = isFragmentDialog;
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {
            // A Dialog built with an Activity context records that activity as its owner. A
            // DialogInterface that is not a Dialog leaves activity null.
            Activity activity = null;
            if (dialog instanceof Dialog) {
                activity = ((Dialog) dialog).getOwnerActivity();
            } 
            // Fragment dialogs go straight to dismissDialog. Managed dialogs use
            // dismissDialogOrFragment, which handles a stored ProgressDialog directly.
            if (isFragmentDialog) {
                dismissDialog((FragmentActivity) activity, requestCode);
            } else {
                dismissDialogOrFragment(activity, requestCode);
            }
            // The callback runs after the close and outside any try, so an exception it throws
            // reaches the dialog's cancel dispatch.
            callback.run();
        }
    }

    /**
     * Holds the arguments of showMultiChoiceDialog so AlertDialogFragment can build the title and
     * content views for the FragmentActivity it is attached to. It provides no input view.
     */
    private class MultiChoiceContent implements AlertDialogFragment.AlertViewProvider {
        public MultiChoiceContent(String title, String[] mcContent, boolean[] mcCheckedElements, int requestCode, 
                String body, String caption, DialogInterface.OnMultiChoiceClickListener multiChoiceListener,
                DialogInterface.OnClickListener positiveListener, 
                DialogInterface.OnClickListener negativeListener) {
            this.title = title;
            this.items = mcContent;
            this.checked = mcCheckedElements;
            this.requestCode = requestCode;
            // body becomes the positive label and caption the negative one, the same mapping as
            // the platform AlertDialog path.
            this.positiveLabel = body;
            this.negativeLabel = caption;
            this.multiChoiceListener = multiChoiceListener;
            this.positiveListener = positiveListener;
            this.negativeListener = negativeListener;
        }
        
        private String title;
        private String [] items;
        private boolean[] checked;
        private int requestCode;
        private String positiveLabel;
        private String negativeLabel;
        private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        @Override
        public View createContentView(FragmentActivity activity) {
            // Delegates to the outer createMultiChoiceView, whose buttons close the dialog by the
            // stored request code.
            return createMultiChoiceView(activity, this.items, this.checked, this.requestCode, this.positiveLabel, this.negativeLabel, 
                    this.multiChoiceListener, this.positiveListener, this.negativeListener);
        }

        @Override 
        public View createTitleView(FragmentActivity activity) {
            // Passes 18 as the title text size, with no watermark and no note.
            return createAlertTitle(activity, this.title, null, 18, null);
        }

        @Override
        public View createInputView(FragmentActivity activity, EditText input) {
            // This dialog has no text input, so no input view is supplied.
            return null;
        }
    }

    @Override
    public void clearAllCroutons(Activity activity) {
        // Crouton.cancelAllCroutons is global, not tied to this activity; the activity only
        // supplies the UI thread to run it on.
        activity.runOnUiThread(Crouton::cancelAllCroutons);
    }
    
    public void showDialogFragment(FragmentActivity a, DialogFragment f) {
        // A paused ScreenBasicFragmentActivity gets the fragment through setPendingDialogFragment,
        // and the method returns without any transaction. Other activity types are shown right
        // away whatever their state.
        if (a instanceof ScreenBasicFragmentActivity)     {
            ScreenBasicFragmentActivity screenBasicFragmentActivity = (ScreenBasicFragmentActivity) a;
            if (screenBasicFragmentActivity.isPaused()) {
                screenBasicFragmentActivity.setPendingDialogFragment(f);
                return;
            }
        }

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
        DialogFragment prev = findDialogFragment(a);
        if (prev != null) {
            try {
                ft.remove(prev);
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> fragmentClosedMessage());
            }
        }

        // show adds the fragment under the "dialog" tag that findDialogFragment and the close
        // fallbacks look up, and commits the transaction that also removes the previous one.
        f.show(ft, "dialog");
    }
 
    @Override
    public int showProgressDialog(ScreenView screen, String title) {
        // The title is used as the message. isCancelable true gives a spinner on the managed path,
        // but with no cancel callback neither path lets the user cancel it. A null screen returns
        // -1.
        return showScreenDialog(screen, title, true);
    }
    
    /**
     * Show a push notification.
     * Show a system notification with a simple message in it.
     */
    @Override
    public void showNotification(
            NavigationRequest data,
            NotificationAnalytics.Events analtyicsEvents) {
        
        // Both guards log and return without posting anything.
        if (appContext == null) {
            Log.info(TAG_LOG, () -> nullContextNotificationMessage());
            return;
        }
        
        if (data == null) {
            Log.info(TAG_LOG, () -> nullNotificationDataMessage());
            return;
        }
        
        Log.debug(TAG_LOG, () -> showNotificationMessage(data));

        // A non-zero index is used as the drawable resource as given. With index 0, code 12 forces
        // the app logo; otherwise order 1 or 2 gives the platform error icon and any other order
        // gives the logo. For example, index 0, code 5, order 2 gives stat_notify_error.
        int notificationIcon = data.getIndex();
        
        // Show the official logo only
        if(notificationIcon == 0 && 
                data.getCode() == 12){
                notificationIcon = R.drawable.ic_logo_notify;
        }

        if (notificationIcon == 0) {
            switch (data.getOrder()) {
                case 1:
                case 2:
                    //Show error icon
                    notificationIcon = android.R.drawable.stat_notify_error;
                    break;
                default:
                    //By default show the generic logo
                    notificationIcon = R.drawable.ic_logo_notify;
                    break;
            }
        }
        // Timestamp the notification displays, taken when it is built.
        long when = System.currentTimeMillis();

        // The subtitle becomes the ticker, the title becomes the content title, and the message
        // becomes the body text.
        String contentText = data.getSubtitle();
        String contentTitle = data.getTitle();
        String message = data.getMessage();

        Intent intent;

        // Compute the intent that must be used by the notification
        // This could be
        // - a list of screens
        // - a single Activity
        // - the default screen (SplashScreen)
        PendingIntent launchIntent;
        
        // A payload, when present, is read as a Vector of Controller.ScreenID and takes precedence
        // over the target class. The splash screen is used when neither is set.
        Class activity = data.getTargetClass();
        Vector screens = (Vector)data.getPayload();

        TaskStackBuilder notificationStackBuilder = TaskStackBuilder.create(appContext);
        if (screens != null) {
            // Each screen id becomes one intent in the back stack, in vector order. The last id is
            // the screen opened, and Back walks through the earlier ones. Every intent gets the
            // same extras.
            for (int i = 0;i < screens.size();++i) {
                final int index = i;
                Log.debug(TAG_LOG, () -> screens.toString());
                intent = new Intent(appContext, getScreenClass(((Controller.ScreenID)screens.elementAt(index))));
                copyExtrasToIntent(data, intent);
                // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the screen and drops
                // the activities above it instead of stacking a duplicate.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationStackBuilder.addNextIntent(intent);
            }
            // Click analytics are attached to the stack before the PendingIntent is made, so they
            // travel with the launch.
            NotificationAnalytics.addClickToStack(analtyicsEvents, notificationStackBuilder);
            // FLAG_IMMUTABLE exists only from API 23, hence the version split. FLAG_CANCEL_CURRENT
            // cancels any matching PendingIntent with request code 0 and creates a fresh one
            // carrying the current extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                launchIntent = notificationStackBuilder
                        .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                launchIntent = notificationStackBuilder
                        .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        } else if (activity != null) {
            // The single-activity path puts the click events on the intent itself rather than on a
            // task stack.
            intent = new Intent(appContext, activity);
            copyExtrasToIntent(data, intent);
            NotificationAnalytics.putClickEvents(analtyicsEvents, intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                launchIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                launchIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        } else {
            // The fallback opens the class that getScreenClass maps to SPLASH_SCREEN_ID,
            // AndroidHomeScreen, and sets no launch flags.
            intent = new Intent(appContext, getScreenClass(Controller.ScreenID.SPLASH_SCREEN_ID));
            copyExtrasToIntent(data, intent);
            NotificationAnalytics.putClickEvents(analtyicsEvents, intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                launchIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                launchIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        }

        // Runs when the user removes the notification, so NotificationAnalytics can record the
        // dismissal.
        PendingIntent deleteIntent = createAnalyticsIntent(analtyicsEvents);

        String channelId;
        // A request without a channel goes to DEFAULT_NOTIFICATION_CHANNEL. The provider is
        // created anew on each notification.
        ChannelIdProvider.Channel channel = data.getChannel();
        if (channel != null) {
            channelId = ChannelIdProvider.create(appContext, channelIdSource).getChannelId(channel);
        } else {
            channelId = ChannelIdProvider.create(appContext, channelIdSource).getChannelId(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);

        //Mark the notification as persistent
        boolean isPersistent = data.isModal();
        // The accent color is read from the notification_background_color resource.
        builder.setColor(
                appContext.getResources().getColor(R.color.notification_background_color)
        );

        builder.setContentIntent(launchIntent)
                .setDeleteIntent(deleteIntent)
                .setSmallIcon(notificationIcon)
                .setTicker(contentText)
                .setWhen(when)
                .setAutoCancel(!isPersistent)
                .setOngoing(isPersistent)
                .setContentTitle(contentTitle)
                .setContentText(message);

        Notification notification;

        // With an icon, the bitmap is both the large icon and the big picture, and
        // bigLargeIcon(null) hides the large icon while expanded so the picture shows alone.
        // Without one, BigTextStyle lets a long message expand past one line.
        if(data.getIcon() != null) {
            notification = builder
                    .setLargeIcon(data.getIcon())
                    .setStyle(new NotificationCompat.BigPictureStyle().bigLargeIcon(null)
                            .bigPicture(data.getIcon())
                            .setBigContentTitle(contentTitle)
                            .setSummaryText(message))
                    .build();
        } else {
            notification = builder
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message)
                            .setBigContentTitle(contentTitle))
                    .build();
        }

        // DEFAULT_ALL adds the default sound, vibration and lights, and only for cancellable
        // requests.
        if (data.isCancellable()) {
            notification.defaults = Notification.DEFAULT_ALL;
        }

        // The notification id is the id of the notification data
        getNotificationManager().notify(data.getCode(), notification);

        // Shown tracking runs only after notify. A later request with the same code replaces this
        // notification instead of adding a second one, and cancelNotification and
        // isNotificationShowing use that code.
        NotificationAnalytics.trackShown(analtyicsEvents, notification, appContext);
    }
    
    /**
     * A null activity or an empty message shows nothing, and a null message throws on isEmpty. The
     * toast uses the application context; the activity only supplies the UI thread.
     */
    public void showToastOnUiThread(Activity a, final String message) {
        if (a != null && !message.isEmpty()) {
            a.runOnUiThread(() -> showToastMessage(message));
        }
    }
    
    @Override   
    public void showScreenWithArgs(Controller.ScreenID screenId, ScreenView s, Map<String, Object> parameters) {
                
        // The bundle is built first. An unmapped screen id returns before it is used, and a screen
        // that is not an Activity starts nothing.
        Bundle bundle = toBundle(parameters);

        // Find the Class of the activity corresponding to this screen
        Class<? extends ScreenView> screenClass = getScreenClass(screenId);
        if (screenClass == null) {
            return;
        }

        if(s instanceof  Activity) {
            Activity activity = (Activity) s;

            Intent intent = new Intent(activity, screenClass);
            intent.putExtras(bundle);
            // The screen id's ordinal doubles as the request code, so the caller's
            // onActivityResult can tell which screen returned.
            activity.startActivityForResult(intent, screenId.ordinal());
        }
    }

    /**
     * Show a progress dialog with the given message and return its ID.
     * @param message
     * @param isCancelable
     * @param onCancelCallback
     */
    public int showProgressDialog(final Activity a, final String message,
            boolean isCancelable, Runnable onCancelCallback) {

        // Fragment activities get a DialogFragment through showFragmentDialog, and other
        // activities get a managed ProgressDialog. Either way the returned code is what
        // closeDialog and closeProgressDialog need.
        if (a instanceof FragmentActivity) {
            return showFragmentDialog((FragmentActivity) a, message, isCancelable, onCancelCallback); 
        } else { //default behavior -> display a progress screen that will be removed by
            //closeProgressDialog()
            int requestCode = nextRequestCode();
            final ProgressDialogRunnable pdr = new ProgressDialogRunnable
            (a, requestCode, message, isCancelable, onCancelCallback);
            
            a.runOnUiThread(pdr);
            return requestCode;            
        } 
    }
    
    
    /** 
     * Close a screen by finishing its activity.
     * @param screen
     */
    @Override
    public void closeScreen(ScreenView screen) { 
        // A null screen is ignored, and finishActivity also ignores a screen whose
        // getScreenActivity is null.
        if (screen != null) {
            finishActivity(screen.getScreenActivity());
        }
    }
    
    public int showScreenDialog(ScreenView s, final String message, boolean isCancelable) {
        // Passes no cancel callback, so the user cannot cancel this dialog.
        return showScreenDialogWithCallback(s, message, isCancelable, null);
    }
    
    /**
     * Closes the progress dialog identified by the requestCode on the given screen.
     * @param screen
     * @param requestCode
     */
    @Override
    public void closeProgressDialog(ScreenView screen, final int requestCode) { 
        
        // Logs a warning and returns for a null screen.
        if (screen == null) {
            Log.warn(TAG_LOG, () -> cannotDismissProgressScreenNullMessage());
            return;
        }
        // Closing is delegated to closeDialog, which handles both fragment dialogs and managed
        // dialogs.
        closeDialog(screen.getScreenActivity(), requestCode);
    }
    
    /**
     * Show the progress screen and an optional callback if the dialog is cancelable
     * @param s
     * @param message
     * @param isCancelable
     * @param onCancelCallback
     */
    public int showScreenDialogWithCallback(ScreenView s, final String message, boolean isCancelable, Runnable onCancelCallback) { 
        
        // Returns -1 for a null screen. Counter codes start at 0, so -1 names no dialog until the
        // counter wraps.
        if (s == null) {
            Log.warn(TAG_LOG, () -> nullScreenProgressMessage());
            return -1;
        }
        
        return showProgressDialog(s.getScreenActivity(), message, isCancelable, onCancelCallback); 
    }

    /**
     * Get the class of the screen given its screen ID.
     * If it is null it might mean that the screen is not present.
     * @param screenId
     * @return The class of the screen. It might be null if the screen is not present.
     */
    @Override
    public Class<? extends ScreenView> getScreenClass(Controller.ScreenID screenId) { 
        // A null screenId throws NullPointerException when the switch reads it. Ids without a case
        // log an error and return null, and startScreenActivity and showScreenWithArgs then start
        // nothing.
        switch(screenId) {
            case SETTINGS_SCREEN_ID:
                return AndroidSettingsScreen.class;
            case SPLASH_SCREEN_ID:
                return AndroidHomeScreen.class;
            case LOGIN_SCREEN_ID:
                return AndroidLoginScreen.class;
            case SIGNUP_SCREEN_ID:
                return AndroidSignupScreen.class;
            case EMAIL_REQUEST_SCREEN_ID:
                return AndroidEmailRequestScreen.class;
            case TERMS_OF_SERVICE_SCREEN_ID:
                return AndroidTermsOfServiceScreen.class;
            case ABOUT_SCREEN_ID:
                return AboutActivity.class;
            case SELECTIVE_UPLOAD_SCREEN_ID:
                return AndroidSelectiveUploadScreen.class;
            case SERVICE_AUTHENTICATOR_SCREEN_ID:
                return AndroidServiceAuthenticatorScreen.class;
            case HOME_SCREEN_ID:
                return AndroidMainScreen.class;
            case WELCOME_SCREEN_ID:
                return AndroidWelcomeScreen.class;
            case ONBOARDING_SCREEN_ID:
                return OnboardingActivity.class;
            case ACCOUNT_SETTINGS_SCREEN_ID:
                return AndroidAccountSettingsScreen.class;
            case CHOOSE_SUBSCRIPTION_SCREEN_ID:
                return AndroidChooseSubscriptionScreen.class;
            case RECEIVE_SHARE_SCREEN_ID:
                return AndroidReceiveShare.class;
            case OAUTH2_WEBVIEW_SCREEN_ID:
                return AndroidOAuth2WebViewScreen.class;   
            // No fixed class for this id: showPreviewer picks the item screen from the source
            // plugin and uses this id only as its request code.
            case OPEN_ITEM_SCREEN_ID:
                Log.error(TAG_LOG, () -> screenNeedsSourcePluginMessage(screenId));
                return null;
            case LABEL_PICKER_SCREEN_ID:
                return AndroidLabelPickerScreen.class;
            case SAVE_TO_SCREEN_ID:
                return AndroidSaveToScreen.class;
            case TRACK_PLAYBACK_QUESTION_SCREEN_ID:
                return TrackPlaybackQuestion.class;
            case WEB_VIEW_SCREEN_ID:
                return NoCookieCallbackWebView.class;
            case SERVICE_SETTINGS_SCREEN_ID:
                return AndroidServiceSettingsScreen.class;
            case SERVICE_VIEW_CONNECTION_SCREEN_ID:
                return AndroidServiceViewConnectionScreen.class;
            case SECURE_STUFF_SCREEN_ID:
                return AndroidSecureStuffScreen.class;
            case DEBUG_TOOL_ID:
                return AndroidDebugToolScreen.class;
            case WEBVIEW_ERROR_SCREEN_ID:
                return WebviewGenericError.class;
            case MY_CONNECTIONS_SCREEN_ID:
                return AndroidMyConnectionsScreen.class;
            case INVITE_FAMILY_MEMBERS_SCREEN_ID:
                return AndroidFamilyInviteScreen.class;
            case INTRODUCE_YOURSELF_SCREEN_ID:
                return IntroduceYourselfEditProfileActivity.class;
            case BASIC_EDIT_PROFILE_SCREEN_ID:
                return SimpleEditProfileActivity.class;
            case EXPAND_PHONE_SCREEN_ID:
                return ExpandPhoneActivity.class;
            case WATCHFOLDER_SELECTION_SCREEN_ID:
                return AndroidWatchfolderSelectionScreen.class;
            case CONTACTS_SCREEN_ID:
                return AndroidContactsScreen.class;
            case CONFIGURATION_SCREEN_ID:
                return AndroidConfigurationScreen.class;
            case SEARCH_SCREEN_ID:
                return AndroidSearchScreen.class;
            case SEARCH_SCREEN_GALLERY_ID:
                return AndroidSearchScreenGallery.class;
            case SEARCH_SCREEN_FILES_ID:
                return AndroidSearchScreenFilesAndAudio.class;
            case SOURCE_FILTERED_VIEW_SCREEN_ID:
                return AndroidSourceFilteredView.class;
            case LABELS_SCREEN:
                return AndroidLabelsScreen.class;
            case COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID:
                return AndroidCollectionMediaItemPreview.class;
            case COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID:
                return AndroidCollectionFileItemPreview.class;
            case ALBUM_COLLECTION_SCREEN_ID:
                return AndroidAlbumCollectionScreen.class;
            case SET_COLLECTION_SCREEN_ID:
                return AndroidSetCollectionScreen.class;    
            case SHARED_LABEL_SCREEN_ID:
                return SharedLabelScreen.class;
            case LABEL_MEMBERS_SCREEN_ID:
                return AndroidLabelMembersScreen.class;    
            case PIC_OF_THE_DAY_PREVIEW_SCREEN_ID:
                return AlveLinItemPreviewerScreen.class;
            case SMS_BACKUP_SCREEN:
                return AndroidSmsBackupScreen.class;
            case PICK_ITEMS_FROM_SOURCE_SCREEN_ID:
                return AndroidPickItemsFromSource.class;
            case CALL_LOG_BACKUP_SCREEN:
                return AndroidCallLogBackupScreen.class;
            case APP_LIST_BACKUP_SCREEN :
                return AndroidAppListBackupScreen.class;
            case APP_LIST_RESTORE_SCREEN:
                return AndroidAppListRestoreScreen.class;
            case PROMOTED_PLAN_SCREEN_ID:
                return AndroidPromotedPlanScreen.class;
            case RALVIREX_LOGIN_SCREEN:
                return RalviRexLoginScreen.class;
            case FAMILY_INVITATION_INTERMEDIATE_SCREEN:
                return FamilyIntermediateScreen.class;
            case PRIVACY_WEBVIEW:
                return PrivacyWebViewScreen.class;
            case DOCS_SCREEN:
                return DocsScreen.class;
            case MUSIC_SCREEN:
                return MusicScreen.class;
            case FOLDERS_SEARCH_SCREEN:
                return FoldersSearchScreen.class;
            case FOLDERS_PICKER:
                return FoldersPickerScreen.class;
            case BLOG_SCREEN:
                return MainBlogActivity.class;
            case FAMILY_SCREEN:
                return FamilyActivity.class;
            case FOLDER_LINKS_SCREEN_ID:
                return FolderLinksScreen.class;
			case FOLDER_SCREEN_ID:
                return FoldersScreen.class;
            case POTD_PREVIEW_SCREEN_ID:
                return POTDPreviewActivity.class;
            case PUZZLE_SCREEN_ID:
                return PuzzleActivity.class;
            case MARKETING_FRAMES_SCREEN_ID:
                return MarketingFramesScreen.class;
            case SELECT_DEVICE_BACKUP_SCREEN_ID:
                return SelectDeviceBackupScreen.class;
            case MANUAL_BACKUP_SCREEN_ID:
                return ManualBackupActivity.class;
            case SUBSCRIPTION_PLAN_UPDATE_CONFIRMATION_SCREEN_ID:
                return SubscriptionPlanUpdateConfirmationActivity.class;
            default:
                Log.error(TAG_LOG, () -> unknownScreenMessage(screenId));
                return null;
        }
    }
    
    /**
     * This method should be used in case no callback data is required. It simply checks for network connection
     * and displays a title if it is not available, and carries on with its own code if it is available.
     * @param activity The callback activity where the title must be displayed
     * @param title The title to display if there is no connection
     * @return A boolean indicating whether the caller can carry on or not.
     */
    @Override
    public boolean isConnectedOrToast(Activity activity, String title) {
        // Offline, the title is toasted on the given activity's UI thread, and false tells the
        // caller to stop.
        if (!ServiceLocator.getFeatureFlags().isConnected()) {
            showToastOnUiThread(activity, title);
            Log.debug(TAG_LOG, () -> connectionUnavailableActivityMessage());
            return false;
        }
        Log.debug(TAG_LOG, () -> connectionAvailableActivityMessage());
        return true;
    }

    /**
     * With clearTop, IntentFlags.applyClearFlags is applied to the intent. The launch uses the
     * application context.
     */
    public void showScreenWithSource(Controller.ScreenID screenId, String action, Set<String> categories, boolean clearTop) {
        Class<? extends ScreenView> screenClass = getScreenClass(screenId);
        startScreenActivity(screenClass, action, categories, null, clearTop);
    }

    @Override
    @Deprecated
    public int showTimedDialogWithCancel(ScreenView s, String msg, Runnable yesCommand, Runnable noCommand, long timeout) {
        return showOkCancelDialog(s, msg, yesCommand, appContext.getString(R.string.dialog_ok), noCommand, appContext.getString(R.string.dialog_cancel),null, timeout);
    }
    
    public void showScreenWithParams(Controller.ScreenID screenId, Map<String, Object> params, boolean clearTop) {
        // toBundle drops values of unsupported types, and an unmapped id starts nothing.
        Bundle bundle = toBundle(params);
        Class<? extends ScreenView> screenClass = getScreenClass(screenId);      
        startScreenActivity(screenClass, null, null, bundle, clearTop);
    }

    @Override
    public void showPreviewer(RefreshablePlugin source, ListRequestBuilder query, int position, ScreenResult sr) {
        // Uses a default PreviewerOption.
        PreviewerOption po = new PreviewerOption();
        showPreviewer(source, query, position, sr, po);
    }

    public void startActivityWithBundle(Class<? extends ScreenView> screenClass, Bundle bundle) {
        // Through openScreenClass, IntentFlags.applyClearFlags is applied only when the class is
        // AndroidMainScreen.
        openScreenClass(screenClass, null, null, bundle);
    }

    @Override
    public void showScreenForItem(Controller.ScreenID screenId, RefreshablePlugin source) {
        // A null source leaves the bundle empty, so the screen gets no
        // REFRESHABLE_PLUGIN_ID_PARAM.
        Bundle bundle = new Bundle();
        if (source != null) {
            bundle.putInt("REFRESHABLE_PLUGIN_ID_PARAM", source.getId());
        }
        startActivityWithBundle(getScreenClass(screenId), bundle);
    }
    
    public void startScreenActivity(Class<? extends ScreenView> screenClass, String action,
            Set<String> categories, Bundle bundle, boolean clearTop) {     
        // A null class, as getScreenClass returns for unknown ids, starts nothing.
        if (screenClass != null) {
            Intent intent = createScreenIntent(screenClass, action, categories, bundle, clearTop);
            appContext.startActivity(intent);
        }
    }

    @Override
    public boolean isNotificationShowing(int requestCode) {
        // Matches by notification id only, ignoring tags. getActiveNotifications exists from API
        // 23, so older versions answer false, and any error is logged and also answers false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] sbNs = getNotificationManager().getActiveNotifications();
                for (StatusBarNotification sbN : sbNs) {
                    if (sbN.getId() == requestCode) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> emptyMessage(), e);
        }
        return false;
    }

    /**
     * Show a screen from a fragment with parameters.
     */
    public void showScreenFromFragment(Controller.ScreenID screenId, Fragment fragment, Map<String, Object> parameters) {
        // The fragment starts the activity, so the result returns to the fragment's
        // onActivityResult under the screen id's ordinal.
        Bundle bundle = toBundle(parameters);

        // Find the Class of the activity corresponding to this screen
        Class<? extends ScreenView> screenClass = getScreenClass(screenId);
        if (screenClass == null) {
            return;
        }

        Intent intent = new Intent(fragment.getContext(), screenClass);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, screenId.ordinal());
    }

    @Override
    public void enableNotifications() {
        // Only logs a warning; nothing is re-enabled here.
        Log.warn(TAG_LOG, () -> enableNotificationsLabel());
    }
    
    /**
     * Gallery labels open the album collection screen with the cover id and item count. Labels of
     * other plugins open the set collection screen. Both get the label's guid, name and origin,
     * plus the notification type when it is given.
     */
    protected void openLabelCollection(Label label, String notificationType) { 
        
        // Offline, isConnectedOrToast returns false after showing its toast, so no collection screen
        // opens.
        if (this.isConnectedOrToast()) {
            
            Bundle b = new Bundle();

            AbstractSource plugin = Controller.getInstance().getLabels().getPluginForLabel(Controller.getInstance().getConnector(), label);
            Controller.ScreenID screenId;
            // The same exact "gallery" name test as getLabelActivityClass chooses album versus
            // set.
            if (plugin.getName().equals("gallery")) {
                screenId = Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID;
                b.putLong("EXTRA_ALBUM_COVER_ID", label.getCoverId());
                b.putInt("EXTRA_ALBUM_ITEMS_COUNT", label.getItemsCount());
            } else {
                screenId = Controller.ScreenID.SET_COLLECTION_SCREEN_ID;
            }
            b.putString("EXTRA_LABEL_ID", label.getGuid());
            b.putString("EXTRA_LABEL_NAME", label.getName());
            b.putString("EXTRA_LABEL_ORIGIN", label.getOrigin());
            if (notificationType != null) {
                b.putString("EXTRA_LABEL_NOTIFICATION_TYPE", notificationType);
              }
            this.showScreenBundle(screenId, b);
        } 
    }

    @Override
    public void showScreenBundle(Controller.ScreenID screenId, Bundle bundle) {
        // Goes through startActivityWithBundle, so an unmapped id starts nothing.
        startActivityWithBundle(getScreenClass(screenId), bundle);
    }

    public void showSnackbarOnView(View view, String title, String actionLabel, Runnable command) {
        // Passes no dismiss command, so a dismissal runs nothing extra.
        showSnackbar(view, title, actionLabel, command, null);
    }
    
    @Override
    public boolean isConnectedOrToast() {
        // This is a connectivity check. It returns true when connected. Offline it toasts the
        // localized "no_connection_toast" text through isConnectedOrToast and returns false.
        return isConnectedOrToast(Controller.getInstance().getSourceManager().getString("no_connection_toast"));
    }

    /**
     * Display a generic screen from the given controller that has the requestCode.
     * It must be the same used in OnActivityResult.
     * @param screenId
     * @param extras
     * @param requestCode
     * @param screen
     * @param runnable allows the caller to execute code in the callback context within onActivityResult.
     *  The Activity called must implement RunnableOnActivityResult and respect the
     *  interaction. Depending on the result code returned this code might be executed or not.
     */
    @Override
    public void showScreenWithCallback(Controller.ScreenID screenId, Map<String, Object> extras, int requestCode, ScreenView screen, Runnable runnable) {
                
        // The runnable is registered with the screen under requestCode before the activity starts,
        // so it is in place when the result arrives. A screen that is not a DelayedRunner only
        // logs an error; the activity still starts, and the runnable is not kept.
        Bundle bundle = toBundle(extras);
               

        // Find the Class of the activity corresponding to this screen
        Class<? extends ScreenView> screenClass = getScreenClass(screenId);

        if(screen instanceof  Activity) {
            
            Activity a = (Activity)screen;
            
            // A null runnable registers nothing and writes no log.
            if (screen instanceof DelayedRunner) {
                if (runnable != null) {
                    ((DelayedRunner)screen).runOnActivityResult(runnable, requestCode);
                    final int finalRequestCode = requestCode;
                    Log.debug(TAG_LOG, () -> runnableSetMessage(finalRequestCode));
                }
            } else {
                Log.error(TAG_LOG, () -> runnableNotSupportedMessage());
            }
                        
            Intent intent = new Intent(a, screenClass);
            intent.putExtras(bundle);
            a.startActivityForResult(intent, requestCode);
        }

    }

    /**
     * Puts pageToOpen under the "layout" key and opens the settings screen with it.
     */
    public void showScreenWithResultOnPage(int pageToOpen) {
        Bundle b = new Bundle();
        b.putInt("layout", pageToOpen);
        showScreenBundle(Controller.ScreenID.SETTINGS_SCREEN_ID, b);
    }

    @Override
    public void showToast(ScreenView s, String message) {
        // A null screen or an empty message shows nothing.
        if (s != null && !message.isEmpty()) {
            Activity a = s.getScreenActivity();
            showToastOnUiThread(a, message);
        }
    }

    /**
     * Show a dialog with a yes and a no action.
     *
     * @param s the caller of the method, if this is an Activity.
     * @param msg the message to be displayed in the dialog.
     * @param dPositiveHandler the command to execute if the positive button is pressed.
     * @param dNegativeHandler the command to execute if the negative button is pressed.
     * @param timeout the time after which the dialog is automatically canceled.
     */
    @Override
    @Deprecated
    public int showTimedDialog(ScreenView s, String msg, Runnable dPositiveHandler, Runnable dNegativeHandler, long timeout) {
        return showDialogWithTimeout(s, msg, dPositiveHandler, dNegativeHandler, null, timeout);
    }

    /**
     * Opens the settings screen; the settings screen reads no section id, so layoutId only names
     * the section the caller means.
     */
    public void openSettingsLayout(int layoutId) {
        showScreenById(Controller.ScreenID.SETTINGS_SCREEN_ID);
    }

    public void showScreenById(Controller.ScreenID screenId) {
        // A null bundle adds no extras to the intent.
        startActivityWithBundle(getScreenClass(screenId), null);
    }

    /**
     * Show a dialog with a negative and a neutral action and return -1.
     *
     * @param s the caller of the method, if this is an Activity.
     * @param message the message to be displayed in the dialog.
     * @param dPositiveHandler not used.
     * @param dNegativeHandler the command to execute if the negative button is pressed.
     * @param dNeutralHandler the command to execute if the neutral button is pressed.
     * @param timeout not used.
     */
    @Deprecated
    public int showLegacyButtonDialog(
            final ScreenView s,
            String message,
            Runnable dPositiveHandler,
            String positiveBtnLabel,
            Runnable dNegativeHandler,
            String negativeBtnLabel,
            Runnable dNeutralHandler,
            String neutralBtnLabel,
            String optionalBtnLabel,
            long timeout) {
        
        // No request code is drawn from the counter, so -1 is returned.
        ServiceLocator.getDialogManager().showTwoButtonDialog(s, null, message, negativeBtnLabel,
                    dNegativeHandler, neutralBtnLabel, dNeutralHandler);
        
        return -1;        
    }
    /**
     * @see ScreenNavigator#showDialogWithAction(ScreenView, String, Runnable)
     */
    @Override
    public int showDialogWithAction(ScreenView s, String message, Runnable action) {
        // The action runs on cancel, not on a button press: it becomes the cancel callback of a
        // cancelable progress dialog that shows the message.
        return showScreenDialogWithCallback(s, message, true, action);
    }

    @Override
    public boolean hasNoVisibleActivity() {
        return this.visibleActivities.isEmpty();
    }
    
    @Override
    public void showScreenWithData(Controller.ScreenID screenID, Map<String, Object> extras) {
        // Never clears the activity stack.
        showScreenWithParams(screenID, extras, false);
    }

    @Override
    public void disableNotifications() {
        // Cancels only notification id 64 and stops the background music service; other
        // notifications stay.
        Log.warn(TAG_LOG, () -> disableNotificationsLabel());
        cancelNotification(64);
        BackgroundMusicPlayerService.stop(appContext);
    }

    @Override
    public void showSearchScreen(Activity activity, RefreshablePlugin refreshablePlugin, String hint) {
        
        Controller.ScreenID searchScreenId;
        
        // Plugin ids 256 and 512 open the files and audio search, 2048 opens the gallery search,
        // and any other id opens the generic search.
        switch (refreshablePlugin.getId()) {
            case 256:
            case 512:
                searchScreenId = Controller.ScreenID.SEARCH_SCREEN_FILES_ID;
                break;
            case 2048:
                searchScreenId = Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID;
                break;
            default:
                searchScreenId = Controller.ScreenID.SEARCH_SCREEN_ID;
                break;
        }

        Bundle b = new Bundle();
        b.putInt("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePlugin.getId());
        b.putString("EXTRA_SEARCH_HINT", hint);
        Intent startIntent = createScreenIntent(getScreenClass(searchScreenId), null, null, b, false);
        // The search view and the app bar are paired with the transition names "header:search:box"
        // and "header:appbar"; the target layout needs views with the same names for the
        // shared-element animation to match.
        Pair searchPair = Pair.create(activity.findViewById(R.id.searchView), "header:search:box");
        Pair appbarPair = Pair.create(activity.findViewById(R.id.appbar), "header:appbar");

        ActivityOptionsCompat transitionActivityOptions =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, searchPair, appbarPair);
        Bundle searchBundle = transitionActivityOptions.toBundle();

        // Started from the activity, not from appContext, because a scene transition needs the
        // calling activity.
        ContextCompat.startActivity(activity, startIntent, searchBundle);
    }

    @Override
    public void openLabel(Label label, boolean isPlayingMontage) {
        // Opens with no notification type.
        openLabel(label, null, isPlayingMontage);
    }

    @Override
    public void closeDialog(Activity a, final int requestCode) {
        
        //make sure that the activity reference is not null
        if (a == null) {
            // Logs a warning and returns when there is no activity.
            Log.warn(TAG_LOG, () -> cannotDismissProgressActivityNullMessage());
            return;
        }
        
        // Fragment dialogs go through dismissDialog, which can also close a dialog found only by
        // its tag. It runs on the UI thread, after a show that the same thread posted before it.
        if (a instanceof FragmentActivity) {
            a.runOnUiThread(() -> dismissDialog((FragmentActivity) a, requestCode));
            return;
        }
        
        // For managed dialogs, removeDialog is posted to the UI thread while the table entry is
        // dropped at once on the calling thread.
        a.runOnUiThread(() -> removeActivityDialog(a, requestCode));
        dialogs.remove(requestCode);
    }
    
    /**
     * The caller has to return from the method if this method returns false.
     * If there is no connection the title is shown in a toast.
     * @param title
     * @return
     */
    @Override
    public boolean isConnectedOrToast(String title) {
        // postToast goes through the main looper, so this check can be called from any thread.
        if (!ServiceLocator.getFeatureFlags().isConnected()) {
            postToast(title);
            Log.debug(TAG_LOG, () -> connectionUnavailableStringMessage());
            return false;
        } else {
            Log.debug(TAG_LOG, () -> connectionAvailableStringMessage());
            return true;
        }
    }

    @Override
    public void openLabel(Label label, String sourceName) {
        // The second argument lands in openLabel's notificationType parameter, so it becomes the
        // EXTRA_LABEL_NOTIFICATION_TYPE extra; no montage playback.
        openLabel(label, sourceName, false);
    }

    /**
     * Check that the app is in the foreground
     * @return
     */
    @Override
    public boolean isAppInForeground() {
        // Reads the first running task's top activity and compares its package with this app's,
        // ignoring case. From API 21 getRunningTasks reports only the caller's own tasks.
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        // With no task of its own (a worker started the process), the app is not in the foreground.
        if (taskInfo.isEmpty()) {
            return false;
        }
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        //check if this is a screen in the context of our application
        return componentInfo.getPackageName().equalsIgnoreCase(appContext.getPackageName());
    }

    /**
     * Duplicates are kept. removeStartedActivity removes one matching entry per call.
     */
    public void addStartedActivity(Activity s) {
        this.startedActivities.add(s);
    }
    /**
     * Duplicates are kept. removeVisibleActivity clears all equal entries.
     */
    public void addVisibleActivity(Activity s) {
        this.visibleActivities.add(s);
    }
    
    /**
     * Show a screen providing a flag indicating whether the activity must be brought to the top of
     * the stack and all others removed or not.
     * @param clearActivityHistoryStack
     */
    @Override
    public void showScreenWithFlag(Controller.ScreenID screenId, boolean clearActivityHistoryStack) {
        // No action and no categories are set on the intent.
        showScreenWithSource(screenId, null, null, clearActivityHistoryStack);
    }
    
    @Deprecated
    public int showOkCancelDialog(ScreenView s, String message, Runnable dPositiveHandler, String positiveBtn, Runnable dNegativeHandler, String negativeBtn, final String alwaysButtonLabel, long timeout) {
        return showLegacyButtonDialog(s, message, null, null, dPositiveHandler, positiveBtn, dNegativeHandler, negativeBtn, alwaysButtonLabel, timeout);
    }
    

    @Override
    public void showSnackbarOnActivity(Activity activity, String title, String message, Runnable command, Runnable cancelCommand) {
        // The snackbar attaches to the first anchor that findDialogAnchor finds.
        View anchorView = findDialogAnchor(activity);
        showSnackbar(anchorView, title, message, command, cancelCommand);
    }
    
    @Override
    public void cancelNotification(final int notificationId) {
        try {
            // Failures are logged, not thrown.
            getNotificationManager().cancel(notificationId);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> notificationRemoveErrorMessage(notificationId), e);
        }
    }

    /**
     * Inflates crouton_custom_layout, fills the text and colors from the content, and wires the
     * text and close-button clicks. The returned crouton is not shown yet; showCrouton2 calls
     * show.
     */
    public Crouton createCrouton(CroutonContent croutonContent, Activity activity) {
        String text = croutonContent.getText();
        Log.info(TAG_LOG, () -> showingCroutonMessage(text));
        // A duration of -1 gives the crouton no timeout. It stays until a click handler hides it
        // or a later showCrouton cancels all croutons.
        Configuration configuration = new Configuration.Builder().setDuration(-1).build();
        Resources resources = activity.getResources();
        View croutonView = activity.getLayoutInflater().inflate(R.layout.crouton_custom_layout, null);
        TextView txtMessage = (TextView) croutonView.findViewById(R.id.crouton_message);
        LinearLayout layCrouton = (LinearLayout) croutonView.findViewById(R.id.crouton_layout);
        ImageView btnClose = (ImageView) croutonView.findViewById(R.id.crouton_close_btn);
        LinearLayout layActionBar = (LinearLayout) croutonView.findViewById(R.id.action_bar_holder);
        // The text is parsed as HTML, so markup in the content is rendered rather than shown
        // literally.
        txtMessage.setText(Html.fromHtml(text));
        // -1 marks an unset color here; the bar then uses the default background and foreground
        // resources.
        if (croutonContent.getBackgroundColor() != -1) {
            layCrouton.setBackgroundColor(croutonContent.getBackgroundColor());
        } else {
            layCrouton.setBackgroundColor(resources.getColor(R.color.notificationbar_background_default));
        }
        // Alpha runs from 0 to 255, and 255 is fully opaque. Both branches call setAlpha, the else
        // with 255.
        if (croutonContent.getAlpha() != 255) {
            layCrouton.getBackground().setAlpha(croutonContent.getAlpha());
        } else {
            layCrouton.getBackground().setAlpha(255);
        }
        if (croutonContent.getTextColor() != -1) {
            txtMessage.setTextColor(croutonContent.getTextColor());
        } else {
            txtMessage.setTextColor(resources.getColor(R.color.notificationbar_foreground_default));
        }
        // The action bar holder is hidden for every crouton.
        layActionBar.setVisibility(View.GONE);
        // show the crouton inside the anchor view if the screen has one
        ViewGroup anchor = (ViewGroup) activity.getWindow().getDecorView()
                .findViewWithTag(activity.getResources().getString(R.string.tag_crouton_anchor));
        Crouton crouton;
        // Without a view tagged with tag_crouton_anchor, Crouton.make places the crouton in its
        // default spot on the activity. With one, it shows inside that ViewGroup.
        if (anchor == null) {
            crouton = Crouton.make(activity, croutonView);
        } else {
            crouton = Crouton.make(activity, croutonView, anchor);
        }
        final Crouton finalCrouton = crouton;
        // The text reacts only through accepts, and the close button through run.
        txtMessage.setOnClickListener(v -> onCroutonClick(activity, croutonContent, finalCrouton, v));
        btnClose.setOnClickListener(v -> onCroutonCloseClick(activity, croutonContent, finalCrouton, v));
        crouton.setConfiguration(configuration);
        return crouton;
    }

    /**
     * @see ScreenNavigator#showMultiButtonDialog(ScreenView, String, Runnable, String, Runnable, String, Runnable, String, long)
     */
    @Override
    @Deprecated
    public int showMultiButtonDialog(ScreenView s, String message, Runnable dPositiveHandler, String positiveBtn, Runnable dNegativeHandler, String negativeBtn, Runnable dNeutralHandler, String neutralBtn, long timeout) {
        return showLegacyButtonDialog(s, message, dPositiveHandler, positiveBtn, dNegativeHandler, negativeBtn, dNeutralHandler, neutralBtn, null, timeout);
    }
    
    /**
     * Show a dialog with a yes and a no button.
     *
     * @param s the caller of the method, if this is an Activity.
     * @param msg the message to be displayed in the dialog.
     * @param dPositiveHandler the command to execute if the yes button is pressed.
     * @param dNegativeHandler the command to execute if the no button is pressed.
     * @param timeout the time after which the dialog is automatically canceled.
     */
    @Override
    @Deprecated
    public int showDialogWithTimeout(ScreenView s, String msg, Runnable dPositiveHandler, Runnable dNegativeHandler, String alwaysButtonLabel, long timeout) {
        return showOkCancelDialog(s, msg, dPositiveHandler, appContext.getString(R.string.dialog_yes), dNegativeHandler, appContext.getString(R.string.dialog_no),alwaysButtonLabel, timeout);
    }

    @Override
    public void postToast(String string) {
        final String fString = string;
        // Handler.post always queues, so even on the main thread the toast appears after the
        // current message finishes.
        runOnMainLooper(() -> showToast2(fString));
    }

    @Override
    public int showDialogWithTwoActions(Activity activity, String title, String body, Runnable yesTask, String noButtonLabel, Runnable noTask, long timeout) {
        // The activity is cast to ScreenView, so it has to implement ScreenView or a
        // ClassCastException is thrown. Returns -1 because no code is tracked.
        ServiceLocator.getDialogManager().showTwoButtonDialog((ScreenView) activity, null, title, body, yesTask, noButtonLabel, noTask);
        return -1;
    }

    /**
     * A stored fragment is unwrapped to its Dialog, which is null until the fragment creates it.
     * Any other stored object is cast to Dialog.
     */
    public Dialog getDialog(int requestCode) {
        Object od = dialogs.get(requestCode);
        Dialog d = null;
        if (od != null) {
            if (od instanceof DialogFragment) {
                d = ((DialogFragment) od).getDialog();
            } else {
                d = (Dialog) od;
            }
        }
        if (d != null) {
            // Each call replaces the dialog's dismiss listener with one that drops the code from
            // the table when the dialog goes away.
            d.setOnDismissListener(dialog -> removeDismissedDialog(requestCode, dialog));
            return d;
        }
        Log.debug(TAG_LOG, () -> unknownDialogMessage(requestCode));
        return null;
    }

    /**
     * Show the given ScreenID passing a map of parameters.
     */
    @Override
    public void showScreenWithTable(Controller.ScreenID screenId, Hashtable<String, String> params) {                
        // Every value is put as a String. A null params table throws on entrySet.
        Bundle bundle = new Bundle();
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        for (Iterator<Map.Entry<String, String>> i = entrySet.iterator(); i.hasNext();) {
            Map.Entry<String, String> entry = i.next();
            bundle.putString(entry.getKey(), entry.getValue());
        }
        showScreenBundle(screenId, bundle);
    }

    /**
     * The caller has to return from the method if this method returns false.
     * If there is no connection the title is shown on the given screen.
     * @param title
     * @return
     */
    @Override
    public boolean isConnectedOrShowMessage(ScreenView s, String title) {
        // Offline, the title is shown on the given screen through showToast.
        if (!ServiceLocator.getFeatureFlags().isConnected()) {
            showToast(s, title);
            Log.debug(TAG_LOG, () -> connectionUnavailableDisplayedMessage());
            return false;
        } else {
            Log.debug(TAG_LOG, () -> connectionAvailableCarryOnMessage());
            return true;
        }
    }

    @Override
    public void showScreenWithKeys(Controller.ScreenID screenId, String action, Set<String> categories) {
        // Goes through openScreenClass, so only AndroidMainScreen gets the clear flags, and a null
        // class starts nothing.
        Class<? extends ScreenView> screenClass = getScreenClass(screenId);
        openScreenClass(screenClass, action, categories, null);
    }

    @Override
    public int showProgressScreen(Activity activity, String message) {
        // Cancelable with no callback, like the ScreenView overload of showProgressDialog, but it
        // takes the activity directly.
        return showProgressDialog(activity, message, true, null);
    }

    @Override
    public void openScreenClass(Class<? extends ScreenView> screenClass, String action, Set<String> categories, Bundle bundle) {
        // clearTop is derived from the class: it is true exactly when the class is
        // AndroidMainScreen.
        startScreenActivity(screenClass, action, categories, bundle, screenClass == AndroidMainScreen.class);
    }

    @Override
    public void openScreenWithBundle(Class<? extends ScreenView> screenClass, Bundle bundle, boolean clearTop) {
        startScreenActivity(screenClass, null, null, bundle, clearTop);
    }

    @Override
    public void showScreenForResult(Controller.ScreenID screenId, Map<String, Object> extras, int requestCode, ScreenView screen) {
        // Like showScreenWithCallback without the runnable. The caller supplies the request code
        // instead of the screen id's ordinal.
        Bundle bundle = toBundle(extras);

        // Find the Class of the activity corresponding to this screen
        Class<? extends ScreenView> screenClass = getScreenClass(screenId);

        if (screen instanceof Activity) {
            Activity a = (Activity) screen;

            Intent intent = new Intent(a, screenClass);
            intent.putExtras(bundle);
            a.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Built against the application context. Action, categories, clear flags and extras are each
     * applied only when given.
     */
    protected Intent createScreenIntent(Class<? extends ScreenView> screenClass, String action,
            Set<String> categories, Bundle bundle, boolean clearStack) {
        Intent intent = new Intent(appContext, screenClass);

        if (action != null) {
            intent.setAction(action);
        }
        if (categories != null) {
            Iterator iterator = categories.iterator();
            while (iterator.hasNext()) {
                String category = (String)iterator.next();
                intent.addCategory(category);
            }
        }

        if (clearStack) {
            IntentFlags.applyClearFlags(intent);
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        // addFlags ORs NEW_TASK onto whatever applyClearFlags set, so applying it last keeps both.
        if (!(appContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    @Override
    public void cancelAllNotifications() {
        try {
            // Removes every notification this app has posted; failures are only logged.
            getNotificationManager().cancelAll();
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> removeAllNotificationsErrorMessage(), e);
        }
    }

    public void runOnMainLooper(Runnable command) {
        Looper looper = Looper.getMainLooper();
        if (looper == null) {
            Log.error(TAG_LOG, () -> nullMainLooperMessage());
            return;
        }
        // A new Handler is made per call. The command runs later on the main thread, never inline.
        new Handler(looper).post(command);
    }

    /**
     * Show a dialog with a negative and a neutral action.
     * If the negative button is pressed then the dPositiveHandler command is executed.
     * If the neutral button is pressed then the dNegativeHandler command is executed.
     */
    @Override
    @Deprecated
    public int showThreeButtonDialog(ScreenView s, String message, Runnable dPositiveHandler, String positiveButtonLabel, Runnable dNegativeHandler, String negativeButtonLabel, long timeout) {
        return showLegacyButtonDialog(s, message, null, null, dPositiveHandler, positiveButtonLabel, dNegativeHandler, negativeButtonLabel, null, timeout);
    }

    /**
     * Adapts a ScreenCallback to the three listeners. Item changes go to onItemChecked, and Save
     * goes to onPositiveClick. caption becomes the positive button label and negativeButtonLabel
     * the negative one.
     */
    public int showMultiChoiceScreenDialog(final ScreenView s, String title, String caption, final String negativeButtonLabel,
            final String[] content, final boolean[] checkedElements, final ScreenCallback ma) {
        
        final DialogInterface.OnMultiChoiceClickListener onMulticChoiceListener = ma::onItemChecked;
        
        final DialogInterface.OnClickListener onClickListener = (dialog, which) -> notifyPositiveClick(ma, dialog, which);

        // Cancel reaches onNegativeClick only when a negative label is given; with a null label
        // the listener is null.
        final DialogInterface.OnClickListener onCancelListener = null != negativeButtonLabel ? (((dialog, which) -> notifyNegativeClick(ma, dialog, which))) : null;
              
        return showMultiChoiceDialog(s, title, caption, negativeButtonLabel, 
                        content, checkedElements, onMulticChoiceListener, onClickListener, onCancelListener);
        
    }
    
    @Override
    public void openLabel(Label label) {
        // Opens the label through openLabel with no notification type and no montage playback.
        openLabel(label, null);
    }

    @Override
    public void showCrouton(CroutonContent croutonContent, Activity activity) {
        // Posted to the UI thread. showCrouton2 cancels every crouton first, so only the new one
        // stays on screen.
        activity.runOnUiThread(() -> showCrouton2(croutonContent, activity));
    }

    private static String unknownDialogMessage(int requestCode) {
        return "Unknown dialog id: " + requestCode;
    }

    @Override
    public void showScreenOnActivity(Controller.ScreenID screenId, Activity a, Map<String, Object> parameters) {
        // Takes the Activity directly, unlike showScreenWithArgs. The result returns under the
        // screen id's ordinal.
        Bundle bundle = toBundle(parameters);
        // Find the Class of the activity corresponding to this screen
        Class<? extends ScreenView> screenClass = getScreenClass(screenId);

        if (screenClass != null) {
            Intent intent = new Intent(a, screenClass);
            intent.putExtras(bundle);
            a.startActivityForResult(intent, screenId.ordinal());
        }
    }

    /**
     * Searches from the end by identity and removes only the last matching entry. An activity that
     * is not in the list is ignored.
     */
    public void removeStartedActivity(Activity s) {
        int size = this.startedActivities.size();
        for (int i = size-1;i>=0;--i) {
            Activity act = this.startedActivities.get(i);
            if (act == s) {
                this.startedActivities.remove(i);
                break;
            }
        }
    }

    @Override
    public void showPreviewer(RefreshablePlugin source, ListRequestBuilder query, int position, ScreenResult sr, PreviewerOption option) {
        // The previewer starts as AndroidOpenCollectionScreen. Plugin 512 switches it to
        // AndroidOpenTrackScreen and 256 to AndroidOpenItemScreen. Plugin 1024 switches to
        // AndroidOpenItemScreen only when the query is a FamilyDocsQueryResultProvider. For
        // example, source 1024 with another query keeps the collection screen.
        Bundle bundle = new Bundle();
        Class previewerClass = AndroidOpenCollectionScreen.class;
        if (source != null) {
            bundle.putInt("REFRESHABLE_PLUGIN_ID_PARAM", source.getId());
        }
        if (source != null && source.getId() == 512) {
            previewerClass = AndroidOpenTrackScreen.class;
        }
        if (source != null && source.getId() == 256) {
            previewerClass = AndroidOpenItemScreen.class;
        }
        if (source != null && source.getId() == 1024 && query instanceof FamilyDocsQueryResultProvider) {
            previewerClass = AndroidOpenItemScreen.class;
        }
        bundle.putSerializable("PreviewerOption", option);
        if (query != null) {
            // With a result target, the query is loaded once through the fragment's context to
            // check that it has rows. An empty cursor throws IndexOutOfBoundsException to the
            // caller, and no screen opens.
            if (sr != null) {
                // fail early if there is nothing to preview
                RecordCursor cursor = null;
                try {
                    cursor = query.loadItems(((Fragment) sr).getContext());
                    if (cursor.getCount() == 0) {
                        throw new IndexOutOfBoundsException("Cursor is empty");
                    }
                } finally {
                    // The cursor is closed even when loadItems or the count check throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // query has to be an AndroidQueryResultProvider, the Parcelable type the bundle
            // stores; another ListRequestBuilder fails the cast.
            bundle.putParcelable("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM", (AndroidQueryResultProvider) query);
        }
        // -1 means no parent view position, so the key is left out.
        if (position != -1) {
            bundle.putInt("PARENT_VIEW_PARAM", position);
        }
        // A result target starts the previewer from its fragment with OPEN_ITEM_SCREEN_ID's
        // ordinal as the request code. Otherwise the previewer launches from the application
        // context and returns no result.
        if (sr != null) {
            Fragment fragment = (Fragment) sr;
            Intent intent = new Intent(fragment.getActivity(), previewerClass);
            intent.putExtras(bundle);
            fragment.startActivityForResult(intent, Controller.ScreenID.OPEN_ITEM_SCREEN_ID.ordinal());
        } else {
            startActivityWithBundle(previewerClass, bundle);
        }
    }

    /**
     * Removes every entry equal to s, so duplicate adds are all cleared in one call.
     */
    public void removeVisibleActivity(Activity s) {
        Iterator iterator = this.visibleActivities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(s)) {
                iterator.remove();
            }
        }
    }

    private static String dismissingDialogMessage(int requestCode) {
        return "Dismissing dialog " + requestCode;
    }

    private static String dismissFailedMessage(int requestCode) {
        return "Failed at dismissing dialog " + requestCode;
    }

    /**
     * removeDialog also drops the activity's cached instance, so the next showDialog for this code
     * calls onCreateDialog again.
     */
    private static void removeActivityDialog(Activity a, final int requestCode) { 
        int rc = requestCode;
        try {
            a.removeDialog(rc);
        } catch (Exception e) {
            //ignore if the dialog could not be removed
            Log.error(TAG_LOG, () -> dismissFailedMessage(requestCode), e);
        }
    }

    private static String dismissSelectionMessage(int requestCode) {
        return "Dismissing selection dialog " + requestCode;
    }

    /**
     * Show a generic screen from the given fragment with the given requestCode.
     * It must be the same used in OnActivityResult.
     * @param screenId
     * @param extras
     * @param requestCode
     * @param screenResult 
     */
    @Override
    public void showScreenWithResult(Controller.ScreenID screenId, Map<String, Object> extras, int requestCode, ScreenResult screenResult) {        
        // Only a Fragment result target starts anything; any other ScreenResult is ignored.
        Bundle bundle = toBundle(extras);
        // Find the Class of the activity corresponding to this screen
        Class<? extends ScreenView> screenClass = getScreenClass(screenId);
        if (screenResult instanceof Fragment) {
            Fragment f = (Fragment) screenResult;
            Intent intent = new Intent(f.getContext(), screenClass);
            intent.putExtras(bundle);
            f.startActivityForResult(intent, requestCode);
        }
    }
    
    /**
     * Sets the maximum of the horizontal bar of a progress dialog found by its code. Codes not in
     * the table are ignored, and a stored AlertDialog is neither checked type and is skipped.
     */
    public void setProgressMax(int requestCode, int max) {
        Object od = dialogs.get(requestCode);
        if (od != null) {
            ProgressDialog pd = null;
            if (od instanceof DialogFragment) {
                pd = (ProgressDialog) ((DialogFragment) od).getDialog();
                if (pd != null) {
                    pd.setMax(max);
                }
            } else if (od instanceof ProgressDialog) {
                pd = (ProgressDialog) od;
                pd.setMax(max);
            }
        }
    }
    
    /**
     * Show a snackbar with an action on the screen.
     * @param s the caller of the method, if this is an Activity.
     * @param title the text of the snackbar.
     * @param message the label of the action.
     * @param dPositiveHandler the command to execute if the action is pressed.
     * @param dNegativeHandler the command to execute if the snackbar is dismissed otherwise.
     */
    @Override
    public void showSnackbarOnScreen(
            final ScreenView s,
            final String title,
            final String message,
            final Runnable dPositiveHandler,
            final Runnable dNegativeHandler) {
        
    
        // Confirmation also goes to a snackbar through showSnackbarOnActivity.
        showSnackbarOnActivity(s.getScreenActivity(), title, message, dPositiveHandler, dNegativeHandler);
    }

    /**
     * delta is passed to setProgress as the absolute value, not added to the current one. For
     * example, calling with 5 and then 7 leaves the bar at 7.
     */
    public void setProgressValue(int requestCode, int delta) {
        Object od = dialogs.get(requestCode);
        if (od != null) {
            ProgressDialog pd = null;
            if (od instanceof DialogFragment) {
                pd = (ProgressDialog) ((DialogFragment) od).getDialog();
                if (pd != null) {
                    pd.setProgress(delta);
                }
            } else if (od instanceof ProgressDialog) {
                pd = (ProgressDialog) od;
                pd.setProgress(delta);
            }
        }
    }

    /**
     * Tells the account change listeners that the accounts of the app changed.
     */
    @Override
    public void handleAccountChange(Activity activity) {
        // Sends an implicit broadcast with this action and no extras through the activity.
        Intent intent = new Intent();
        intent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        activity.sendBroadcast(intent);
    }

    @Override
    public void showToast(String message) {
        // Goes through postToast, so it can be called from any thread.
        postToast(message);
    }

    @Override
    public void openUrl(String message) {
        final String messageString = message;
        Log.info(TAG_LOG, () -> openUrlMessage(messageString));
        // The text is parsed as a URI and opened with ACTION_VIEW. If no app handles it,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
        // NEW_TASK is required because the start comes from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    private static String disableNotificationsLabel(){
        return "disableNotifications";
    }

    private static String cannotDismissFragmentDialogMessage(){
        return "Cannot dismiss fragment dialog, hopefully it has already been dismissed";
    }

    private static String noDialogForFragmentMessage(){
        return "No dialog associated this fragment, nothing to dismiss";
    }

    private static String cannotDismissProgressScreenNullMessage(){
        return "Cannot dismiss progress dialog, the screenreference is null";
    }

    private static String cannotDismissProgressActivityNullMessage(){
        return "Cannot dismiss progress dialog, the activity is null";
    }

    private static String enableNotificationsLabel(){
        return "enableNotifications";
    }

    private static String removeAllNotificationsErrorMessage(){
        return "Error removing all notifications";
    }
    private static String connectionUnavailableDisplayedMessage(){
        return "Connection not available, message displayed";
    }
    private static String connectionAvailableCarryOnMessage(){
        return "Connection available, carrying on";
    }
    private static String connectionUnavailableStringMessage(){
        return "Connection not available, message displayed";
    }
    private static String connectionAvailableStringMessage(){
        return "Connection available, carrying on";
    }
    private static String connectionUnavailableActivityMessage(){
        return "Connection not available, message displayed";
    }
    private static String connectionAvailableActivityMessage(){
        return "Connection available, carrying on";
    }
    /**
     * Text of the isNotificationShowing error log, where the logged exception carries the detail.
     */
    private static String emptyMessage(){
        return "";
    }
    private static String nullScreenProgressMessage(){
        return "Cannot show progress dialog, the screen reference is null";
    }
    private static String nullMainLooperMessage(){
        return "null main looper, cannot dispatch runnable";
    }
    private static String fragmentClosedMessage(){
        return "The fragment no longer exists, it probably was closed";
    }
    private static String newTaskFlagMessage(){
        return "adding FLAG_ACTIVITY_NEW_TASK to activity intent";
    }
    private static String nullContextNotificationMessage(){
        return "Cannot show notification because context reference is null";
    }
    private static String nullNotificationDataMessage(){
        return "Cannot show notification because notification data is null";
    }
    private static String runnableNotSupportedMessage(){
        return "showScreenForRunnable: cannot set the Runnable because the screen does not implement the RunnableOnActivityResult interface";
    }
    private static String screenNeedsSourcePluginMessage(Controller.ScreenID screenId){
        return "Screen ID " + screenId + " must be combined with source plugin for the display manager to know which source-specific screen has to be displayed";
    }
    private static String unknownScreenMessage(Controller.ScreenID screenId){
        return "Cannot show unknown screen: " + screenId;
    }
    private static String notificationRemoveErrorMessage(int data){
        return "Error removing notification id: " + data;
    }
    private static String openUrlMessage(String url){
        return "opening url " + url;
    }
    /**
     * which is ignored; the callback only receives the dialog.
     */
    private static void notifyPositiveClick(ScreenCallback ma, DialogInterface dialog, int which) {
         ma.onPositiveClick(dialog);
    }
    
    private static void notifyNegativeClick(ScreenCallback ma, DialogInterface dialog, int which) {
        ma.onNegativeClick(dialog);
    }

    /**
     * Touches views, so it has to run on the UI thread; showCrouton posts it there.
     */
    private void showCrouton2(CroutonContent croutonContent, Activity activity) {
        Crouton.cancelAllCroutons();
        Crouton crouton = createCrouton(croutonContent, activity);
        crouton.show();
    }

    /**
     * maxTitleLines is used as the title's text size in sp, the unit TextView.setTextSize uses by
     * default. The optional note is two sizes smaller, so 18 gives a 16sp note with 5dp padding on
     * each side.
     */
    private View createAlertTitle(Activity a, String title, Watermark watermark, int maxTitleLines, final String note) { 
        
        //inflate the title layout
        LayoutInflater inflater =  (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layTitleContainer = (ViewGroup) inflater.inflate(R.layout.alert_custom_title, null);
        TextView titleTxt = (TextView) layTitleContainer.findViewById(R.id.alert_title);
        
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(title);
        titleTxt.setText(sb);
        titleTxt.setTextSize(maxTitleLines);
      
        //add note if it is not null
        if (note != null) {
            TextView txtNote = new TextView(a);
            txtNote.setText(note);
            txtNote.setPadding(ViewUtils.dpToPixels(5, a), ViewUtils.dpToPixels(5, a), ViewUtils.dpToPixels(5, a), ViewUtils.dpToPixels(5, a));
            txtNote.setGravity(Gravity.CENTER_HORIZONTAL);
            txtNote.setTextColor(a.getResources().getColor(R.color.alert_body_note));
            //the note is smaller than the title
            txtNote.setTextSize(maxTitleLines-2);
                    
            txtNote.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));            
            layTitleContainer.addView(txtNote);
        }
        return layTitleContainer;
    }
    
    /**
     * Inflates one row per item and sets each checkbox from the same index of mcCheckedElements,
     * so that array has to be at least as long as mcContent. Save and Cancel close the dialog by
     * request code before calling their listeners.
     */
    private View createMultiChoiceView(FragmentActivity a, String[] mcContent, boolean[] mcCheckedElements, 
                                                final int requestCode, final String saveCaption,
                                                String cancelCaption,
                                                final DialogInterface.OnMultiChoiceClickListener onMulticChoiceListener,
                                                final DialogInterface.OnClickListener onClickListener, 
                                                final DialogInterface.OnClickListener onCancelListener) {
        final int saveButtonId = R.id.dialogmultichoice_btnSave;
        
        //inflate the dialog layout
        LayoutInflater inflater =  (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.vwdialogmultichoice, null, false);
        ViewGroup choices = (ViewGroup) content.findViewById(R.id.dialogmultichoice_layChoices);
        // An empty item array still produces the Save and Cancel buttons with no rows.
        for (int i = 0; i < mcContent.length; i++) {
            String itemStr = mcContent[i];
            ViewGroup choiceView = (ViewGroup) inflater.inflate(R.layout.vwdialogmultichoiceitem, null);
            TextView txtChoice = (TextView) choiceView.findViewById(R.id.dialogmultichoiceitem_lblText);
            txtChoice.setText(itemStr);
            CheckBox chkBox = (CheckBox) choiceView.findViewById(R.id.dialogmultichoiceitem_chkSelected);
            chkBox.setChecked(mcCheckedElements[i]);
            chkBox.setOnCheckedChangeListener(new MultiChoiceCheckListener(onMulticChoiceListener, i));
            choices.addView(choiceView);
        }
        
        Button btnSave = (Button) content.findViewById(saveButtonId);
        Button btnCancel = (Button) content.findViewById(R.id.dialogmultichoice_btnCancel);
        
        btnSave.setText(saveCaption);
        // The cancel button is always present. A null caption only leaves its text empty, and
        // tapping it still closes the dialog.
        btnCancel.setText(cancelCaption);
        
        btnSave.setOnClickListener(v -> onMultiChoiceSave(a, requestCode, onClickListener, v));
        btnCancel.setOnClickListener(v -> onMultiChoiceCancel(a, requestCode, onCancelListener, v));
        
        return content;
    }
    
    /**
     * Long toast on the application context, called by postToast on the main looper.
     */
    private void showToast2(String message) {
        Toast.makeText(this.appContext, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * A null map gives an empty bundle. Values are tested as String, Integer, Long, Boolean, then
     * Serializable, and anything else, including null values, is dropped without a log. For
     * example, {"a": 1, "b": null} gives a bundle holding only the int a.
     */
    private Bundle toBundle(Map<String, Object> argsMap) { 
    
        Bundle bundle = new Bundle();
        if (argsMap != null) {
            Set<String> keys = argsMap.keySet();
            for(String key : keys) {
                Object value = argsMap.get(key);
                
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Serializable) {
                    bundle.putSerializable(key, (Serializable) value);
                }   
            }
        }
        return bundle;
    }
    
    private void showToastMessage(String title) {
        Toast.makeText(this.appContext, title,  Toast.LENGTH_LONG).show();
    }

    /**
     * Delegates to NotificationAnalytics to build the intent that showNotification sets as the
     * delete intent.
     */
    private PendingIntent createAnalyticsIntent(NotificationAnalytics.Events events) {
        return NotificationAnalytics.createDismissPendingIntent(events, appContext);
    }
    
    private static View findFloatingActionButton(Activity a) {
        return a.findViewById(R.id.floating_action_button);
    }
    
    private static View findDrawerCoordinatorLayout(Activity a) {
        return a.findViewById(R.id.drawer_coordinator_layout);
    }
    
    private static View findContentView(Activity a) {
        return a.findViewById(android.R.id.content);
    }
    
    @Override
    public void showSnackbar(View anchorView, String title, final String description, final Runnable command, final Runnable dismissCommand) {
        // A positive duration passed to Snackbar.make is taken as milliseconds, so this snackbar
        // shows for ten seconds.
        Snackbar snackbar = Snackbar.make(anchorView, title, 10000);
        View viewCrouton = snackbar.getView();
        
        viewCrouton.setBackgroundColor(this.appContext.getResources().getColor(R.color.snackbar_background_color));
        TextView tvTitle = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tvTitle.setTextColor(this.appContext.getResources().getColor(R.color.snackbar_text_color));

        snackbar.setActionTextColor(this.appContext.getResources().getColor(R.color.snackbar_action_color));

        // The action is added only with a non-empty label and a non-null command.
        if ((description != null) && (!description.equals("")) && (command != null)) {
            snackbar.setAction(description, v -> AndroidDisplayManager.runAction(command, v));
        }

        // onDismissed also fires for a swipe, a timeout, a replacement or a manual dismiss, so the
        // dismiss command covers all of those.
        if (dismissCommand != null) {
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // a dismissal caused by the action does not run the dismiss command
                    if (event != 1) {
                        dismissCommand.run();
                    }
                }
            });
        }
        
        // Margins are set before show, so the first layout already uses them.
        applyCroutonMargins(viewCrouton);
        snackbar.show();
    }
}
