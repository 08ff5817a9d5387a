package app.platform;

/**
 * Platform values (cache directory path, device manufacturer, FileProvider authority), created
 * once and shared through PlatformEnvironmentProvider.
 */
public interface PlatformEnvironment {
    String getCacheDirPath();
    String getManufacturer();
    String getFileProviderAuthority();
}
