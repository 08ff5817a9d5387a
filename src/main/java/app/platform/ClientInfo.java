package app.platform;

/**
 * Read-only details about the device and the running app.
 */
public interface ClientInfo {

    /**
     * Obtain the application version
     * @return the application version
     */
    String getAppVersion();


    /**
     * Read the user agent
     *
     * @return user agent
     */
    String getUserAgent();

    /**
     * Read the device id
     * @return device id
     */
    String getDeviceId();

    /**
     * obtain if it is android tablet or not
     * @return true if tablet
     */
    boolean isTablet();

    /** True on a desktop client; external services are then listed for "desktop", else "mobile". */
    boolean isDesktop();

    /**
     * Obtain the os version
     * @return return os version
     */
    String getOsVersion();

    /**
     * Obtain the phone platform
     * @return the platform
     */
    String getPlatform();

    /**
     * Obtain the phone language
     * @return the language
     */
    String getLanguage();

    /**
     * Obtain the phone manufacturer
     * @return the manufacturer
     */
    String getManufacturer();

    /**
     * Obtain the phone model
     * @return the model
     */
    String getModel();

    /** Root of the device's shared storage, the file browser's default folder. */
    String getStoragePath();

    /**
     * A fixed set of device kinds. The constructor is private, so only these three exist, and
     * equality compares the int value.
     */
    class DeviceType {
        public static final DeviceType UNKNOWN = new DeviceType(0);
        public static final DeviceType SMARTPHONE = new DeviceType(1);
        public static final DeviceType TABLET = new DeviceType(2);

        private int value;

        private DeviceType(int value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeviceType)) return false;
            return value == ((DeviceType) o).value;
        }

        @Override
        public String toString() {
            // Value 1 maps to Smartphone and 2 to Tablet; 0 and any other value fall through to
            // Unknown.
            switch (this.value) {
                case 1:
                    return "Smartphone";
                case 2:
                    return "Tablet";
            }
            return "Unknown";
        }
    }
}
