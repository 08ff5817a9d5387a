/*
 * Stand-in for the RealTimes SDK's signature transfer object (the SDK can't be had): carries a
 * photo's hash bytes across the SDK boundary.
 */
package com.altarel.realtimes.sdksupport;

import java.io.Serializable;

public class SignatureProxy implements Serializable {
    private final byte[] hash;

    public SignatureProxy(byte[] hash) {
        this.hash = hash;
    }

    public byte[] getHash() {
        return hash;
    }
}
