/*
 * Creates one PlatformEnvironment through reflection on PlatformEnvironmentImpl the first time any
 * static getter runs. All later calls reuse that instance.
 */
package app.platform;

import com.gallavio.platform.PlatformEnvironmentImpl;

public class PlatformEnvironmentProvider {

    private static PlatformEnvironment instance;

    private static PlatformEnvironment createPlatformEnvironment() {
        try {
            // newInstance needs a no-arg constructor it can reach. Any failure, such as the
            // constructor throwing or the cast failing, is reported as an IllegalStateException
            // with a fixed message.
            return (PlatformEnvironment) PlatformEnvironmentImpl.class.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't find com.gallavio.platform.PlatformEnvironmentImpl class");
        }
    }

    public static String getFileProviderAuthority() {
        return PlatformEnvironmentProvider.getPlatformEnvironment().getFileProviderAuthority();
    }

    public static PlatformEnvironment getPlatformEnvironment() {
        // If creation throws, instance stays null, so the next call tries again.
        if (instance == null) {
            instance = createPlatformEnvironment();
        }

        return instance;
    }

    public static String getManufacturer() {
        return PlatformEnvironmentProvider.getPlatformEnvironment().getManufacturer();
    }

    public static String getCacheDirPath() {
        return PlatformEnvironmentProvider.getPlatformEnvironment().getCacheDirPath();
    }
}
