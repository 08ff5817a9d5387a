/*
 * Maps the origin names "facebook", "dropbox" and "instagram" to small factories, filled once in
 * the static initializer, and creates a new metadata store bound to the given source on each call.
 * Matching is by exact, case-sensitive name; any other name, including null, returns null.
 */
package origin;

import com.gallavio.client.source.AbstractSource;
import dropbox.DropboxMetadataStore;
import facebook.FacebookMetadataStore;
import instagram.InstagramMetadataStore;

import java.util.HashMap;

public class OriginStoreFactory {
    /**
     * Filled only in the static block; no method adds or removes entries later.
     */
    private static final HashMap<String, ProviderFactory> factories;

    static {
        factories = new HashMap<>();
        factories.put("facebook", new FacebookFactory());
        factories.put("dropbox", new DropboxFactory());
        factories.put("instagram", new InstagramFactory());
    }

    public static OriginStore create(String originName, AbstractSource source) {
        if (factories.containsKey(originName)) {
            return factories.get(originName).create(source);
        }

        return null;
    }

    private static class InstagramFactory implements ProviderFactory {

        @Override
        public OriginStore create(AbstractSource source) {
            return new InstagramMetadataStore(source);
        }
    }

    private static class DropboxFactory implements ProviderFactory {
        @Override
        public OriginStore create(AbstractSource source) {
            OriginStore store = new DropboxMetadataStore(source);
            return store;
        }
    }


    /**
     * Lets each origin supply its own store constructor behind one create method.
     */
    private interface ProviderFactory {
        OriginStore create(AbstractSource source);
    }

    private static class FacebookFactory implements ProviderFactory {

        @Override
        public OriginStore create(AbstractSource source) {
            OriginStore store = new FacebookMetadataStore(source);
            return store;
        }
    }
}
