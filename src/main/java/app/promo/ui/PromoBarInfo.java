package app.promo.ui;

import com.gallavio.client.customization.Customization;

import messages.MessageLookup;

/**
 * The customization and texts a promotion bar is shown with.
 */
public class PromoBarInfo {

    private final Customization customization;
    private final MessageLookup messages;

    public PromoBarInfo(Customization customization, MessageLookup messages) {
        this.customization = customization;
        this.messages = messages;
    }
}
