package com.gallavio.contacts.storage;

import java.util.List;

/**
 * Told of every change of a contacts table, after the change is stored.
 */
public interface TableObserver {

    void rowInserted(ContactRow row);

    void rowUpdated(ContactRow row);

    void rowDeleted(Object key);

    void tableCleared();

    void batchApplied(List<ContactsTable.PendingOperation> operations);
}
