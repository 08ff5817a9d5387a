package keys;

/**
 * Puts the RealTimes SDK key together from its encoded parts. The key material stays encoded in
 * this build and no decoder is written, so assemble refuses: the SDK is left without a key and its
 * licence check stays in force.
 */
public final class KeyAssembler {

    private KeyAssembler() {
    }

    public static byte[] assemble(byte[] data, byte[] key, byte[] iv) {
        throw new UnsupportedOperationException("The SDK key is not decoded in this build");
    }
}
