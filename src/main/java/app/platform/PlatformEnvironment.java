package app.platform;

/**
 * Application identity values, created once and shared through PlatformEnvironmentProvider.
 */
public interface PlatformEnvironment {
    String getCacheDirPath();
    String getManufacturer();
    String getFileProviderAuthority();
}
