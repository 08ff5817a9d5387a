/*
 * Holds the previous and the new FamilyModel as given to the constructor and exposes them through
 * two getters; there are no setters, so the pair stays as constructed.
 */
package com.gallavio.client.source.family;

import app.family.storage.FamilyModel;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message for {@link FamilyModel} change
 */
public class FamilyModelChangeBusMessage extends BusMessage {
    private FamilyModel oldModel;
    private FamilyModel newModel;

    public FamilyModelChangeBusMessage(FamilyModel oldModel, FamilyModel newModel) {
        this.oldModel = oldModel;
        this.newModel = newModel;
    }

    public FamilyModel getNewModel() {
        return newModel;
    }

    public FamilyModel getOldModel() {
        return oldModel;
    }

}
