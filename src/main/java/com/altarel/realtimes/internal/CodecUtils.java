/*
 * Wraps Android Base64 with URL-safe, no-wrap flags, and writes and reads nullable strings and
 * byte arrays in Java object streams using a sentinel value for null. Each read helper must be
 * paired with its matching write helper, in the same order, on the same stream.
 */
package com.altarel.realtimes.internal;

import android.util.Base64;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Some static helpers for encoding/decoding. */
public class CodecUtils {

    /** Encodes data into URL-safe Base64.
     *  - uses '-' and '_' for '+' and '/'.
     *  - use NO_WRAP for no new lines.
     */
    public static String encodeBase64(byte[] data) throws NullPointerException {

        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** Writes a string; null is written as the marker "112". */
    public static void writeNullableString(ObjectOutputStream out, String str) throws
            IOException {
        if (str == null) {
            // A real string equal to "112" is written identically, so it reads back as null.
            out.writeUTF("112");  // indicate null
        } else {
            out.writeUTF(str);
        }
    }

    public static void writeNullableBytes(ObjectOutputStream out, byte[] bytes) throws IOException {
        if (bytes == null) {
            // Likewise, a genuine one-byte array holding 112 reads back as null.
            out.writeObject(new byte[] {112});
        } else {
            out.writeObject(bytes);
        }
    }

    public static byte[] readNullableBytes(ObjectInputStream in) throws IOException {
        byte[] bytes = null;
        try {
            // A ClassNotFoundException is swallowed and leaves bytes null, which is returned as
            // null.
            bytes = (byte[]) in.readObject();

        } catch(ClassNotFoundException ignored) {}

        // Only a one-byte array holding exactly 112 is treated as the null sentinel.
        if (bytes != null && bytes.length == 1 && bytes[0] == 112) {
            return null;
        } else {
            return bytes;
        }
    }

    /**
     * Decodes data produced by encodeBase64.
     */
    public static byte[] decodeBase64(String encoded) throws NullPointerException {
        // The same flags as encodeBase64, so its output decodes back to the original bytes.
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String readNullableString(ObjectInputStream in) throws IOException {
        String str = in.readUTF();
        if (str != null && str.equals("112")) {
            return null;
        }
        return str;
    }

    public static byte[] decodeUrlSafeBase64(String encoded) throws NullPointerException {
        // Same flags and result as decodeBase64.
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
