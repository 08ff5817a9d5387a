/*
 * Checks, under Robolectric, which rows FamilyPlugin's ordered views return and which keys a
 * synced batch ends with. Both tests get the plugin from the app's plugin manager by the same
 * source ID. The first test stores one member row and three items through post(), then queries the
 * not-file and file views and compares the returned names in order through names(). The second
 * test builds two sync items, applies them together as one vector, and compares the key each one
 * holds afterwards.
 */
package app.family;

import static org.junit.Assert.assertEquals;

import app.family.storage.FamilyMembersTable;
import app.family.storage.FamilyPlugin;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilySyncSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sync.SyncItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the family screen's gallery and files tabs list (FamilyPlugin's ordered views): newest post
 * first, files apart from the rest, and a search matching the item's name or its poster's name;
 * an item of a synced batch that cannot be stored leaves the others their local keys.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyGalleryRulesTest {

    /**
     * Posting dates 1, 2 and 3 give cake.jpg (2) a newer date than beach.jpg (1). The newest item,
     * notes.pdf (3), has media type "file", so it may only appear in the file view.
     */
    @Test
    public void galleryListsNewestFirstSearchesPostersAndKeepsFilesApart() throws Exception {
        FamilyPlugin family = (FamilyPlugin) AppInitializer.getInstanceCompat(RuntimeEnvironment.getApplication())
                .getPluginManager().getSourceById(1024);
        FamilyMembersTable members = new FamilyMembersTable();
        // Only "bob" gets a member row, with the last name "Stone". That lets a search for a
        // poster's name reach beach.jpg, while cake.jpg, whose owner "carol" has no row, cannot
        // match that way.
        StorageRecord bob = members.newRow();
        bob.setField(bob.getColumnIndex("member_user_id"), "bob");
        bob.setField(bob.getColumnIndex("member_firstname"), "Bob");
        bob.setField(bob.getColumnIndex("member_lastname"), "Stone");
        // The members table is opened before the row is inserted into it.
        members.getTable().open();
        members.getTable().insert(bob);
        FamilyItemsMetadata items = new FamilyItemsMetadata();
        post(items, "beach.jpg", "picture", "bob", 1);
        post(items, "cake.jpg", "picture", "carol", 2);
        post(items, "notes.pdf", "file", "bob", 3);

        // Newest first: cake.jpg (date 2) comes before beach.jpg (1), and notes.pdf stays out of
        // this view as a file.
        assertEquals(List.of("cake.jpg", "beach.jpg"), names(family.createNotFileView().query(new String[] {"_id", "name"}, null)));
        assertEquals(List.of("notes.pdf"), names(family.createFileView().query(new String[] {"_id", "name"}, null)));
        // The lower-case "stone" matches Bob's last name "Stone". notes.pdf is also Bob's but is
        // missing here because this view leaves files out.
        assertEquals(List.of("beach.jpg"), names(family.createNotFileView().query(new String[] {"_id", "name"}, "stone")));
        // "cak" is only part of a name, so a partial match on the item's name is enough.
        assertEquals(List.of("cake.jpg"), names(family.createNotFileView().query(new String[] {"_id", "name"}, "cak")));
    }

    @Test
    public void anItemThatCannotBeStoredLeavesTheRestOfItsBatchTheirKeys() throws Exception {
        FamilySyncSource source = (FamilySyncSource) AppInitializer.getInstanceCompat(RuntimeEnvironment.getApplication())
                .getPluginManager().getSourceById(1024).getSyncSource();
        // Status "N": the member saved the item's metadata and its content has not come in yet.
        SyncItem draft = source.createItem("701", "family", 'N', null, new JSONObject("{id:'701',name:'draft.jpg',mediatype:'picture',status:'N'}"), null);
        // Both items are created with state 'N', but their JSON statuses differ: lake.jpg has "U"
        // and draft.jpg has "N".
        SyncItem lake = source.createItem("702", "family", 'N', null, new JSONObject("{id:'702',name:'lake.jpg',mediatype:'picture',status:'U'}"), null);
        // Both items go in one call, so the outcome for lake.jpg shows what happens to the rest of
        // a batch that also holds draft.jpg.
        source.applyChanges(new Vector<>(List.of(draft, lake)));
        // lake's key must equal the local key of the stored row found by its guid "702", not the
        // server id it was created with.
        assertEquals(String.valueOf(new FamilyItemsMetadata().getItemByGuid("702").getKey()), lake.getKey());
        // draft.jpg still holds the "701" it was created with, so it was not given a local key.
        assertEquals("701", draft.getKey());
    }

    /**
     * Builds one item record and adds it to the metadata. Only name, media type, owner and posting
     * date are set.
     */
    private static void post(FamilyItemsMetadata items, String name, String mediaType, String owner, long postingDate) {
        StorageRecord item = items.createItem();
        item.setField(item.getColumnIndex("name"), name);
        item.setField(item.getColumnIndex("media_type"), mediaType);
        item.setField(item.getColumnIndex("owner"), owner);
        item.setField(item.getColumnIndex("posting_date"), postingDate);
        // The name also serves as the guid, so each name posted within a test has to be distinct.
        item.setField(item.getColumnIndex("guid"), name);
        items.addItem(item);
    }

    /**
     * Reads the cursor to the end and returns the "name" field of each row in the order the view
     * gives. A cursor with no rows yields an empty list.
     */
    private static List<String> names(RecordCursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.hasMoreElements()) {
            StorageRecord row = cursor.nextElement();
            names.add(row.getString(row.getColumnIndex("name")));
        }
        // The cursor is closed only after it has been read to the end.
        cursor.close();
        return names;
    }
}
