/*
 * Builds message keys from parts joined with "__" and resolves them through the subclass's
 * single-key lookup. A result equal to the key counts as a missing message. Error, fallback and
 * counted lookups each try the most specific key first and step back to a broader one when it is
 * missing.
 */
package messages;

import com.gallavio.util.StringUtils;

import java.util.Arrays;

public abstract class MessageResolver implements MessageLookup {

    @Override
    public String lookup(String base, String segment) {
        return lookup(base + "__" + segment);
    }

    @Override
    public String getErrorMessage(String errorCode, String errorType) {
        // Hyphens become underscores, so code "HTTP-401" with type "login" gives the key
        // user_message_for_error__HTTP_401__login; if that is missing, the generic message for the
        // type is used.
        String normalizedCode = errorCode.replace("-", "_");
        String key = "user_message_for_error__" + normalizedCode + suffixFor(errorType);

        String result = lookup(key);

        if (result.equals(key)) {

            return getGenericErrorMessage(errorType);
        } else {
            return result;
        }
    }

    @Override
    public boolean hasMessage(String key) {
        String value = lookup(key);

        return !value.equals(key);
    }

    @Override
    public String getGenericErrorMessage(String errorType) {

        String key = "user_message_for_error__generic" + suffixFor(errorType);

        String result = lookup(key);

        // Falls back from user_message_for_error__generic__type to the untyped generic key.
        if (result.equals(key)) {

            result = "user_message_for_error__generic";

            return lookup(result);
        } else {
            return result;
        }
    }

    @Override
    public String getDefaultErrorMessage(String key) {
        return getErrorMessage(key, null);
    }

    @Override
    public String getMessageWithFallback(String key, String... fallbacks) {
        String keyWithFallback = joinSegments(key, fallbacks);
        String result = lookup(keyWithFallback);
        // Drops the last segment each time: key__a__b, then key__a, then key. Recursion stops once
        // no segments remain and returns whatever that last lookup gave.
        if (result.equals(keyWithFallback) && fallbacks.length > 0) {
            String[] newFallbacks = Arrays.copyOfRange(fallbacks,
                    0,
                    fallbacks.length - 1);
            result = getMessageWithFallback(key, newFallbacks);
        }
        return result;
    }

    private String joinSegments(String base, String... segments) {
        StringBuilder sb = new StringBuilder(base);
        for (String segment : segments) {
            sb.append("__").append(segment);
        }
        return sb.toString();
    }

    /**
     * A null or empty type adds nothing, so the untyped key is used.
     */
    protected String suffixFor(String type) {
        if (StringUtils.isNotEmpty(type)) {
            return "__" + type;
        } else {
            return "";
        }
    }


    protected String resolveIndexed(String key, String variant, int count, boolean counted) {

        String aSuffix = null;

        // Counts 0, 1 and 2 get their own suffix; any other count, negatives included, uses "n".
        if (counted) {

            if (count == 0) {
                aSuffix = "0";
            } else if (count == 1) {
                aSuffix = "1";
            } else if (count == 2) {

                aSuffix = "2";

            } else {
                aSuffix = "n";
            }

        }

        String resultKey = null;
        StringBuffer sb = new StringBuffer(key);

        if (StringUtils.isNotEmpty(variant) && aSuffix != null) {
            sb.append("__").append(variant).append("_").append(aSuffix);

            resultKey = lookup(sb.toString());
            if (resultKey.equals(sb.toString())) {
                sb = new StringBuffer(key);
                sb.append("__").append(variant).append("_").append(aSuffix);
                lookup(sb.toString());

                resultKey = lookup(sb.append("__").append(variant).toString());

            }
        } else if (aSuffix != null) {

            // Counted without a variant: key "photos" with count 5 gives photos__n.
            resultKey = lookup(sb.append("__").append(aSuffix).toString());

        } else if (StringUtils.isNotEmpty(variant)) {

            resultKey = lookup(sb.append("__").append(variant).toString());
        } else {
            // With no suffix and no variant the bare key's message is looked up.
            resultKey = lookup(key);
        }
        // A missing message falls back to the message for the bare key.
        if (resultKey.equals(sb.toString())) {

            // Reached when the chosen key had no message: a missing photos__n returns the message
            // for photos.
            resultKey = lookup(key);

        }
        return resultKey;
    }
}
