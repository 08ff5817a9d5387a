package app.promo.ui;

import analytics.monitor.AnalyticsMonitor;

import messages.MessageLookup;

/**
 * Presents the promotion of a source in a promotion bar; built by AppFactory.createPromoPresenter.
 */
public class PromoPresenter {

    private final PromoSource source;
    private final PromoBarInfo barInfo;
    private final MessageLookup messages;
    private final AnalyticsMonitor analytics;

    public PromoPresenter(PromoSource source, PromoBarInfo barInfo, MessageLookup messages, AnalyticsMonitor analytics) {
        this.source = source;
        this.barInfo = barInfo;
        this.messages = messages;
        this.analytics = analytics;
    }
}
