/*
 * Stores the current family invites in the local family_invites table and reads them back as
 * FamilyModel.Invite objects. setInvites turns each invite into a row, and replaceInvites clears
 * the table and writes all rows in one batch. getInvites reads every row through a cursor. Each
 * operation opens the table and closes it in a finally block. Failures are logged rather than
 * thrown, except that getInvites catches only IOException.
 */
package app.family.storage;

import app.platform.ServiceLocator;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class FamilyInvitesTable {
    /**
     * Column order must line up entry by entry with columnTypes.
     */
    final private static String[] columnNames = {"invite_id", "invite_email","invite_status", "invite_expiredate", "invite_family_id"};
    final private static int[] columnTypes = {1, 0, 0, 1, 1};

    private final ExtendableTable table;

    public FamilyInvitesTable(){
        table = (ExtendableTable) ServiceLocator.openSortedTable("family_invites", columnNames, columnTypes, 0, true);
    }

    private StorageRecord buildInviteRow(FamilyModel.Invite invite) {
        StorageRecord record = table.newRecord();
        record.setLong(record.indexOf("invite_family_id"), invite.getFamilyId());
        record.setString(record.indexOf("invite_email"), invite.getEmail());
        record.setString(record.indexOf("invite_status"), invite.getStatus());
        record.setLong(record.indexOf("invite_expiredate"), invite.getExpireDate());
        return record;
    }

    private void replaceInvites(List<StorageRecord> invites) {
        // Clearing runs in its own open/close cycle before the insert batch. If the batch then
        // fails, the error is only logged and the table stays empty.
        resetInvites();
        try {
            table.open();
            // All inserts go through a single executeBatchOperations call instead of one write per
            // row.
            Vector<Table.TableOperation> ops = new Vector<Table.TableOperation>(invites.size());
            for (StorageRecord r : invites) {
                ops.add(table.new TableOperation(0, r));
            }
            table.executeBatchOperations(ops);
        } catch (Exception e) {
            LogUtils.error("FamilyInvites", "Failed to set new invites", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignore) {}
        }
    }

    private FamilyModel.Invite readInvite(StorageRecord invite) {
        Long familyId = invite.getLongObject(invite.indexOf("invite_family_id"));
        String email = invite.getString(invite.indexOf("invite_email"));
        String status = invite.getString(invite.indexOf("invite_status"));
        long expire = invite.getLong(invite.indexOf("invite_expiredate"));

        return new FamilyModel.Invite(email, status, expire, familyId);
    }

    public Vector<FamilyModel.Invite> getInvites() {
        final Vector<FamilyModel.Invite> invites = new Vector<>();
        try {
            table.open();

            RecordCursor all = table.selectAll();
            try {
                while (all.hasMoreElements()) {
                    StorageRecord next = all.nextElement();
                    invites.add(readInvite(next));
                }
            } finally {
                // The cursor is closed in the inner finally, before the table, even when reading a
                // row throws.
                all.close();
            }
        } catch (IOException e) {
            // On an IOException the invites read so far are returned, which may be none.
            e.printStackTrace();
        } finally {
            try {
                table.close();
            } catch (Exception ignore) {}
        }

        return invites;
    }

    public Table getTable() {
        return table;
    }

    public void resetInvites() {
        try {
            table.open();
            table.clearTable();
        } catch(Exception e) {
            LogUtils.error("FamilyInvites", "Failed to reset family invites table", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignore) {}
        }
    }

    public void setInvites(List<FamilyModel.Invite> invites) {
        // An empty list still clears the table, leaving no invites stored.
        List<StorageRecord> tuples = new Vector<>();
        for (FamilyModel.Invite invite : invites) {
            tuples.add(buildInviteRow(invite));
        }
        replaceInvites(tuples);
    }
}
