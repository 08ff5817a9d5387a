package messages;

/**
 * Implementations of lookup are expected to return the key itself when no message exists.
 * MessageResolver's missing-message checks depend on this.
 */
public interface MessageLookup {

    String lookup(String key);

    /** The message for the key; lookup under the names its callers use. */
    default String getString(String key) {
        return lookup(key);
    }

    default String getMessage(String key) {
        return lookup(key);
    }

    default String getStringByName(String key) {
        return lookup(key);
    }

    default String getLanguage(String key) {
        return lookup(key);
    }

    String lookup(String base, String segment);

    String getIndexedMessage(String key, String variant, int count);

    /**
     * The message for the key with the time left in its largest whole unit, resolved as
     * getIndexedMessage does: 2 days left gives key__days_2 with "${N}" as 2; under a minute gives
     * key__minutes_0.
     */
    default String formatElapsed(String key, int seconds) {
        if (seconds >= 86400) {
            return getIndexedMessage(key, "days", seconds / 86400);
        } else if (seconds >= 3600) {
            return getIndexedMessage(key, "hours", seconds / 3600);
        }
        return getIndexedMessage(key, "minutes", seconds / 60);
    }

    String getMessageWithFallback(String key, String... fallbacks);
    String formatDateRange(long startMillis, long endMillis);

    String formatShortDate(long timestamp);

    String getWeekdayName(long timestamp);

    String getRangeMessage(long startMillis, long endMillis);

    String getIndexedMessage(String baseKey, int size);

    String getErrorMessage(String errorCode, String type);

    String getGenericErrorMessage(String type);

    String getDefaultErrorMessage(String errorCode);

    boolean hasMessage(String key);
    String getQualifiedMessage(String key, String variant);

    String formatDate(long timestamp);

    String formatDateWithWeekday(long timestamp);

    String formatMonthAndYear(long timestamp);

    String getTitleMessage(String title, String subtitle);

    String getPairMessage(String value1, String value2);
}
