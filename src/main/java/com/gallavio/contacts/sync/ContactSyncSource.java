package com.gallavio.contacts.sync;

import java.io.IOException;

/**
 * A contacts sync source as the settings screens see it: it can count the contacts it syncs.
 */
public interface ContactSyncSource {

    int getItemsCount() throws IOException;
}
