/*
 * Stand-in for the RealTimes SDK's compatibility table: the SDK versions (the caller's
 * "SDK_VERSION" extra) that the player no longer serves. This stand-in knows none.
 */
package com.altarel.realtimes.sdksupport;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SdkCompatibility {
    public static final Set<String> unsupportedVersions = Collections.unmodifiableSet(new HashSet<String>());

    private SdkCompatibility() {
    }
}
