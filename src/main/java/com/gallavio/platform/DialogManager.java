/*
 * Declares the dialog contract the app codes against, with the callback interfaces and two mutable
 * configuration holders. Screens call the show methods with labels and Runnable or InputCallback
 * actions. Richer dialogs are described by filling the public fields of AlertConfig or
 * ProgressConfig before the call. Progress methods return a ProgressHandle that the caller keeps
 * to update and close the dialog, and createDialog hands back the shown dialog as a Single.
 */
package com.gallavio.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;

import io.reactivex.Single;

import java.util.function.Consumer;

import app.screen.ScreenView;

/**
 * Shows the application's dialogs.
 *
 */
public interface DialogManager {

    /**
     * Returned by the progress methods, and the caller must call dismiss itself. In
     * AndroidDialogManager, dismiss also cancels a delayed show that is still pending.
     */
    interface ProgressHandle {
        void setProgress(int progress);

        void dismiss();
    }

    /**
     * Receives the edit field's text when a button of a text-input dialog is pressed. The same
     * interface serves both the positive and the negative button.
     */
    interface InputCallback {
        void onTextEntered(String text);
    }

    /**
     * Called with the inflated custom layout before the dialog is shown, so the caller can fill in
     * its views.
     */
    interface ViewInitializer {
        void initView(View view);
    }

    /**
     * Settings for showDialog. A null label leaves that button out, and a null action gives a
     * button that only closes the dialog.
     */
    class AlertConfig {
        public String title;
        public String message;
        public String positiveLabel;
        public Runnable positiveAction;
        public String negativeLabel;
        public Runnable negativeAction;
        public String neutralLabel;
        public Runnable neutralAction;
        public Runnable cancelAction;
        /**
         * Layout resource id, boxed so that null can mean no custom view.
         */
        public Integer layoutId;
        public ViewInitializer viewInitializer;
        /**
         * True lets the user cancel the dialog, which runs cancelAction.
         */
        public boolean cancelable = true;
    }

    /**
     * Settings for progress dialogs. The defaults give a non-cancelable spinner shown at once.
     */
    class ProgressConfig {
        public String title;
        public String message;
        /**
         * False switches to a horizontal bar driven by ProgressHandle.setProgress up to max.
         */
        public boolean indeterminate = true;
        public int max;
        /**
         * Milliseconds to wait before showing. Zero or less shows immediately.
         */
        public long delayMillis;
        public Runnable cancelAction;
        public boolean cancelable = false;
    }

    void showAlert(ScreenView screen, String title, String message, String alertButtonText, Runnable action);

    void showFilteredEditTextDialog(ScreenView screen,
                                    String title,
                                    String initialText,
                                    boolean password,
                                    String positiveLabel,
                                    InputCallback positiveCallback,
                                    String negativeLabel,
                                    InputCallback negativeCallback,
                                    InputFilter[] filters);

    void showMessage(ScreenView screen, String message);

    /**
     * checkedItem is both the initially checked row and the index reported if OK is pressed
     * without a tap.
     */
    void showRadioDialog(ScreenView screen,
                         String title,
                         CharSequence[] items,
                         int checkedItem,
                         String okButtonText,
                         Consumer<Integer> consumer);

    void showActivityEditTextDialog(Activity activity,
                                    String title,
                                    String initialText,
                                    boolean password,
                                    String positiveLabel,
                                    InputCallback positiveCallback,
                                    String negativeLabel,
                                    InputCallback negativeCallback);

    void showDialogWithActions(ScreenView screen,
                               String title,
                               String message,
                               String positiveLabel,
                               Runnable positiveAction,
                               String negativeLabel,
                               Runnable negativeAction,
                               String neutralLabel,
                               Runnable neutralAction,
                               Runnable cancelAction);

    void showTwoButtonDialog(ScreenView screen,
                             String title,
                             String message,
                             String positiveLabel,
                             Runnable positiveAction,
                             String negativeLabel,
                             Runnable negativeAction);

    /**
     * Returns null when the screen is null.
     */
    ProgressHandle showProgressDialog(ScreenView screen, ProgressConfig config);

    ProgressHandle showProgressDialogForContext(Context context, ProgressConfig config);

    void showSingleChoiceDialog(ScreenView screen, String title, CharSequence[] items, Consumer<Integer> consumer);

    void showEditTextDialog(ScreenView screen,
                            String title,
                            String initialText,
                            boolean password,
                            String positiveLabel,
                            InputCallback positiveCallback,
                            String negativeLabel,
                            InputCallback negativeCallback);

    void showTitledMessage(ScreenView screen, String title, String message, String okButtonText);

    void showFilteredActivityEditTextDialog(Activity activity,
                                            String title,
                                            String initialText,
                                            boolean password,
                                            String positiveLabel,
                                            InputCallback positiveCallback,
                                            String negativeLabel,
                                            InputCallback negativeCallback,
                                            InputFilter[] filters);

    /**
     * The returned Single is cached and already subscribed, so the dialog is shown even if nobody
     * subscribes.
     */
    Single<Dialog> createDialog(Context context,
                                String title,
                                String message,
                                String positiveLabel,
                                Runnable positiveAction,
                                String negativeLabel,
                                Runnable negativeAction);

    ProgressHandle showIndeterminateProgress(ScreenView screen, String title, String message);

    void showDialog(ScreenView screen, AlertConfig config);
}
