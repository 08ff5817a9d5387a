package app.screen;

import com.gallavio.client.configuration.Configuration;

/**
 * Reports whether the setting changed since it was loaded, and applies it to a Configuration.
 */
public interface ConfigurationCheck {

    boolean hasChanged();

    void applyConfiguration(Configuration cfg);

}
