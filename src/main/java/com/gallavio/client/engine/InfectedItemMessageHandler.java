/*
 * Collects InfectedItemMessage bus messages and shows notifications for them in batches. onMessage
 * pushes each matching message into the PublishSubject that subscribe2 creates. The subject groups
 * messages into time windows from createBufferWindow, skips a window equal to the previous one and
 * passes each list to notifyInfectedItems. One item gives a detailed notification naming the item
 * and its source, which is found by scanning the SourceRegistry; several items give a generic
 * text; an empty window shows nothing. subscribe2 has to run before onMessage, because messages is
 * null until then.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.LogUtils;
import com.gallavio.util.Pair;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;

import io.reactivex.subjects.PublishSubject;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.sync.refresh.SourceRegistry;

import messages.MessageLookup;

import eventbus.BufferedBusListener;

public class InfectedItemMessageHandler implements BufferedBusListener {

    public InfectedItemMessageHandler(Controller controller) {
        localization = controller.getSourceManager();
        sourceRegistry = controller.getConnector();
    }
    private MessageLookup localization;
    private SourceRegistry sourceRegistry ;
    /**
     * Null until subscribe2 runs; each call to subscribe2 replaces it.
     */
    PublishSubject<InfectedItemMessage> messages;

    /**
     * Matches by reference (==), not equals; returns null for a null argument or when no
     * registered source holds that SyncSource.
     */
    private AbstractSource findSource(SyncSource syncSource) {
        if (syncSource == null) {
            return null;
        }

        Enumeration<AbstractSource> sources = sourceRegistry.getRegisteredSources();

        while (sources.hasMoreElements()) {
            AbstractSource source = sources.nextElement();
            // Null entries in the registry are skipped rather than dereferenced.
            if (source != null && source.getSyncSource() == syncSource)
                return source;
        }

        return null;
    }

    private void notifyInfectedItems(List<InfectedItemMessage> infectedItems) {
        // Windows without messages arrive as empty lists and fall through both branches, so
        // nothing is shown for them.
        if (infectedItems.size() == 1) {
            InfectedItemMessage message = infectedItems.get(0);
            notifyItem(message);
        } else if (infectedItems.size() > 1) {
            notifyGenericInfected();
        }
    }

    private void notifyGenericInfected() {
        String title = localization.getMessage("notification_action_infected_item");
        String text = localization.getMessage("infected_items_notification_generic_message");
        showNotification(title, text);
    }
    private void notifyItem(InfectedItemMessage infectedItemMessage) {
        // The message's getSyncItem value is the SyncSource used to look up the owning source.
        notifyItemDetails(infectedItemMessage.getName(), infectedItemMessage.getSyncItem());
    }

    private void notifyItemDetails(String name, SyncSource syncSource) {
        String text;
        String title = localization.getMessage("notification_action_infected_item");
        AbstractSource source = findSource(syncSource);
        // The detailed text needs both a registered source and a non-empty name; if either is
        // missing, the generic single-item text is used.
        if (source != null && name != null && !name.isEmpty()) {
            // The template is first filled with the source name through getPairMessage, and then
            // "${ITEM_NAME}" is replaced with the item name.
            String template = localization.getPairMessage(
                    "infected_item_notification_detailed_message", source.getName());
            text = StringUtils.replaceAll(template, "${ITEM_NAME}", name);

        } else {
            text = localization.getMessage("infected_item_notification_generic_message");
        }

        showNotification(title, text);

    }

    @Override
    public void onMessage(BusMessage message) {
        if (LogUtils.isLoggable(2)) {
            LogUtils.debug("InfectedItemMessageHandler", "receiveMessage " + message);
        }
        if (message instanceof InfectedItemMessage) {
            InfectedItemMessage illicitItemMessage = (InfectedItemMessage) message;
            messages.onNext(illicitItemMessage);
        }
    }

    /**
     * Protected so subclasses can change the window; by default messages arriving within 5 seconds
     * form one batch.
     */
    protected Pair<Integer, TimeUnit> createBufferWindow() {
        return new Pair<>(5, TimeUnit.SECONDS);
    }

    protected void showNotification(String title, String message) {
        ErrorNotification notification = ErrorNotification.create(
                title,
                message,
                ErrorNotification.PersistenceType.PERMANENT);

        notification.show();
    }

    @Override
    public void subscribe2() {
        // A new subject starts a new pipeline, so messages posted afterwards reach only the latest
        // subscription.
        messages = PublishSubject.create();

        Pair<Integer, TimeUnit> window = createBufferWindow();
        messages
                .buffer(window.getFirst(), window.getSecond())
                .distinctUntilChanged()
                .subscribe(this::notifyInfectedItems, RxUtils.LOG_ERROR);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
