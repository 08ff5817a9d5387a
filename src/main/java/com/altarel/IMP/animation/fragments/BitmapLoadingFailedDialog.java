/*
 * Builds an alert whose OK button has no listener, so pressing it only dismisses the dialog;
 * onDismiss then finishes the hosting activity.
 */
package com.altarel.IMP.animation.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.res.StringResIds;

/**
 * Tells that the animation's photos could not be loaded; the editor closes when it is dismissed.
 */
public class BitmapLoadingFailedDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(StringResIds.animationLoadingFailedTitle)
                .setMessage(StringResIds.animationLoadingFailedMessage)
                .setPositiveButton(StringResIds.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The fragment may already be detached when the dismissal arrives, in which case
        // getActivity returns null.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
