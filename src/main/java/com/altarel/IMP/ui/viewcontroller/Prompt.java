/*
 * Each Choice wraps the very DialogItem instance that showModal hands to the dialog, so
 * getSelectedChoice reads the selection back from those items' checked flags. Add choices before
 * showModal, since later ones never reach the dialog.
 */
package com.altarel.IMP.ui.viewcontroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A modal question with a title, an optional message and a list of choices, shown as a
 * single-choice ChoiceDialogController. After the presentation ends, getSelectedChoice gives the
 * choice picked, or null when none was.
 */
public final class Prompt {

    public static class Choice {
        private final ChoiceDialogController.DialogItem item;
        private Object value;

        public Choice(String text, boolean checked) {
            item = new ChoiceDialogController.DialogItem(text, null, checked);
        }

        public void setId(int id) {
            // Boxes the id as an Integer; getValue stays null until this is called.
            value = id;
        }

        public Object getValue() {
            return value;
        }
    }

    private String title;
    private String message;
    private final List<Choice> choices = new ArrayList<Choice>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addChoice(Choice choice) {
        choices.add(choice);
    }

    public Choice getSelectedChoice() {
        // Scans in the order the choices were added and returns the first checked one. A choice
        // created checked therefore counts as picked unless its flag is cleared.
        for (Choice choice : choices) {
            if (choice.item.isChecked()) {
                return choice;
            }
        }
        return null;
    }

    public void showModal(ViewController.PresentationCompletionHandler handler) {
        List<ChoiceDialogController.DialogItem> items = new ArrayList<ChoiceDialogController.DialogItem>();
        for (Choice choice : choices) {
            items.add(choice.item);
        }
        ChoiceDialogController controller = new ChoiceDialogController();
        controller.setTitle(title);
        controller.setMessage(message);
        controller.setItems(items);
        controller.setSingleChoice(true);
        controller.showModal(handler);
    }
}
