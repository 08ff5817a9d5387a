package gh;

import ph.SharedResource;

/**
 * The services the story transfers share; shut down with the transfer manager.
 */
public final class SharedServices {

    private SharedServices() {
    }

    public static void shutdown() {
        SharedResource.getInstance().close();
    }
}
