/*
 * Stores the FamilyMember users of each label in a cached table named labels_users, one row per
 * user and label, behind a lazily created shared instance. Rows map to members through
 * readLabelUser and back through writeLabelUser, with the owner flag stored as 1 or 0. When a
 * label has no matching rows and its origin is the default origin, the current profile user from
 * the Controller configuration stands in as owner. Each select, delete, batch and clear is
 * preceded by table.open().
 */
package com.gallavio.dal;

import app.platform.ServiceLocator;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import family.FamilyMember;

public class LabelUserRepositoryImpl implements LabelUserRepository {

    /**
     * COLUMNS copies these values when the class loads, so reassigning a name later would not
     * change the table definition.
     */
    public static String labelIdColumn = "label_id";

    public static String userIdColumn = "user_id";

    public static String userFirstNameColumn = "user_first_name";

    public static String userLastNameColumn = "user_last_name";

    public static String userIsLabelOwnerColumn = "user_is_label_owner";

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile LabelUserRepository instance;

    protected static final String[] COLUMNS = {
            "_id",
            labelIdColumn,
            userIdColumn,
            userFirstNameColumn,
            userLastNameColumn,
            userIsLabelOwnerColumn
    };

    /**
     * Pairs by position with COLUMNS, so both arrays must change together. The codes are passed to
     * openCachedTable as they stand.
     */
    protected static final int[] COLUMN_TYPES = {
            1,
            1,
            0,
            0,
            0,
            1
    };

    private Table table;

    private Labels labels;

    protected LabelUserRepositoryImpl(Labels labels) {
        // The table handle is obtained once here, but each operation still calls table.open()
        // before use.
        table = ServiceLocator.openCachedTable("labels_users",
                COLUMNS,
                COLUMN_TYPES,
                0);
        this.labels = labels;
    }

    private FamilyMember readLabelUser(StorageRecord record) {
        long labelId = record.getLongField(record.getFieldIndex(labelIdColumn));
        String userId = record.getStringField(record.getFieldIndex(userIdColumn));
        FamilyMember familyMember = new FamilyMember(userId, labelId);

        familyMember.setFirstName(record.getStringField(record.getFieldIndex(userFirstNameColumn)));
        familyMember.setLastName(record.getStringField(record.getFieldIndex(userLastNameColumn)));
        // Only a stored value of exactly 1 reads as owner; 0 or any other value reads as false.
        familyMember.setLabelOwner(record.getLongField(record.getFieldIndex(userIsLabelOwnerColumn)) == 1 ? true : false);

        return familyMember;
    }

    private void writeLabelUser(StorageRecord record, FamilyMember familyMember) {
        record.setLongField(record.getFieldIndex(labelIdColumn),
                familyMember.getLabelId());

        record.setStringField(record.getFieldIndex(userIdColumn),
                familyMember.getUserId());

        record.setStringField(record.getFieldIndex(userFirstNameColumn),
                familyMember.getFirstName());

        record.setStringField(record.getFieldIndex(userLastNameColumn),
                familyMember.getLastName());

        record.setLongField(record.getFieldIndex(userIsLabelOwnerColumn),
                familyMember.isLabelOwner() ? 1L : 0L);
    }

    /**
     * Builds a member for the current profile user with names copied. The owner flag is not set
     * here.
     */
    private FamilyMember createDefaultLabelUser(long labelId) {
        ProfileData profileData = Controller.getInstance().getConfiguration().getProfileModel();
        FamilyMember member = new FamilyMember(profileData.getUserId(), labelId);
        member.setFirstName(profileData.getFirstName());
        member.setLastName(profileData.getLastName());
        return member;
    }

    /**
     * Gives the profile user as owner only when the label exists and its origin string equals
     * Labels.Origin.DEFAULT. An unknown label id or any other origin gives null.
     */
    private FamilyMember getDefaultLabelUser(long labelId) {
        Label label = labels.getLabel(labelId);
        if ((label != null) && (label.getOrigin().equals(Labels.Origin.DEFAULT.toString()))) {
            return createDefaultLabelUser(labelId)
                    .setLabelOwner(true);
        } else {
            return null;
        }
    }

    /**
     * The outer check avoids the lock once an instance exists. The inner check inside the lock
     * stops two threads from each creating one.
     */
    public static LabelUserRepository getInstance() {
        if (instance == null) {
            synchronized (LabelUserRepositoryImpl.class) {
                if (instance == null) {
                    instance = new LabelUserRepositoryImpl(Controller.getInstance().getLabels());
                }
            }
        }

        return instance;
    }

