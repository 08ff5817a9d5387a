/*
 * Encrypts and decrypts with single DES in ECB mode, keyed by the first 8 bytes of the SHA-256 of
 * a fixed seed through Crypto.key. No IV is used, so the same plaintext always gives the same
 * Base64 text.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The older scheme for stored settings values (DES/ECB, Base64), still read for values saved
 * with it.
 */
@Deprecated
public final class LegacyCrypto {

    private static final String KEY_SEED = "com.gallavio.zefiro.legacy";

    private LegacyCrypto() {
    }

    public static String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, Crypto.key(KEY_SEED, "DES", 8));
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, Crypto.key(KEY_SEED, "DES", 8));
        // Throws on text that is not Base64 or whose padding does not check out; callers must
        // catch it.
        return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }
}
