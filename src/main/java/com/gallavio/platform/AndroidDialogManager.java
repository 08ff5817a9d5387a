/*
 * Builds and shows Android alert, text-input, choice and progress dialogs for screens and
 * activities. Most public methods funnel into showDialog (through showDialogWithActions) or one of
 * the two edit-text builders. Each fills an AlertDialog.Builder over a context wrapped in the base
 * alert theme and hands it to showOnUiThread. There showAlertDialog creates the dialog, raises the
 * keyboard for text input, shows it and makes links in the message tappable. Button, input and
 * cancel listeners skip null actions. Progress dialogs are shown at once or after an Rx timer on
 * the main thread, and the returned handle both dismisses the dialog and disposes that timer.
 */
package com.gallavio.platform;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import schedulers.MainThreadScheduler;

import java.util.function.Consumer;
import common.Optional;

import java.util.concurrent.TimeUnit;

/**
 * Android implementation of DialogManager
 *
 */
public class AndroidDialogManager implements DialogManager {

    /**
     * Log tag for every error this class reports.
     */
    private static final String TAG_LOG = "AndroidDialogManager";

    /**
     * Posts the creation and display to the activity's UI thread, where Android dialogs must be
     * shown. An exception raised while posting is logged with the "activity is gone" message
     * instead of reaching the caller.
     */
    private void showOnUiThread(final Activity activity, final AlertDialog.Builder builder) {
        try {
            activity.runOnUiThread(() -> showAlertDialog(builder));
        } catch (Exception e) {
            Log.errorWithException(TAG_LOG, AndroidDialogManager::getUiThreadShowErrorMessage, e);
        }
    }

    private static String getUiThreadShowErrorMessage() {
        return "Cannot display dialog! The activity is gone";
    }


    /**
     * The cast means every ScreenView passed here must be an Activity, or a ClassCastException is
     * thrown before anything is shown.
     */
    private void showOnActivity(ScreenView screen, final AlertDialog.Builder builder) {
        Activity activity = (Activity) screen;
        showOnUiThread(activity, builder);
    }


    /**
     * Wraps a progress dialog in the handle given to callers. The optional disposable is the
     * pending delayed-show timer. Disposing it on dismiss keeps a dialog that is dismissed before
     * its delay elapses from appearing afterwards.
     */
    private DialogManager.ProgressHandle createProgressHandle(
        final ProgressDialog dialog,
        final Optional<Disposable> disposable
    ) {
        return new DialogManager.ProgressHandle() {
            @Override
            public void setProgress(int progress) {
                // Errors from updating a dialog that is already gone are swallowed, so progress
                // reports from callers never throw.
                try {
                    dialog.setProgress(progress);
                } catch (Throwable t) {
                    // ignore
                }
            }

            @Override
            public void dismiss() {
                // Dismiss errors are swallowed too, and disposal still runs afterwards, so the
                // timer is cancelled even when the dialog could not be dismissed.
                try {
                    dialog.dismiss();
                } catch (Throwable t) {
                    // ignore
                }
                disposable.ifPresent(Disposable::dispose);
            }
        };
    }


