package com.gallavio.client.controller;

/**
 * This interface allows to apply a generic update to a field identified by
 * its index position.
 */
public interface FieldUpdater {
    /**
     * Names of the updatable fields
     */
    static final String[] FIELD_NAMES = {"name", "favorite"};

    /**
     * Update the field at the given index with new values
     *
     * @param recordId    the record to be updated
     * @param fieldValues the new values of the field
     * @param fieldIndex  the index of the field to be updated
     */
    void applyUpdate(Long recordId, String[] fieldValues, int fieldIndex);
}
