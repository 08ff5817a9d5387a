package inappmessaging.factory;

import com.gallavio.util.Clock;

import events.EventSender;

/**
 * Stand-in for Firebase In-App Messaging's client (the SDK is not served): it keeps the parts its
 * generated factory (ComponentFactory) hands in; the SDK's fetching and display are not rebuilt.
 */
public class InAppMessagingClient {
    private final ApiClient apiClient;
    private final Clock clock;
    private final ImpressionStore impressionStore;
    private final AnalyticsHandler analyticsHandler;
    private final MessageConverter messageConverter;
    private final EventSender eventSender;
    private final ThreadPool threadPool;
    private final FileDeleteHandler fileDeleteHandler;

    public InAppMessagingClient(ApiClient apiClient, Clock clock, ImpressionStore impressionStore,
            AnalyticsHandler analyticsHandler, MessageConverter messageConverter, EventSender eventSender,
            ThreadPool threadPool, FileDeleteHandler fileDeleteHandler) {
        this.apiClient = apiClient;
        this.clock = clock;
        this.impressionStore = impressionStore;
        this.analyticsHandler = analyticsHandler;
        this.messageConverter = messageConverter;
        this.eventSender = eventSender;
        this.threadPool = threadPool;
        this.fileDeleteHandler = fileDeleteHandler;
    }
}
