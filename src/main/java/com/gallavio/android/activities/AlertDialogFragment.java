/*
 * Builds the app's dialogs inside a retained DialogFragment, choosing the kind of dialog from a
 * type code kept in the fragment's arguments. The factory puts the type, title, message and a
 * cancelable flag into the argument Bundle, and stores the listeners and view provider in plain
 * fields. onCreateDialog reads the Bundle, builds the matching dialog and hands it to
 * attachRepaintListener. When the dialog is shown, that listener reads the dialog's private title
 * view by reflection, then paints every plain View under the window's root with the accent color.
 * Because the listeners and provider are not in the Bundle, they survive a configuration change
 * only because onCreate retains the instance.
 */
package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import java.lang.reflect.Field;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Interface to provide specific views to show on confirmations type dialogs
     */
    public interface AlertViewProvider {
        public View createTitleView(FragmentActivity context);

        public View createContentView(FragmentActivity context);

        /**
         * Create an input view with the given inputField as an inner child of
         * the body
         */
        public View createInputView(FragmentActivity context, EditText inputField);
    }

    /**
     * Each factory method derives "cancelable" from the cancel listener. A null listener gives a
     * dialog that back or an outside touch cannot cancel.
     */
    public static class AlertDialogFactory {
        /**
         * Creates a new fragment dialog, to be used as a progress dialog
         * (indeterminate or not)
         */
        public static DialogFragment newProgressFragment(String title, String message, boolean indeterminate,
                DialogInterface.OnCancelListener onCancelListener) {
            // newInstance is used rather than a constructor call, so the fragment gets its
            // arguments from setArguments below.
            AlertDialogFragment fragment = newInstance();
            Bundle args = new Bundle();
            args.putInt("type", TYPE_PROGRESS);
            // An empty or null title is left out of the Bundle, so onCreateDialog reads null and
            // its own TextUtils check skips setTitle.
            if (!TextUtils.isEmpty(title)) {
                args.putString("title", title);
            }
            if (!TextUtils.isEmpty(message)) {
                args.putString("message", message);
            }
            args.putBoolean("indeterminateProgress", indeterminate);
            args.putBoolean("cancelable", onCancelListener != null);

            fragment.setArguments(args);
            // The listener goes into a field, not the arguments. It is kept across recreation only
            // through setRetainInstance in onCreate.
            fragment.cancelListener = onCancelListener;
            return fragment;
        }

        public static DialogFragment newCustomViewFragment(AlertViewProvider viewProvider,
                DialogInterface.OnCancelListener onCancelListener) {
            AlertDialogFragment fragment = newInstance();
            Bundle args = new Bundle();
            args.putInt("type", TYPE_CUSTOM_VIEW);
            args.putBoolean("cancelable", onCancelListener != null);

            fragment.setArguments(args);
            // TYPE_CUSTOM_VIEW calls createContentView on this provider without a null check, so
            // the provider must be non-null.
            fragment.viewProvider = viewProvider;
            fragment.cancelListener = onCancelListener;
            return fragment;
        }
    }

    private static final int TYPE_CUSTOM_VIEW = 1;
    private static final int TYPE_CUSTOM_BUTTONS = 2;
    private static final int TYPE_PROGRESS = 3;
    private static final int TYPE_DEFAULT = 4;
    private static final int TYPE_INPUT = 5;
    private static final int TYPE_TRIPLE_BUTTONS = 6;

    /**
     * These listeners are wired to the dialog buttons in onCreateDialog. A null listener still
     * shows the button, but its click runs no callback.
     */
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    DialogInterface.OnClickListener neutralListener;
    DialogInterface.OnDismissListener dismissListener;
    AlertViewProvider viewProvider;
    DialogInterface.OnCancelListener cancelListener;

    /**
     * Holds the input dialog only so that onPause can dismiss it. It is set only in the TYPE_INPUT
     * branch.
     */
    private Dialog inputDialog;

    private static EditText inputField;

    /**
     * setOnShowListener keeps a single listener, so this replaces any show listener already set on
     * the dialog. A null dialog, which the default branch of onCreateDialog produces, is ignored.
     */
    public static void attachRepaintListener(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        dialog.setOnShowListener(new Dialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                repaintDivider(dialog);
            }
        });
    }

    /**
     * Reads the private field mAlert from the dialog's runtime class, then mTitleView from that
     * controller. If the standard title is null, it falls back to mCustomTitleView.
     * getDeclaredField looks only at the exact class, so a missing field or a failed access is
     * caught and the result is null. A custom title that is not a LinearLayout also fails the cast
     * and gives null.
     */
    private static View findTitleView(DialogInterface dialog) {

        try {
            Log.debug("AlertDialogFragment", "trying to set color");

            Class<?> dialogClass = dialog.getClass();

            dialogClass.getDeclaredFields();

            Log.debug("AlertDialogFragment", "trying to get mAlert field");

            Field alertField = dialogClass.getDeclaredField("mAlert");
            alertField.setAccessible(true);

            Object mAlert = alertField.get(dialog);

            Class<?> alertClass = mAlert.getClass();

            Log.debug("AlertDialogFragment", "got alert controller class, exploring fields");
            View dialogTitleView = null;

            Log.debug("AlertDialogFragment", "got " + alertClass.getDeclaredFields().length + " fields");

            Field mTitleViewField = alertClass.getDeclaredField("mTitleView");
            mTitleViewField.setAccessible(true);

            dialogTitleView = (View) mTitleViewField.get(mAlert);

            if (dialogTitleView == null) {
                Log.debug("AlertDialogFragment", "dialogtitleview is null, trying with custom title");

                Field mCustomTitleView = alertClass.getDeclaredField("mCustomTitleView");
                mCustomTitleView.setAccessible(true);

                dialogTitleView = (LinearLayout) mCustomTitleView.get(mAlert);

            }

            return dialogTitleView;

        } catch (Exception e) {
            Log.debug("AlertDialogFragment", "unable to find the title view, returning null " + e);
            return null;
        }

    }

    /**
     * Creates a new AlertDialogFragment instance with the default constructor.
     */
    static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }

    /**
     * Errors thrown while tinting are caught and logged as a warning, so the dialog still shows
     * with its default colors.
     */
    private static void repaintDivider(DialogInterface dialog) {

        try {

            View dialogTitleView = findTitleView(dialog);

            if (dialogTitleView != null) {

                // getRootView climbs to the top of the window's view tree, so the tint reaches
                // dividers anywhere in the dialog, not only in the title area.
                View topContainer = dialogTitleView.getRootView();

                if (topContainer instanceof ViewGroup) {

                    ViewGroup topContainerViewGroup = (ViewGroup) topContainer;

                    tintChildren(topContainerViewGroup);

                }

            }

        } catch (Exception e) {
            Log.warn("AlertDialogFragment", "Unable to repaint the divider of the alert dialog, keeping as it is");
        }
    }

    private static void tintChildren(ViewGroup v) {
        // Recursively paints every plain android.view.View (the dividers) with the accent color
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);

            if (child instanceof ViewGroup) {
                tintChildren((ViewGroup) child);
            }

            // The exact canonical-name match selects only instances of View itself. For example, a
            // divider created as a bare View is painted, while a LinearLayout or TextView is
            // skipped, though a ViewGroup is still searched by the recursion above.
            if (child.getClass().getCanonicalName().equals("android.view.View")) {

                Log.debug("AlertDialogFragment", "child " + i + " is the one that should be tinted, and has id " + child
                        .getId());

                Resources resources = v.getResources();
                child.setBackgroundColor(resources.getColor(R.color.accent));
            }

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is optional, since the factory allows null, which also makes the dialog
        // non-cancelable.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the listener and viewProvider fields across configuration
        // changes, since they are not stored in the arguments.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog;
        // getArguments() must be non-null, so the fragment has to come from the factory. A missing
        // "type" reads as 0, which falls to the default branch and yields a null dialog. A missing
        // boolean reads as false.
        int type = getArguments().getInt("type");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        boolean cancelable = getArguments().getBoolean("cancelable");
        boolean continuousProgress = getArguments().getBoolean("indeterminateProgress");

        switch (type) {
            case TYPE_CUSTOM_VIEW:
                String neutralLabel = getArguments().getString("neutralLabel");

                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

                // The custom view variant shows only the provider's content view, with no title or
                // buttons.
                dialog =
                        b
                                .setView(viewProvider.createContentView(getActivity()))
                                .setCancelable(cancelable)
                                .create();
                break;
            case TYPE_INPUT:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The provider is optional here. Without it, the dialog has no custom title or
                // input view.
                if (viewProvider != null) {
                    builder.setCustomTitle(viewProvider.createTitleView(getActivity()))
                            .setView(viewProvider.createInputView(getActivity(), inputField));
                }

                dialog =
                        builder
                                .setCancelable(cancelable)
                                .setOnCancelListener(cancelListener)
                                .
                                        create();

                // Put the cursor at the end of the input and show the soft keyboard
                inputField.setSelection(inputField.getText().length());
                // SOFT_INPUT_STATE_VISIBLE asks the window to show the soft keyboard when the
                // dialog gains focus, so typing can start at once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                // Remembered so that onPause can dismiss this dialog.
                inputDialog = dialog;
                break;
            case TYPE_CUSTOM_BUTTONS:
                String positiveLabel = getArguments().getString("positiveLabel");
                String negativeLabel = getArguments().getString("negativeLabel");

                // Both labels and listeners come from the Bundle and fields. A null label leaves
                // that button out of the AlertDialog.
                dialog =
                        new AlertDialog.Builder(getActivity())
                                .setCustomTitle(viewProvider.createTitleView(getActivity()))
                                .setMessage(message)
                                .setCancelable(cancelable)
                                .setPositiveButton(positiveLabel, positiveListener)
                                .setNegativeButton(negativeLabel, negativeListener)
                                .create();
                break;
            case TYPE_PROGRESS:
                // The indeterminate flag picks both the mode and the style. true gives a spinner,
                // false gives a horizontal bar that tracks set progress.
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                dialog = progressDialog;
                if (!TextUtils.isEmpty(title)) {
                    progressDialog.setTitle(title);
                }
                if (!TextUtils.isEmpty(message)) {
                    progressDialog.setMessage(message);
                }
                progressDialog.setIndeterminate(continuousProgress);
                progressDialog.setCancelable(cancelable);
                progressDialog.setOnDismissListener(dismissListener);
                progressDialog.setOnCancelListener(cancelListener);
                progressDialog.setProgressStyle(continuousProgress ? ProgressDialog.STYLE_SPINNER
                        : ProgressDialog.STYLE_HORIZONTAL);
                break;
            case TYPE_DEFAULT:
                dialog =
                        new AlertDialog.Builder(getActivity())
                                .setCustomTitle(viewProvider.createTitleView(getActivity()))
                                .setView(viewProvider.createContentView(getActivity()))
                                .setCancelable(cancelable)
                                .setOnCancelListener(cancelListener)
                                .create();
                break;
            case TYPE_TRIPLE_BUTTONS:
                positiveLabel = getArguments().getString("positiveLabel");
                negativeLabel = getArguments().getString("negativeLabel");
                neutralLabel = getArguments().getString("neutralLabel");

                // The theme wrapper applies base_alert_dialog to this dialog only, leaving the
                // activity's own theme unchanged.
                ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.base_alert_dialog);

                dialog =
                        new AlertDialog.Builder(ctw)
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(cancelable)
                                .setOnCancelListener(cancelListener)
                                .setPositiveButton(positiveLabel, positiveListener)
                                .setNegativeButton(negativeLabel, negativeListener)
                                .setNeutralButton(neutralLabel, neutralListener)
                                .create();
                break;
            default:
                dialog = null;
                break;
        }
        // Every branch, including a null dialog, passes through here, so each built dialog gets
        // the divider tint when shown.
        attachRepaintListener(dialog);
        return dialog;
    }

    /**
     * Clears the dismiss listener of a retained dialog before its view is destroyed.
     */
    @Override
    public void onDestroyView() {
        // While the retained dialog's view is torn down, clearing the listener keeps the dialog's
        // dismissal from reaching the fragment's dismiss handling. This lets the retained fragment
        // outlive the rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The input dialog is dismissed only when it is showing and is then forgotten.
        // onCreateDialog builds a fresh one next time.
        if (inputDialog != null && inputDialog.isShowing()) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }
}
