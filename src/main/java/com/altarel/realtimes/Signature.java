package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.SignatureProxy;

import java.io.Serializable;

/**
 * A photo's perceptual hash: the 63 DCT bits that ImageHasher packs into 8 bytes. Two photos whose
 * hashes differ in few bits look alike.
 */
public class Signature implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Most differing bits still counted as a duplicate, for shots taken within 10 s, within a
     * minute, and further apart.
     */
    private static final int BURST_DISTANCE = 12;
    private static final int NEAR_DISTANCE = 8;
    private static final int FAR_DISTANCE = 5;

    private final byte[] mHash;

    public Signature(byte[] hash) {
        mHash = hash;
    }

    /**
     * Parses the hex text that getCompactString writes.
     */
    public Signature(String compactString) {
        mHash = new byte[compactString.length() / 2];
        for (int i = 0; i < mHash.length; i++) {
            mHash[i] = (byte) Integer.parseInt(compactString.substring(i * 2, i * 2 + 2), 16);
        }
    }

    public static Signature fromProxy(SignatureProxy proxy) {
        return proxy == null ? null : new Signature(proxy.getHash());
    }

    public SignatureProxy toProxy() {
        return new SignatureProxy(mHash);
    }

    /**
     * The hash as two lowercase hex digits a byte.
     */
    public String getCompactString() {
        StringBuilder sb = new StringBuilder(mHash.length * 2);
        for (byte b : mHash) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Counts the bits that differ between the two hashes; the closer in time the two shots were
     * taken (timeDiff in ms), the more bits may differ.
     */
    public boolean isDuplicateOf(Signature other, long timeDiff) {
        int distance = 0;
        int n = Math.min(mHash.length, other.mHash.length);
        for (int i = 0; i < n; i++) {
            distance += Integer.bitCount((mHash[i] ^ other.mHash[i]) & 0xff);
        }
        int maxDistance = timeDiff <= 10000L ? BURST_DISTANCE : timeDiff <= 60000L ? NEAR_DISTANCE : FAR_DISTANCE;
        return distance <= maxDistance;
    }
}
