package settings;

/**
 * Gives the URL of the sync server.
 */
public interface ConfigurationProvider {

    String getSyncUrl();
}