    private static String formatInsertedMessage(List labelMembers) {
        return String.format("Inserted %s members", labelMembers.size());
    }

    @Override
    public int deleteLabelUsers(long labelId) throws IOException {
        table.open();
        FilterCriteria criteria = new FilterCriteria();
        criteria.addCondition(table.getColumnIndex(labelIdColumn),
                true,
                0,
                labelId);
        // Returns the number of rows removed as reported by deleteMatching; 0 when the label had
        // none.
        return table.deleteMatching(criteria);
    }

    @Override
    public FamilyMember getLabelUser(long labelId) throws IOException {
        table.open();
        FilterCriteria criteria = table.newCriteria();
        criteria.addCondition(table.getColumnIndex(labelIdColumn),
                true,
                0,
                labelId);
        // A second condition restricts the select to rows whose owner flag is 1.
        criteria.addCondition(table.getColumnIndex(userIsLabelOwnerColumn),
                true,
                0,
                1);

        RecordCursor cursor = table.select(criteria);
        try {
            // With no matching row, getDefaultLabelUser decides the result, which is null for a
            // non-default label. With several rows only the first is read.
            if ((cursor == null) || (cursor.getCount() == 0)) {
                return getDefaultLabelUser(labelId);
            } else {
                return readLabelUser(cursor.nextElement());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void saveLabelUsers(List<FamilyMember> labelMembers) throws IOException, Table.BulkOperationException {
        Vector<Table.TableOperation> operations = new Vector<Table.TableOperation>();
        for (FamilyMember familyMember : labelMembers) {
            StorageRecord record = table.newRecord();
            writeLabelUser(record, familyMember);
            operations.add(table.new TableOperation(0, record));
        }
        table.open();
        table.executeBatchOperations(operations);
        LogUtils.info("LabelUsersRepository", () -> formatInsertedMessage(labelMembers));
    }

    @Override
    public List<FamilyMember> getLabelUsers(long labelId) throws IOException {
        table.open();
        FilterCriteria criteria = table.newCriteria();
        criteria.addCondition(table.getColumnIndex(labelIdColumn),
                true,
                0,
                labelId);
        List<FamilyMember> labelMembers = new ArrayList();
        RecordCursor cursor = table.select(criteria);
        try {
            // With no rows the list holds only the default-label owner, or is empty for other
            // labels.
            if ((cursor == null) || (cursor.getCount() == 0)) {
                FamilyMember member = getDefaultLabelUser(labelId);
                if (member != null) {
                    member.setLabelOwner(true);
                    labelMembers.add(member);
                }
            } else {
                // A row for the current profile user is replaced by this profile-based member,
                // which keeps only the stored owner flag, so its names come from the profile
                // rather than the table. For example, rows for A and for the profile user B give A
                // as stored, then B with profile names and B's stored flag. If B appears in two
                // rows, the same object is added twice and carries the later row's flag.
                FamilyMember me = createDefaultLabelUser(labelId);
                while (cursor.hasMoreElements()) {
                    StorageRecord record = cursor.nextElement();
                    FamilyMember familyMember = readLabelUser(record);
                    if (familyMember.getUserId().equals(me.getUserId())) {
                        labelMembers.add(me
                                .setLabelOwner(familyMember.isLabelOwner()));
                    } else {
                        labelMembers.add(familyMember);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return labelMembers;
    }

    @Override
    public FamilyMember getLabelUserByUserId(String userId, long labelId) throws IOException {
        // A null or empty user id skips the table and returns the default-label owner, or null.
        if (StringUtils.isNullOrEmpty(userId)) {
            return getDefaultLabelUser(labelId);
        } else {
            table.open();
            FilterCriteria criteria = table.newCriteria();
            criteria.addCondition(table.getColumnIndex(labelIdColumn),
                    true,
                    0,
                    labelId);

            criteria.addCondition(table.getColumnIndex(userIdColumn),
                    true,
                    6,
                    userId);

            RecordCursor cursor = table.select(criteria);
            try {
                // Only the first matching row is read. No match gives null, with no default
                // fallback.
                if ((cursor != null) && (cursor.getCount() != 0)) {
                    return readLabelUser(cursor.nextElement());
                } else {
                    return null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void reset() throws IOException {
        // Clears the rows of every label, not only one.
        table.open();
        table.clearTable();
    }
}
