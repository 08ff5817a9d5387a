/*
 * A bus message that carries an error title and text; create builds it and show posts it.
 * toCroutonContent turns it into an error crouton. The crouton's text is the localized generic
 * error template with ${ACTION} replaced by the title, and its filter opens a dialog showing the
 * full message text.
 */
package com.gallavio.client.notification;

import app.platform.ServiceLocator;

import com.gallavio.client.ui.CroutonContent;
import com.gallavio.util.bus.BusMessage;

import app.screen.ScreenView;

import messages.MessageLookup;

import eventbus.GlobalEventBus;

public class ErrorNotification extends BusMessage {

    public enum PersistenceType {PERMANENT, TEMPORARY};

    protected ErrorNotification() {
    }

    /**
     * Opens a dialog with no title, this notification's message as its body and the localized
     * close label, then returns false as the filter result.
     */
    private boolean onDismiss(MessageLookup localization, ScreenView screen) {
        ServiceLocator.getDialogManager().showTitledMessage(
                screen,
                null,
                getMessage(),
                localization.getMessage("close_button")
        );
        return false;
    }

    /**
     * Factory that sets the title, the message and the persistence type, in that order, on a new
     * instance.
     */
    public static ErrorNotification create(String title, String message, PersistenceType persistenceType) {
        ErrorNotification notification = new ErrorNotification();
        notification.setTitle(title);
        notification.setMessage(message);
        notification.setPersistenceType(persistenceType);

        return notification;
    }
    public void setPersistenceType(PersistenceType persistenceType) {
    }

    private String title;

    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Posts this instance to GlobalEventBus. Listeners receive the same object, not a copy made here.
     */
    public void show() {
        GlobalEventBus.post(this);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The title must be non-null here, because String.replace throws a NullPointerException on a
     * null replacement.
     */
    public CroutonContent toCroutonContent(MessageLookup localization) {

        String message = localization.getMessage("error_message_generic")
                .replace("${ACTION}", this.getTitle());

        CroutonContent c = new CroutonContent(message, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);

        // The filter keeps the localization it was given and builds a new dialog every time it is
        // invoked.
        c.setFilter(s -> onDismiss(localization, s));
        return c;
    }
}
