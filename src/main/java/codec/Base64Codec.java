package codec;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 encoding and decoding (RFC 4648, no line breaks). The boolean of the String forms asks
 * for the url-safe alphabet.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static String encode(byte[] data, boolean urlSafe) {
        return encodeToString(data, urlSafe);
    }

    public static String encodeToString(byte[] data, boolean urlSafe) {
        return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(data);
    }

    public static byte[] decode(String encoded) {
        return Base64.getMimeDecoder().decode(encoded.replace('-', '+').replace('_', '/'));
    }

    public static String decode(String encoded, String charset) {
        return new String(decode(encoded), Charset.forName(charset));
    }
}
