package com.gallavio.testsupport;

import app.platform.ServiceLocator;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;

/** Test support (not a test): albums the user made on another device, synced into the app. */
public final class Albums {

    private Albums() {
    }

    /**
     * Saves an album with the item on the server, refreshes the library and syncs the albums as a
     * labels push message does (LabelPushHandler); returns the app's album, or null if it has none.
     */
    public static Label synced(SignedInApp app, String name, String itemGuid) throws Exception {
        return synced(app, name, itemGuid, "omh");
    }

    /** As synced(app, name, itemGuid), for an album of the origin ("flashback": a highlight the server made). */
    public static Label synced(SignedInApp app, String name, String itemGuid, String origin) throws Exception {
        String guid = app.post("label?action=save", "{\"data\":{\"name\":\"" + name + "\",\"origin\":\"" + origin
                + "\",\"items\":[" + itemGuid + "]}}")
                .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
        ServiceLocator.getRefreshScheduler().onItemSelected(2048);
        SignedInApp.awaitWork("SingleRefreshWork");
        new LabelsSyncManager().syncLabels();
        return app.controller().getLabels().getLabelByGuid(guid);
    }
}
