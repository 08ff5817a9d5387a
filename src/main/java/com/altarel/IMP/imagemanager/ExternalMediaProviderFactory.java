package com.altarel.IMP.imagemanager;

import android.net.Uri;

import com.altarel.realtimes.sdksupport.ExternalMediaProvider;

import java.util.HashMap;

/**
 * The providers of external media (rtexternal://NAME/...), by the name in the URI's authority, as
 * the host app registers them.
 */
public final class ExternalMediaProviderFactory {

    private static final HashMap<String, ExternalMediaProvider> providers = new HashMap<>();

    private ExternalMediaProviderFactory() {
    }

    public static synchronized void registerProvider(String name, ExternalMediaProvider provider) {
        providers.put(name, provider);
    }

    /** The provider named by the URI's authority, or null when none is registered. */
    public static synchronized ExternalMediaProvider getProvider(Uri uri) {
        return providers.get(uri.getAuthority());
    }
}
