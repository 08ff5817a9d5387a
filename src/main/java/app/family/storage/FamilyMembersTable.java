/*
 * Keeps the family's members in the local family_members table. setMembers fills a fresh row per
 * member through FamilyHelper, then replaceMembers clears the table and inserts all rows in one
 * batch. findMember looks rows up by member_user_id, which FamilyFieldsDecorator uses to label
 * item owners. Table errors are logged, and isEmpty treats an unreadable table as empty.
 */
package app.family.storage;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.storage.ExtendableTable;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableUtils;
import com.gallavio.util.LogUtils;

import java.io.IOException;
import java.util.Vector;

public class FamilyMembersTable {
    final private static String[] columnNames = {"member_id", "member_user_id","member_firstname", "member_lastname",
            "member_phone_number", "member_email_sddress", "member_is_owner","member_family_id"};
    final private static int[] columnTypes = {1, 0, 0, 0,
            0, 0, 1, 1};

    private final ExtendableTable table;

    public FamilyMembersTable(){
        table = (ExtendableTable) ServiceLocator.openSortedTable("family_members", columnNames, columnTypes, 0, true);
    }

    /**
     * Used by FamilyFieldsDecorator for the owner column. The text comes from
     * FamilyHelper.getMemberPictureKey.
     */
    public static String getDisplayName(StorageRecord member) {
        return FamilyHelper.getMemberPictureKey(member);
    }

    private String tableErrorMessage() {
        return "Error accessing table " + table + " returning true";
    }

    public StorageRecord newRow() {
        return table.newRecord();
    }

    public StorageRecord findMember(String userId) {
        // Returns the first row whose member_user_id equals userId, as found by
        // MediaMetadataUtils.findFirstItem.
        return MediaMetadataUtils.findFirstItem("member_user_id", userId, table);
    }

    public ExtendableTable getTable() {
        return table;
    }

    public boolean isEmpty() {
        try {
            return TableUtils.isTableEmpty(table);
        } catch (IOException e) {
            // The warning text is passed as a method reference. The method then reports an
            // unreadable table as empty rather than failing.
            LogUtils.warn("FamilyMembers", this::tableErrorMessage);
            return true;
        }
    }

    public void resetMembers() {
        try {
            table.open();
            table.clearTable();
        } catch(Exception e) {
            LogUtils.error("FamilyMembers", "Failed to reset family members table", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignore) {}
        }
    }

    public void replaceMembers(Vector<StorageRecord> members) {
        // Clearing runs first in a separate open/close cycle. A failed batch afterwards is only
        // logged, so the table can end up empty.
        resetMembers();
        try {
            table.open();
            Vector<Table.TableOperation> ops = new Vector<Table.TableOperation>(members.size());
            for (StorageRecord r : members) {
                ops.add(table.new TableOperation(0, r));
            }
            table.executeBatchOperations(ops);
        } catch (Exception e) {
            LogUtils.error("FamilyMembers", "Failed to set new members", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Turns each member into a row through FamilyHelper.fillMemberTuple, then replaces all stored
     * members.
     */
    public void setMembers(Vector<FamilyModel.Member> members) {
        Vector<StorageRecord> records = new Vector<>();
        for (FamilyModel.Member member : members) {
            // Each member gets its own new record from this table, which fillMemberTuple then
            // fills.
            StorageRecord row = newRow();
            FamilyHelper.fillMemberTuple(row, member);
            records.add(row);
        }
        replaceMembers(records);
    }
}