    /**
     * Runs the optional cancel action when the dialog is cancelled, such as by the back key while
     * cancelable. A null action makes cancelling do nothing extra.
     */
    private DialogInterface.OnCancelListener createCancelListener(final Runnable cancelAction) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        };
    }


    /**
     * Reads the edit field when the button is clicked, not when the listener is built, so the
     * callback gets whatever the user typed by then.
     */
    private DialogInterface.OnClickListener createInputListener(
        final EditText editText,
        final InputCallback callback
    ) {
        return (dialog, which) -> notifyInput(callback, editText, dialog, which);
    }

    /**
     * A null callback leaves a button that only closes the dialog.
     */
    private static void notifyInput(InputCallback callback, EditText editText, DialogInterface dialog, int button) {
        if (callback != null) {
            callback.onTextEntered(editText.getText().toString());
        }
    }


    /**
     * Adapts a plain Runnable to a dialog button. A null action is allowed and gives a button that
     * only closes the dialog.
     */
    private DialogInterface.OnClickListener createButtonListener(final Runnable action) {
        return (dialog, which) -> runButtonAction(action, dialog, which);
    }

    private static void runButtonAction(Runnable action, DialogInterface dialog, int button) {
        if (action != null) {
            action.run();
        }
    }


    /**
     * Runs on the UI thread through showOnUiThread. Dialogs that hold the edit field get a
     * focusable window with the keyboard forced visible. Every dialog then gets tappable links,
     * which has to follow show because the message view is looked up on the live dialog.
     */
    private static void showAlertDialog(AlertDialog.Builder builder) {
        AlertDialog alert = builder.create();
        // Build the content now so the edit field, if any, can be found before show()
        alert.create();
        if (alert.findViewById(R.id.alert_dialog_edit_text) != null) {
            // Let the dialog take focus so the soft keyboard can be shown
            alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // This is applied only to dialogs that hold the edit field.
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // A failed show is only logged and the method carries on, so the link step below still
        // runs.
        try {
            alert.show();
        } catch (Exception e) {
            Log.errorWithException(TAG_LOG, AndroidDialogManager::getAlertShowErrorMessage, e);
        }
        try {
            // LinkMovementMethod makes the anchors produced by Html.fromHtml in showDialog respond
            // to taps. Without it, links render but do nothing.
            if (alert.findViewById(android.R.id.message) != null) {
                TextView textMessage = ((TextView) alert.findViewById(android.R.id.message));

                if (textMessage != null) {
                    textMessage.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        } catch (Exception e) {
            Log.errorWithException(TAG_LOG, AndroidDialogManager::getLinkCallbackErrorMessage, e);
        }
    }

    private static String getAlertShowErrorMessage() {
        return "Cannot display dialog! The activity is gone";
    }

    private static String getLinkCallbackErrorMessage() {
        return "Cannot set the click callback of a link (if any) inside the dialog";
    }

    /**
     * Runs inside createDialog's Single on the main-thread scheduler and returns the dialog from
     * showAndReturnDialog.
     */
    private Dialog showDialogOnScheduler(final AlertDialog.Builder builder) throws Exception {
        return showAndReturnDialog(builder);
    }


    /**
     * Timer callback for a delayed progress dialog. The tick value is not used, and observeOn has
     * already moved this call to the main thread.
     */
    private static void showDelayedProgress(final ProgressDialog progressDialog, Long delay) throws Exception {
        progressDialog.show();
    }


    /**
     * Forwards the tapped row index of a plain list dialog straight to the consumer. Tapping a row
     * also closes the dialog.
     */
    private static void notifySingleChoice(Consumer<Integer> consumer, DialogInterface dialog, int which) {
        consumer.accept(which);
    }


    /**
     * Records the latest radio tap in the shared one-element array. The dialog stays open, so this
     * is not yet the answer.
     */
    private static void storeChoiceIndex(final int[] selection, DialogInterface dialog, int which) {
        selection[0] = which;
    }


    /**
     * On OK, reports the stored index, not the button id. With items A, B, C, checkedItem 0 and a
     * tap on C, the consumer gets 2. With no tap it gets 0.
     */
    private static void notifyRadioChoice(Consumer<Integer> consumer, final int[] selection, DialogInterface dialog, int which) {
        consumer.accept(selection[0]);
    }


    /**
     * Like showAlertDialog but without the keyboard handling. It returns the dialog even when
     * show() failed, so createDialog's subscribers receive an instance.
     */
    private Dialog showAndReturnDialog(AlertDialog.Builder builder) {
        AlertDialog alert = builder.create();
        try {
            alert.show();
            try {
                if (alert.findViewById(android.R.id.message) != null) {
                    TextView textMessage = ((TextView) alert.findViewById(android.R.id.message));

                    if (textMessage != null) {
                        textMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            } catch (Exception e) {
                Log.errorWithException(TAG_LOG, AndroidDialogManager::getReturnedLinkCallbackErrorMessage, e);
            }
        } catch (Exception e) {
            Log.errorWithException(TAG_LOG, AndroidDialogManager::getAlertReturnShowErrorMessage, e);
        }
        return alert;
    }

    private static String getReturnedLinkCallbackErrorMessage() {
        return "Cannot set the click callback of a link (if any) inside the dialog";
    }

    private static String getAlertReturnShowErrorMessage() {
        return "Cannot display dialog! The activity is gone";
    }


    /**
     * Wraps the given context with the base alert dialog theme.
     */
    private static Context createThemedContext(Context context) {
        return new ContextThemeWrapper(context, R.style.base_alert_dialog);
    }

    @Override
    public void showAlert(
        ScreenView screen,
        String title,
        String message,
        String alertButtonText,
        Runnable action
    ) {
        // Single-button alert whose button runs action. There is no cancel action, and
        // AlertConfig's default leaves the dialog cancelable.
        showDialogWithActions(screen, title, message, alertButtonText, action, null, null, null, null, null);
    }


    @Override
    public void showFilteredEditTextDialog(
        ScreenView screen,
        String title,
        String initialText,
        boolean password,
        String positiveLabel,
        InputCallback positiveCallback,
        String negativeLabel,
        InputCallback negativeCallback,
        InputFilter[] filters
    ) {
        // This cast and the one in showOnActivity mean the screen must be both a Context and an
        // Activity.
        Context context = createThemedContext((Context) screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        // Inflated with a null parent because the builder attaches it through setView. Its
        // alert_dialog_edit_text id is what lets showAlertDialog detect this dialog and raise the
        // keyboard.
        final View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_edit_text_layout, null);
        final EditText editText = (EditText) view.findViewById(R.id.alert_dialog_edit_text);
        editText.setText(initialText);
        // Setting both the input type and the transformation masks the text and marks the field as
        // a password for the keyboard.
        if (password) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Null keeps the EditText's default filters. A non-null array replaces them entirely.
        if (filters != null) {
            editText.setFilters(filters);
        }
        editText.requestFocus();
        builder.setView(view);
        // Both buttons deliver the current text, so the negative callback also sees what was
        // typed.
        builder.setPositiveButton(positiveLabel, createInputListener(editText, positiveCallback));
        builder.setNegativeButton(negativeLabel, createInputListener(editText, negativeCallback));

        showOnActivity(screen, builder);
    }


    @Override
    public void showMessage(ScreenView screen, String message) {
        // Empty title. The OK label is looked up under the "dialog_ok" key.
        String title = "";
        String ok = Controller.getInstance().getSourceManager().getString("dialog_ok");
        showTitledMessage(screen, title, message, ok);
    }


    @Override
    public void showRadioDialog(
        ScreenView screen,
        String title,
        CharSequence[] items,
        int checkedItem,
        String okButtonText,
        Consumer<Integer> consumer
    ) {
        // A null screen is logged and ignored, and the consumer is never called.
        if (screen == null) {
            Log.error(TAG_LOG, () -> "Failed to show radio dialog, screen is null");
            return;
        }
        Context context = createThemedContext((Context) screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        // Holds the checked item until the button is pressed
        final int[] selection = {checkedItem};
        builder.setSingleChoiceItems(items, checkedItem, (dialog, which) -> storeChoiceIndex(selection, dialog, which));
        builder.setPositiveButton(okButtonText, (dialog, which) -> notifyRadioChoice(consumer, selection, dialog, which));
        // Shown directly rather than through showOnUiThread, so this method expects to be called
        // on the UI thread.
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            Log.errorWithException(TAG_LOG, AndroidDialogManager::getRadioShowErrorMessage, e);
        }
    }

    private static String getRadioShowErrorMessage() {
        return "Cannot display dialog! The activity is gone";
    }


    @Override
    public void showActivityEditTextDialog(
        Activity activity,
        String title,
        String initialText,
        boolean password,
        String positiveLabel,
        InputCallback positiveCallback,
        String negativeLabel,
        InputCallback negativeCallback
    ) {
        // Same as the filtered variant, with the EditText's default filters.
        showFilteredActivityEditTextDialog(activity, title, initialText, password, positiveLabel, positiveCallback, negativeLabel, negativeCallback, null);
    }


    @Override
    public void showDialogWithActions(
        ScreenView screen,
        String title,
        String message,
        String positiveLabel,
        Runnable positiveAction,
        String negativeLabel,
        Runnable negativeAction,
        String neutralLabel,
        Runnable neutralAction,
        Runnable cancelAction
    ) {
        // Packs the arguments into an AlertConfig. layoutId and viewInitializer stay null, and
        // cancelable keeps its default of true.
        AlertConfig config = new AlertConfig();
        config.title = title;
        config.message = message;
        config.positiveLabel = positiveLabel;
        config.positiveAction = positiveAction;
        config.negativeLabel = negativeLabel;
        config.negativeAction = negativeAction;
        config.neutralLabel = neutralLabel;
        config.neutralAction = neutralAction;
        config.cancelAction = cancelAction;
        showDialog(screen, config);
    }


    @Override
    public void showTwoButtonDialog(
        ScreenView screen,
        String title,
        String message,
        String positiveLabel,
        Runnable positiveAction,
        String negativeLabel,
        Runnable negativeAction
    ) {
        showDialogWithActions(screen, title, message, positiveLabel, positiveAction, negativeLabel, negativeAction, null, null, null);
    }


    @Override
    public ProgressHandle showProgressDialog(ScreenView screen, ProgressConfig config) {
        // Returns null when there is no screen, so callers must null-check the handle.
        if (screen == null) {
            Log.error(TAG_LOG, () -> "Failed to show progress dialog, screen is null");
            return null;
        }
        return showProgressDialogForContext(screen.getScreenActivity(), config);
    }

    @Override
    public ProgressHandle showProgressDialogForContext(Context context, ProgressConfig config) {
        if (context == null) {
            Log.error(TAG_LOG, () -> "Failed to show progress dialog, context is null");
            return null;
        }
        // Built on the raw context, not the themed wrapper used for alert dialogs.
        final ProgressDialog progressDialog = new ProgressDialog(context);

        progressDialog.setTitle(config.title);
        progressDialog.setMessage(config.message);
        progressDialog.setIndeterminate(config.indeterminate);
        // Determinate progress uses a horizontal bar that follows setProgress up to max.
        // Indeterminate progress shows a spinner.
        if (!config.indeterminate) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        } else {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMax(config.max);
        // ProgressConfig defaults make the dialog non-cancelable. The listener is attached
        // regardless and fires only if the dialog is cancelled.
        progressDialog.setCancelable(config.cancelable);
        progressDialog.setOnCancelListener(createCancelListener(config.cancelAction));


        try {
            // A positive delay defers show() until the timer fires on the main thread. With
            // delayMillis 500 the dialog appears only if dismiss was not called within half a
            // second. Zero or a negative delay shows at once.
            if (config.delayMillis > 0) {
                Observable<Long> showProgressDelay = Observable.timer(config.delayMillis, TimeUnit.MILLISECONDS);
                Disposable disposable = showProgressDelay.observeOn(MainThreadScheduler.get())
                                                          .subscribe(l -> showDelayedProgress(progressDialog, l), RxUtils.LOG_ERROR);
                return createProgressHandle(progressDialog, Optional.of(disposable));
            } else {
                progressDialog.show();
                return createProgressHandle(progressDialog, Optional.empty());
            }
        } catch (Exception e) {
            // A handle without a timer is still returned on failure, so callers can call dismiss
            // as usual.
            Log.errorWithException(TAG_LOG, AndroidDialogManager::getProgressShowErrorMessage, e);
            return createProgressHandle(progressDialog, Optional.empty());
        }
    }


    @Override
    public void showSingleChoiceDialog(ScreenView screen, String title, CharSequence[] items, Consumer<Integer> consumer) {
        if (screen == null) {
            Log.error(TAG_LOG, () -> "Failed to show single choice dialog, screen is null");
            return;
        }
        Context context = createThemedContext((Context) screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Rows close the dialog when tapped, and no button is added.
        builder.setItems(items, (dialog, which) -> notifySingleChoice(consumer, dialog, which));
        // Shown directly, so this method expects to be called on the UI thread.
        Dialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {
            Log.errorWithException(TAG_LOG, AndroidDialogManager::getSingleChoiceShowErrorMessage, e);
        }
    }


    @Override
    public void showEditTextDialog(
        ScreenView screen,
        String title,
        String initialText,
        boolean password,
        String positiveLabel,
        InputCallback positiveCallback,
        String negativeLabel,
        InputCallback negativeCallback
    ) {

        showFilteredEditTextDialog(screen, title, initialText, password, positiveLabel, positiveCallback, negativeLabel, negativeCallback, null);
    }


    @Override
    public void showTitledMessage(ScreenView screen, String title, String message, String okButtonText) {
        // OK-only dialog whose button just closes it. Cancelling runs nothing.
        showDialogWithActions(screen, title, message, okButtonText, null, null, null, null, null, null);
    }

    @Override
    public void showFilteredActivityEditTextDialog(
        Activity activity,
        String title,
        String initialText,
        boolean password,
        String positiveLabel,
        InputCallback positiveCallback,
        String negativeLabel,
        InputCallback negativeCallback,
        InputFilter[] filters
    ) {
        // The builder gets the themed activity plus AppCompatAlertDialogStyle, while the layout is
        // inflated from the raw activity.
        Context context = createThemedContext(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);

        View view = LayoutInflater.from(activity).inflate(R.layout.alert_dialog_edit_text_layout, null);
        final EditText editText = (EditText) view.findViewById(R.id.alert_dialog_edit_text);
        editText.setText(initialText);
        editText.requestFocus();
        if (password) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (filters != null) {
            editText.setFilters(filters);
        }
        builder.setView(view);
        builder.setPositiveButton(positiveLabel, createInputListener(editText, positiveCallback));
        builder.setNegativeButton(negativeLabel, createInputListener(editText, negativeCallback));

        // Posted to the activity's UI thread, so this can be called from another thread that holds
        // the activity.
        showOnUiThread(activity, builder);
    }


    @Override
    public Single<Dialog> createDialog(
        Context context,
        String title,
        String message,
        String positiveLabel,
        Runnable positiveAction,
        String negativeLabel,
        Runnable negativeAction
    ) {
        // Builds the same dialog as showDialog but from a plain Context. Neutral button, cancel
        // action and custom layout keep their AlertConfig defaults.
        AlertConfig config = new AlertConfig();
        config.title = title;
        config.message = message;
        config.positiveLabel = positiveLabel;
        config.positiveAction = positiveAction;
        config.negativeLabel = negativeLabel;
        config.negativeAction = negativeAction;

        Context themedContext = createThemedContext(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(config.title);
        // The two-argument Html.fromHtml exists from API 24, and older devices use the
        // one-argument form. Either way the message is parsed as HTML, so its anchors become the
        // links made tappable after show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(config.message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            //noinspection deprecation
            builder.setMessage(Html.fromHtml(config.message));
        }


        if (config.layoutId != null) {
            View view = LayoutInflater.from(themedContext).inflate(config.layoutId, null);
            if ((view != null) && (config.viewInitializer != null)) {
                try {
                    config.viewInitializer.initView(view);
                } catch (Exception e) {
                    Log.errorWithException(TAG_LOG, AndroidDialogManager::createCustomViewErrorMessage, e);
                }
            }
            builder.setView(view);
        }

        // A null or empty label leaves that button hidden, so unset negative and neutral labels
        // give a dialog with fewer buttons.
        builder.setPositiveButton(config.positiveLabel, createButtonListener(config.positiveAction));
        builder.setNegativeButton(config.negativeLabel, createButtonListener(config.negativeAction));
        builder.setNeutralButton(config.neutralLabel, createButtonListener(config.neutralAction));
        builder.setOnCancelListener(createCancelListener(config.cancelAction));
        builder.setCancelable(config.cancelable);

        AndroidDialogManager self = this;
        // fromCallable on the main-thread scheduler shows the dialog there. cache() makes the
        // first subscription the only one that runs it, and later subscribers receive that same
        // Dialog rather than a new one.
        Single<Dialog> dialogSingle = Single.fromCallable(() -> self.showDialogOnScheduler(builder))
                                            .subscribeOn(MainThreadScheduler.get())
                                            .cache();
        // This eager subscribe starts the show immediately, so the dialog appears even if the
        // caller never subscribes. The subscription is not kept.
        dialogSingle.subscribe();
        return dialogSingle;
    }

    private static String createCustomViewErrorMessage() {
        return "Error initializing the custom view of the dialog";
    }


    @Override
    public ProgressHandle showIndeterminateProgress(ScreenView screen, String title, String message) {
        // With ProgressConfig defaults this is a non-cancelable spinner shown at once, which the
        // caller removes through the handle's dismiss.
        ProgressConfig config = new ProgressConfig();
        config.title = title;
        config.message = message;
        return showProgressDialog(screen, config);
    }

    private static String getProgressShowErrorMessage() {
        return "Cannot display dialog! The activity is gone";
    }

    private static String getSingleChoiceShowErrorMessage() {
        return "Cannot display dialog! The activity is gone";
    }

    private static String getDialogCustomViewErrorMessage() {
        return "Error initializing the custom view of the dialog";
    }


    @Override
    public void showDialog(ScreenView screen, AlertConfig config) {
        // A null screen is logged and the call returns without showing anything or running any
        // action.
        if (screen == null) {
            Log.error(TAG_LOG, () -> "Failed to show alert dialog, screen is null");
            return;
        }

        Context context = createThemedContext((Context) screen);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(config.title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(config.message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            //noinspection deprecation
            builder.setMessage(Html.fromHtml(config.message));
        }
        // When layoutId is set, the inflated view is added alongside the message. Initializer
        // errors are logged and the view is still used.
        if (config.layoutId != null) {
            View view = LayoutInflater.from(context).inflate(config.layoutId, null);
            if ((view != null) && (config.viewInitializer != null)) {
                try {
                    config.viewInitializer.initView(view);
                } catch (Exception e) {
                    Log.errorWithException(TAG_LOG, AndroidDialogManager::getDialogCustomViewErrorMessage, e);
                }
            }
            builder.setView(view);
        }

        // A null or empty label hides that button, which is how showAlert and showTitledMessage
        // end up with a single button.
        builder.setPositiveButton(config.positiveLabel, createButtonListener(config.positiveAction));
        builder.setNegativeButton(config.negativeLabel, createButtonListener(config.negativeAction));
        builder.setNeutralButton(config.neutralLabel, createButtonListener(config.neutralAction));
        builder.setOnCancelListener(createCancelListener(config.cancelAction));
        builder.setCancelable(config.cancelable);

        showOnActivity(screen, builder);
    }

    /**
     * Like showMessage but for a plain Activity, going through createDialog. Its Single is dropped
     * because createDialog has already subscribed to it.
     */
    public void showActivityMessage(Activity screen, String message) {
        String title = "";
        String ok = Controller.getInstance().getSourceManager().getString("dialog_ok");
        createDialog(screen, title, message, ok, null, null, null);
    }


}
