package values;

/**
 * Holds the text that stands for "no value" in stored settings, when the customization gives one.
 */
public final class NullValueHolder {

    private static String nullValue;

    private NullValueHolder() {
    }

    public static synchronized void setNullValue(String value) {
        nullValue = value;
    }

    public static synchronized String getNullValue() {
        return nullValue;
    }
}
