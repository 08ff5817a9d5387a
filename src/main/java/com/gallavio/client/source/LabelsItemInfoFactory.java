/*
 * Builds display text for labels: the text of a label member for a user, and the names of an
 * item's geolocalized labels joined into one string. Memberships are read through LabelsMembership
 * and users through the label user repository.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.dal.LabelUserRepository;
import com.gallavio.dal.LabelUserRepositoryImpl;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.List;

import family.FamilyMember;

import app.mediametadata.MediaMetadataUtils;

public class LabelsItemInfoFactory {

    private final LabelsMembership membership;
    private final LabelUserRepository labelsStorage;

    public LabelsItemInfoFactory(LabelsMembership membership, LabelUserRepository labelsStorage) {
        this.membership = membership;
        this.labelsStorage = labelsStorage;
    }

    public static LabelsItemInfoFactory createDefault() {
        return new LabelsItemInfoFactory(Controller.getInstance().getLabels().getStorageManager(), LabelUserRepositoryImpl.getInstance());
    }

    public String getLabelText(long labelId, String userId) {
        FamilyMember labelUser;
        try {
            // A read failure is logged and yields an empty string, the same result as a missing
            // user.
            labelUser = this.labelsStorage.getLabelUserByUserId(userId, labelId);
        } catch (IOException e) {
            Log.errorLazy("LabelsItemInfoFactory", () -> {
                return readErrorMessage();
            }, e);
            return "";
        }
        return labelUser == null ? "" : labelUser.toString();
    }

    private static String readErrorMessage() {
        return "Error reading the user by userId";
    }

    public String getGeolocalizedLabelNames(StorageRecord record) {
        // Records without an "id" field return null; records with one return at least an empty
        // string.
        if (record.hasField("id")) {
            String result = "";

            String mdataGuid = MediaMetadataUtils.getGuid(record);

            if (StringUtils.isNotEmpty(mdataGuid)) {
                // Label ids come deduplicated in first-seen order, so each label name appears at
                // most once.
                List<Long> labelIds = membership.getLabelIdsForItem(mdataGuid);
                if (labelIds != null) {
                    // A new Labels instance is created on each call to read the label rows.
                    Labels labels = new Labels();

                    for (Long labelId : labelIds) {
                        StorageRecord labelRecord = labels.getLabelRecord(labelId);

                        if (labelRecord != null) {
                            final String origin = labelRecord.getString(labelRecord.getFieldIndex("origin"));
                            // Only GEOLOCALIZED labels count, and their names are joined with ";
                            // "; for example, geolocalized "Rome" and "Italy" with a default label
                            // between them give "Rome; Italy".
                            if (origin.equals(Labels.Origin.GEOLOCALIZED.toString())) {
                                if (StringUtils.isEmpty(result)) {
                                    result = labelRecord.getString(labelRecord.getFieldIndex("name"));
                                } else {
                                    result = result + "; " + labelRecord.getString(labelRecord.getFieldIndex("name"));
                                }
                            }
                        }
                    }
                }
            }

            return result;
        } else {
            return null;
        }
    }
}
