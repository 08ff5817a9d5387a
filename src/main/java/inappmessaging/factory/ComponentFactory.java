/*
 * Builds InAppMessagingClient instances from eight injected providers, in the style of a Dagger
 * factory. The providers are kept as given. Each call to get asks every provider for a value, in
 * constructor order, and passes them to newInstance, which calls the client constructor directly.
 * create is a static counterpart of the constructor, and newInstance can be used on its own when
 * the dependencies are already at hand.
 */
package inappmessaging.factory;

import com.google.firebase.inappmessaging.dagger.internal.Factory;

import events.EventSender;

import javax.inject.Provider;

import com.gallavio.util.Clock;

/** Dagger generated Factory for {@link InAppMessagingClient}. */
public final class ComponentFactory implements Factory<InAppMessagingClient> {
    /**
     * Each field holds the provider, not its value, so dependencies are resolved again on every
     * get rather than once at construction.
     */
    private final Provider<ApiClient> apiClient;
    private final Provider<Clock> clock;
    private final Provider<ImpressionStore> impressionStore;
    private final Provider<AnalyticsHandler> analyticsHandler;
    private final Provider<MessageConverter> messageConverter;
    private final Provider<EventSender> eventSender;
    private final Provider<ThreadPool> threadPool;
    private final Provider<FileDeleteHandler> fileDeleteHandler;

    public ComponentFactory(
            Provider<ApiClient> apiClientProvider,
            Provider<Clock> clockProvider,
            Provider<ImpressionStore> impressionStoreProvider,
            Provider<AnalyticsHandler> analyticsHandlerProvider,
            Provider<MessageConverter> messageConverterProvider,
            Provider<EventSender> eventSenderProvider,
            Provider<ThreadPool> threadPoolProvider,
            Provider<FileDeleteHandler> fileDeleteHandlerProvider) {
        this.apiClient = apiClientProvider;
        this.clock = clockProvider;
        this.impressionStore = impressionStoreProvider;
        this.analyticsHandler = analyticsHandlerProvider;
        this.messageConverter = messageConverterProvider;
        this.eventSender = eventSenderProvider;
        this.threadPool = threadPoolProvider;
        this.fileDeleteHandler = fileDeleteHandlerProvider;
    }

    @Override
    public InAppMessagingClient get() {
        // Argument order must match the InAppMessagingClient constructor parameters; every call
        // returns a new client, though whether its dependencies are new depends on each provider.
        return newInstance(
                apiClient.get(),
                clock.get(),
                impressionStore.get(),
                analyticsHandler.get(),
                messageConverter.get(),
                eventSender.get(),
                threadPool.get(),
                fileDeleteHandler.get());
    }

    /**
     * Equivalent to calling the constructor; it performs no checks and resolves no provider.
     */
    public static ComponentFactory create(
            Provider<ApiClient> apiClientProvider,
            Provider<Clock> clockProvider,
            Provider<ImpressionStore> impressionStoreProvider,
            Provider<AnalyticsHandler> analyticsHandlerProvider,
            Provider<MessageConverter> messageConverterProvider,
            Provider<EventSender> eventSenderProvider,
            Provider<ThreadPool> threadPoolProvider,
            Provider<FileDeleteHandler> fileDeleteHandlerProvider) {
        return new ComponentFactory(
                apiClientProvider,
                clockProvider,
                impressionStoreProvider,
                analyticsHandlerProvider,
                messageConverterProvider,
                eventSenderProvider,
                threadPoolProvider,
                fileDeleteHandlerProvider);
    }

    /**
     * Bypasses the providers entirely, so callers can build a client from values they already
     * hold.
     */
    public static InAppMessagingClient newInstance(
            ApiClient apiClient,
            Clock clock,
            ImpressionStore impressionStore,
            AnalyticsHandler analyticsHandler,
            MessageConverter messageConverter,
            EventSender eventSender,
            ThreadPool threadPool,
            FileDeleteHandler fileDeleteHandler) {
        return new InAppMessagingClient(
                apiClient,
                clock,
                impressionStore,
                analyticsHandler,
                messageConverter,
                eventSender,
                threadPool,
                fileDeleteHandler);
    }
}
