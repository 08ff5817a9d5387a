package com.altarel.IMP.ui.viewcontroller;

/**
 * A modal alert: a title, a message and one button, shown as a ChoiceDialogController.
 */
public final class AlertViewController {

    private AlertViewController() {
    }

    public static ChoiceDialogController showAlert(String title, String message, String button,
                                                   ViewController.PresentationCompletionHandler handler) {
        ChoiceDialogController dialog = new ChoiceDialogController();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButtonLabel(button, 0);
        dialog.showModal(handler);
        return dialog;
    }
}
