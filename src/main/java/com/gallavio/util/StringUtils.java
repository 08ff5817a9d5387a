/*
 * Null-tolerant, stateless string helpers for emptiness tests, validation, literal replacement,
 * splitting and joining, file names, urls, query strings and display formatting. Many methods are
 * aliases that only delegate to one implementation, such as isEmpty, removeExtension,
 * extractServerBase and getQueryParameters, so changing the base method changes every alias.
 * Higher helpers are built from lower ones: getServerFromUrl on extractServerBase,
 * getQueryParameters on split and decode, replacePlaceholder on replaceAll. Most methods answer
 * null input with null, "" or false instead of throwing, but which one differs per method.
 */
package com.gallavio.util;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * String helpers shared by the whole application.
 */
public class StringUtils {

    /**
     * Both patterns are anchored: an email needs a local part, one @, a domain containing a dot
     * and a final label of two or more letters; a phone number is an optional + followed by 3 to
     * 20 digits, spaces or ( ) . / - characters.
     */
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9 ()./-]{3,20}$");

    private StringUtils() {
    }

    // ---- emptiness and comparison

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * isNotEmpty, isNullOrEmpty, isNotNullOrEmpty and isNotNullNorEmpty all reduce to isEmpty, so
     * whitespace counts as content for them; only the blank tests below look past it.
     */
    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotNullNorEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // trim strips every character up to U+0020, so control characters count as blank as well
        // as spaces.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** True when the string holds some non-blank text. */
    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    /** True for a non-blank value that is not the literal "null" or "unknown". */
    public static boolean isValid(String s) {
        // isBlank runs first, so trim never sees null; the word check is on the trimmed text
        // ignoring case, so " NULL " is rejected.
        return !isBlank(s) && !"null".equalsIgnoreCase(s.trim()) && !"unknown".equalsIgnoreCase(s.trim());
    }

    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, while a sign or decimal point
            // fails the test, so "-1" and "1.5" are not numeric.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    public static boolean isValidPhoneNumber(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isValidUrl(String s) {
        if (isBlank(s)) {
            return false;
        }
        try {
            java.net.URL url = new java.net.URL(s);
            return !isEmpty(url.getHost());
        } catch (java.net.MalformedURLException e) {
            return false;
        }
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b) {
        return areEqual(a, b);
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String toFallback(String s) {
        return orEmpty(s);
    }

    public static String firstNonEmpty(String first, String second) {
        // The second value is returned as it is, even when it is null or empty too.
        return isEmpty(first) ? second : first;
    }

    // ---- replacing

    /** Replaces the first occurrence of from with to. */
    public static String replace(String source, String from, String to) {
        // An empty from is refused because indexOf("") matches at 0 and would insert to at the
        // front; a null to is treated as "".
        if (source == null || isEmpty(from)) {
            return source;
        }
        int pos = source.indexOf(from);
        if (pos < 0) {
            return source;
        }
        return source.substring(0, pos) + orEmpty(to) + source.substring(pos + from.length());
    }

    /** Replaces every occurrence of from with to (no regular expressions). */
    public static String replaceAll(String source, String from, String to) {
        if (source == null || isEmpty(from)) {
            return source;
        }
        // String.replace is literal, so from may hold characters such as "$" or "." without
        // escaping.
        return source.replace(from, orEmpty(to));
    }

    /** Replaces every placeholder such as "${N}" with the value. */
    public static String replacePlaceholder(String source, String placeholder, String value) {
        return replaceAll(source, placeholder, value);
    }

    /** Escapes the characters that have a meaning in HTML text. */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        // & is replaced first; replacing it later would turn the & of an inserted "&lt;" into
        // "&amp;lt;". Single quotes are left unchanged.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** Escapes the wildcards of a SQL LIKE pattern (with ESCAPE '\'). */
    public static String escapeLike(String s) {
        if (s == null) {
            return null;
        }
        // The backslash is doubled first so the backslashes added before % and _ are not doubled
        // again: "50%_a" becomes "50\%\_a".
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    // ---- splitting and joining

    public static String[] split(String s, String separator) {
        if (s == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        int pos;
        // Unlike String.split, the separator is literal and empty parts are kept, trailing ones
        // too: "a,,b," gives [a, "", b, ""] and "" gives [""]. The separator must be non-empty so
        // start moves forward on each match.
        while ((pos = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, pos));
            start = pos + separator.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    public static String join(Collection<?> items) {
        return join(items, ",");
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        if (items != null) {
            // The first flag puts the separator only between items; each item goes through
            // append(Object), so a null item appears as "null", and a null collection gives "".
            for (Object item : items) {
                if (!first) {
                    sb.append(separator);
                }
                sb.append(item);
                first = false;
            }
        }
        return sb.toString();
    }

    public static String join(Object[] items, String separator) {
        return items == null ? "" : join(Arrays.asList(items), separator);
    }

    public static String joinIntegerList(List<Integer> values) {
        return join(values, ",");
    }

    public static List<Integer> parseIntegerList(String s) {
        List<Integer> result = new ArrayList<>();
        for (String part : split(s, ",")) {
            String trimmed = part.trim();
            // Blank parts are skipped, so "1, ,2," gives [1, 2]; any other non-integer part throws
            // NumberFormatException from Integer.valueOf, and null input gives an empty list.
            if (trimmed.length() > 0) {
                result.add(Integer.valueOf(trimmed));
            }
        }
        return result;
    }

    public static String concat(String base, String path) {
        if (base == null) {
            return path;
        }
        if (path == null) {
            return base;
        }
        // Leaves exactly one slash at the seam when both sides have one or neither does: "a/" +
        // "/b" gives "a/b" and "a" + "b" gives "a/b"; with an empty side, or a slash on one side
        // only, the two are joined unchanged.
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.endsWith("/") && !path.startsWith("/") && base.length() > 0 && path.length() > 0) {
            return base + "/" + path;
        }
        return base + path;
    }

    public static int findCharIndex(String s, char c) {
        return s == null ? -1 : s.indexOf(c);
    }

    public static int lastIndexOf(String s, char c) {
        return s == null ? -1 : s.lastIndexOf(c);
    }

    // ---- file names

    /** The extension after the last dot, without the dot; "" when there is none. */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        // Comparing with the last slash ignores dots in directory names: "dir.v2/file" gives ""
        // because its dot lies before the slash, while "a/b.tar.gz" gives "gz".
        return dot > slash && dot >= 0 ? fileName.substring(dot + 1) : "";
    }

    public static String getFileExtension(String fileName) {
        return getExtension(fileName);
    }

    /** The name without the extension after its last dot. */
    public static String removeExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        // dot > 0, unlike getExtension's dot >= 0, keeps a bare leading-dot name such as ".bashrc"
        // unchanged, though getExtension returns "bashrc" for it.
        return dot > slash && dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String stripExtension(String fileName) {
        return removeExtension(fileName);
    }

    public static String getNameWithoutExtension(String fileName) {
        return removeExtension(fileName);
    }

    /** A "file://" URI or plain path as a file system path. */
    public static String toFilePath(String uriOrPath) {
        if (uriOrPath != null && uriOrPath.startsWith("file://")) {
            return uriOrPath.substring("file://".length());
        }
        return uriOrPath;
    }

    // ---- urls

    public static String encodeUrl(String s) {
        if (s == null) {
            return null;
        }
        try {
            // URLEncoder does form encoding, so a space becomes "+" rather than "%20"; the catch
            // branch returns the input unchanged.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Lower-cases and trims a url or user name, dropping a trailing slash. */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        String result = s.trim().toLowerCase(Locale.US);
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** The url with a scheme and with a trailing slash. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        if (!result.contains("://")) {
            result = "http://" + result;
        }
        if (!result.endsWith("/")) {
            result = result + "/";
        }
        return result;
    }

    /** scheme://host[:port] of the url. */
    public static String extractServerBase(String url) {
        if (url == null) {
            return null;
        }
        int schemeEnd = url.indexOf("://");
        int pathStart = url.indexOf('/', schemeEnd < 0 ? 0 : schemeEnd + 3);
        return pathStart < 0 ? url : url.substring(0, pathStart);
    }

    public static String extractBaseUrl(String url) {
        return extractServerBase(url);
    }

    /** host[:port] of the url. */
    public static String getServerFromUrl(String url) {
        String base = extractServerBase(url);
        if (base == null) {
            return null;
        }
        int schemeEnd = base.indexOf("://");
        return schemeEnd < 0 ? base : base.substring(schemeEnd + 3);
    }

    /** The url without its scheme, as it is shown to the user. */
    public static String getUrlSuffix(String url) {
        if (url == null) {
            return "";
        }
        int schemeEnd = url.indexOf("://");
        return schemeEnd < 0 ? url : url.substring(schemeEnd + 3);
    }

    /** An html link to url showing text. */
    public static String formatUrl(String url, String text) {
        return "<a href=\"" + orEmpty(url) + "\">" + orEmpty(text) + "</a>";
    }

    /** An html link to the portal whose name label is given, href built from its encoded form. */
    public static String buildPortalUrl(String nameLabel, String encodedName) {
        String href = encodedName == null ? "" : encodedName.replace("%2F", "/").replace("%3A", ":");
        if (!href.contains("://")) {
            href = "http://" + href;
        }
        return formatUrl(href, nameLabel);
    }

    /** The query parameters of a url (or query string), each name with its values in order. */
    public static Map<String, Vector<String>> getQueryParameters(String url) {
        Map<String, Vector<String>> result = new LinkedHashMap<>();
        if (url == null) {
            return result;
        }
        int q = url.indexOf('?');
        // Without a '?' the whole input is parsed as a query string, after any '#' fragment is cut
        // off.
        String query = q >= 0 ? url.substring(q + 1) : url;
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : split(query, "&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A name without '=' gets the value "", and repeated names collect their values in
            // order: "?a=1&b&a=2" gives a=[1, 2], b=[""], with names in first-seen order from the
            // LinkedHashMap.
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            Vector<String> values = result.get(name);
            if (values == null) {
                values = new Vector<>();
                result.put(name, values);
            }
            values.add(value);
        }
        return result;
    }

    public static Map<String, Vector<String>> parseUrlParameters(String url) {
        return getQueryParameters(url);
    }

    private static String decode(String s) {
        try {
            // URLDecoder turns "+" into a space and throws IllegalArgumentException on a malformed
            // escape such as "%zz", in which case the raw text is kept.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // ---- formatting

    /** A size in bytes with the unit labels given: e.g. 1536 gives "1.5 KB". */
    public static String formatSize(long bytes, String kb, String mb, String gb) {
        double value;
        String unit;
        if (bytes >= 1024L * 1024 * 1024) {
            value = bytes / (1024.0 * 1024 * 1024);
            unit = gb;
        } else if (bytes >= 1024L * 1024) {
            value = bytes / (1024.0 * 1024);
            unit = mb;
        } else {
            value = bytes / 1024.0;
            unit = kb;
        }
        // Whole values print without decimals and others with one digit in Locale.US: 3 MB gives
        // "3 MB", 1023 bytes gives "1.0 KB" because 0.999 rounds up, and amounts below 1 KB are
        // still shown in KB.
        String number = value == Math.floor(value) ? String.valueOf((long) value)
                : String.format(Locale.US, "%.1f", value);
        return number + " " + unit;
    }

    /** A duration in milliseconds as [h:]mm:ss. */
    public static String formatDuration(long millis) {
        // Integer division drops leftover milliseconds and hours are not capped: 3,725,000 ms
        // gives "1:02:05" and 65,000 ms gives "01:05".
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** The text with the first occurrence of part styled with span. */
    public static SpannableStringBuilder applyStyle(String text, String part, Object span) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // A null or absent part leaves the text unstyled; SPAN_EXCLUSIVE_EXCLUSIVE keeps the style
        // from spreading over text later inserted at either edge of the part.
        int start = part == null ? -1 : text.indexOf(part);
        if (start >= 0) {
            builder.setSpan(span, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // "{" alone has length 1, so the check puts ", " before every entry except the first;
            // values print through their toString.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }
}
