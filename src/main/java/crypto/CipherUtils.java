package crypto;

import java.security.GeneralSecurityException;

/**
 * Decrypts the values that the app keeps encoded in its constants (AppConstants). This build
 * does not decode them: decrypt always fails, and its callers report the value as invalid.
 */
public final class CipherUtils {

    private CipherUtils() {
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        throw new GeneralSecurityException("Encoded values are not decoded in this build");
    }
}
