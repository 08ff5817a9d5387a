package app.scheduling;

import com.gallavio.client.customization.Customization;
import com.gallavio.util.StringUtils;

import functional.Supplier;

/**
 * The TV panel page: the customization's tv panel url, with ${USER_ID} replaced by the current
 * account id.
 */
public class SyncScheduler {

    private final Customization customization;
    private final Supplier<String> accountIdSupplier;

    public SyncScheduler(Customization customization, Supplier<String> accountIdSupplier) {
        this.customization = customization;
        this.accountIdSupplier = accountIdSupplier;
    }

    public String getUrl() {
        return StringUtils.replaceAll(customization.getTvPanelUrl(), "${USER_ID}", accountIdSupplier.get());
    }
}
