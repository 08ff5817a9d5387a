package app.screen;

import com.gallavio.client.configuration.Configuration;

/**
 * Reports whether setup is complete and applies settings to a Configuration.
 */
public interface ConfigurationCheck {

    boolean isConfigured();

    void applyConfiguration(Configuration cfg);

}
