/*
 * Tells the user when an upload item from this handler's own source has been blacklisted.
 * onMessage receives every bus message, keeps only BlackListedItemMessage instances, and checks
 * through matchesSource that the message's sync item equals the source's sync source. For a match,
 * sendNotification builds a permanent error notification from localized strings and the
 * blacklisted record's name. Both the source and the message lookup are fixed in the constructor.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import messages.MessageLookup;
import eventbus.BusListener;

/**
 * Show notification message when the current item has been blacklisted
 * 
 */
public class BlackListedItemMessageHandler implements BusListener {
    
    private MessageLookup notifications;
    private AbstractSource source;

    public BlackListedItemMessageHandler(AbstractSource source, Controller controller) {
        this.source = source;
        // The controller's source manager serves as the MessageLookup that supplies the localized
        // title and message strings.
        this.notifications = controller.getSourceManager();
    }

    private boolean matchesSource(BlackListedItemMessage message) {
        // If either side is null, the message is treated as not matching, so a source with no sync
        // source never shows this notification.
        if (source.getSyncSource() == null || message.getSyncItem() == null) {
            return false;
        }
        return source.getSyncSource().equals(message.getSyncItem());
    }

    private void sendNotification(StorageRecord sr) {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("BlackListedItemMessageHandler", "sendNotificationMessage");
        }

        String title = notifications.getString("notification_action_network");

        //Build notification message
        String name = sr.getString(sr.getFieldIndex("name"));
        // The long message is looked up with the source's name and an index of 1, and then the
        // item name is put in place of the ${NAME} token, so the text names both the source and
        // the blacklisted item.
        String messageString = notifications.getIndexedMessage("upload_item_blacklisted_long", source.getName(), 1);
        messageString = StringUtils.replaceAll(messageString, "${NAME}", name);

        ErrorNotification.create(title,
                messageString, ErrorNotification.PersistenceType.PERMANENT).show();
    }

    @Override
    public void onMessage(BusMessage message) {
        if(LogUtils.isLoggable(2)) {
            LogUtils.debug("BlackListedItemMessageHandler", "receiveMessage " + message);
        }

        if(message instanceof BlackListedItemMessage) {
            BlackListedItemMessage blmessage = (BlackListedItemMessage) message;
            // Messages for other sources are ignored silently, because each source registers its
            // own handler instance.
            if(matchesSource(blmessage)) {
                sendNotification(blmessage.getItem());
            }
        }
    }

    public boolean isAsynchronous() {
        return false;
    }
}
