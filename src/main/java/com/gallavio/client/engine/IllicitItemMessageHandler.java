/*
 * Turns IllicitItemMessage bus messages into permanent error notifications with localized text.
 * onMessage logs every message and ignores all other types. notifyIllicitItem uses the detailed
 * template with the item name substituted, or the generic message when the name is null or empty,
 * and then posts the notification on the bus through show.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;

import messages.MessageLookup;

import eventbus.BusListener;

public class IllicitItemMessageHandler implements BusListener {

    /**
     * Source of all notification strings, taken from the controller's source manager.
     */
    private MessageLookup localization;

    public IllicitItemMessageHandler(Controller controller) {
        localization = controller.getSourceManager();
    }

    private void notifyIllicitItem(String name) {
        String text;
        // For example, the name "report.exe" replaces every "${ITEM_NAME}" in the detailed
        // template, while "" or null selects the generic text.
        if (name != null && !name.isEmpty()) {
            String template = localization.getMessage("illicit_item_notification_detailed_message");
            text = StringUtils.replaceAll(template, "${ITEM_NAME}", name);

        } else {
            text = localization.getMessage("illicit_item_notification_generic_message");
        }
        ErrorNotification notification = ErrorNotification.create(
                localization.getMessage("notification_action_illicit_item"),
                text,
                ErrorNotification.PersistenceType.PERMANENT);

        notification.show();
    }

    @Override
    public void onMessage(BusMessage message) {
        if (LogUtils.isLoggable(2)) {
            LogUtils.debug("IllicitItemMessageHandler", "receiveMessage " + message);
        }
        if (message instanceof IllicitItemMessage) {
            IllicitItemMessage illicitItemMessage = (IllicitItemMessage) message;
            notifyIllicitItem(illicitItemMessage.getName());
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
