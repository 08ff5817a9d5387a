/*
 * Defines the SQLite schema of the media library as table, join-relation and column definitions,
 * and builds the SQL text that creates and upgrades it. The constructor builds the entity tables
 * first, then the join relations and share-event tables that point at them, then fills per-table
 * cascade maps and the list of query filters; every accessor afterwards reads these fields.
 * getCreateCommands and getAdditionalCreateCommands return join-table, trigger and index
 * statements for a new database. Each migrateVxToY returns the statements for one version step and
 * looks at the live database only to learn which columns are absent. The caller runs the returned
 * statements.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.CommentNotification;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.ExistingGroup;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.GroupShareFromEvent;
import com.altarel.IMP.medialibrary.GroupShareToEvent;
import com.altarel.IMP.medialibrary.ItemShareFromEvent;
import com.altarel.IMP.medialibrary.ItemShareToEvent;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaNotification;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ReleaseAction;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareFromEvent;
import com.altarel.IMP.medialibrary.ShareNotification;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.ShareToEvent;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.IMPUtil;
import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * {@code DataModel} defines data model structures such as tables in a database
 * and columns of media entities.
 */
public final class DataModel {

    /**
     * Primary-key property "_id" with a 0L default. Every table definition here uses it as its
     * autoincrement key, and every trigger condition compares against it through old. or NEW.
     */
    public static final MediaProperty idProperty = new MediaProperty("_id", 0L);

    /**
     * Column name strings for the share-from event rows, taken from the event class's properties
     * so they stay in step with the ZSHAREFROMEVENTSV3 definition.
     */
    public static final String SHARE_FROM_ENTITY_ID = ShareFromEvent.entityId.getName();

    public static final String SHARE_FROM_PARTICIPANT_ID = ShareFromEvent.participantId.getName();

    /**
     * Same as the share-from names above, for the share-to event rows in ZSHARETOEVENTSV3.
     */
    public static final String SHARE_TO_ENTITY_ID = ShareToEvent.entityId.getName();

    public static final String SHARE_TO_PARTICIPANT_ID = ShareToEvent.participantId.getName();

    /**
     * Table definitions indexed by table id: 0 items, 1 groups, 2 participants, 3 notifications, 4
     * share-from events, 5 share-to events. getTable, getTables, tableForClass and the query
     * filter list all read this array.
     */
    private TableDef[] tables;

    /**
     * Kept as a field, apart from the array, because the relations and cascade rules take this
     * exact object as an argument.
     */
    private TableDef itemTable;

    private TableDef groupTable;

    private TableDef participantTable;

    private TableDef notificationTable;

    /**
     * Item columns added by the version 2 upgrade. Each added*ColumnsV* array lists what one
     * upgrade step adds and goes through addMissingColumns. A fresh database gets these columns
     * only because they also appear in the matching create*Table definition.
     */
    ColumnDef[] addedItemColumnsV2 = new ColumnDef[] {
        new ColumnDef(MediaItem.lastItemSharedFromDate, "long", 6),
        new ColumnDef(MediaItem.lastItemSharedToDate, "long", 6)
    };

    /**
     * Group item-count column added at version 2. After the upgrade it is filled and kept current
     * by the group-count triggers from createAllTriggers.
     */
    ColumnDef[] addedGroupColumnsV2 = new ColumnDef[] {
        new ColumnDef(MediaItemGroup.PROPERTY_ITEM_COUNT, "long", 6)
    };

    /**
     * Normalized title column for items, applied by migrateV2To3.
     */
    ColumnDef[] addedItemColumnsV3 = new ColumnDef[] {
        new ColumnDef(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0)
    };

    /**
     * Orientation, location name and coordinates for items, applied by migrateV3To4 after the
     * triggers are rebuilt.
     */
    ColumnDef[] addedItemColumnsV4 = new ColumnDef[] {
        new ColumnDef(MediaItem.orientation, "integer", 1),
        new ColumnDef(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0),
        new ColumnDef(MediaItem.latitude, "DOUBLE", 3),
        new ColumnDef(MediaItem.longitude, "DOUBLE", 3)
    };

    /**
     * Owner id for items, applied by migrateV4To5 together with the group and participant columns
     * below.
     */
    ColumnDef[] addedItemColumnsV5 = new ColumnDef[] {
            new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
    };

    /**
     * Group columns for the version 5 upgrade. They arrive in the same step that creates the
     * group-to-group join table, which is why the group type, theme and scene data start at this
     * version.
     */
    ColumnDef[] addedGroupColumnsV5 = new ColumnDef[] {
        new ColumnDef(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1),
        new ColumnDef(MediaItemGroup.PROPERTY_GROUP_SUBTYPE, "integer", 1),
        new ColumnDef(MediaEntity.PROPERTY_SHARE_STATE, "integer", 1),
        new ColumnDef(MediaEntity.PROPERTY_FLAGS, "integer", 1),
        new ColumnDef(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, "long", 6),
        new ColumnDef(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6),
        new ColumnDef(RealTimesGroup.PROPERTY_THEME, "BLOB", 7),
        new ColumnDef(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7),
        new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
        new ColumnDef(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0),
    };

    /**
     * Participant user id column, applied by migrateV4To5.
     */
    ColumnDef[] addedParticipantColumnsV5 = new ColumnDef[] {
            new ColumnDef(ShareParticipant.userId , "varchar", 0)
    };

    /**
     * Location parts and quality scores for items, applied by migrateV5To6, which also creates the
     * indexes for the first time.
     */
    ColumnDef[] addedItemColumnsV6 = new ColumnDef[] {
            new ColumnDef(MediaEntity.PROPERTY_LOCATION_CITY, "varchar", 0),
            new ColumnDef(MediaEntity.PROPERTY_LOCATION_REGION, "varchar", 0),
            new ColumnDef(MediaEntity.PROPERTY_LOCATION_COUNTRY, "varchar", 0),
            new ColumnDef(MediaItem.sharpness, "FLOAT", 4),
            new ColumnDef(MediaItem.qualityScore, "FLOAT", 4),
    };

    /**
     * Group release date, applied by migrateV6To7.
     */
    ColumnDef[] addedGroupColumnsV7 = new ColumnDef[] {
            new ColumnDef(MediaEntity.PROPERTY_RELEASE_DATE, "long", 6)
    };

    /**
     * Group start date and location name, applied by migrateV7To8 before the indexes are rebuilt.
     */
    ColumnDef[] addedGroupColumnsV8 = new ColumnDef[] {
            new ColumnDef(MediaItemGroup.PROPERTY_START_DATE, "long", 6),
            new ColumnDef(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0),
    };

    /**
     * Group scene count, applied by migrateV8To9.
     */
    ColumnDef[] addedGroupColumnsV9 = new ColumnDef[] {
        new ColumnDef(RealTimesGroup.PROPERTY_SCENE_COUNT, "integer", 1)
    };

    /**
     * Participant dates and mdn, applied by migrateV9To10 together with the item columns in
     * addedItemColumnsV10.
     */
    ColumnDef[] addedParticipantColumnsV10 = new ColumnDef[] {
            new ColumnDef(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
            new ColumnDef(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
            new ColumnDef(ShareParticipant.mdn, "varchar", 0)
    };

    /*Added in V10 also*/
    ColumnDef[] addedItemColumnsV10 = new ColumnDef[] {
        new ColumnDef(MediaItem.faces, "FLOAT", 4),
        new ColumnDef(MediaItem.curationVersion, "varchar", 0)
    };

    /**
     * Participant authMode and sources, applied by migrateV10To11 between creating the
     * notification table and creating its notifier join.
     */
    ColumnDef[] addedParticipantColumnsV11 = new ColumnDef[] {
            new ColumnDef(ShareParticipant.authMode, "integer", 1),
            new ColumnDef(ShareParticipant.sources, "integer", 1)
    };

    /**
     * Notification comment id and initiator count, applied by migrateV11To12.
     */
    ColumnDef[] addedNotificationColumnsV12 = new ColumnDef[] {
            new ColumnDef(Notification.commentId, "varchar", 0),
            new ColumnDef(Notification.initiatorsCount, "integer", 1)
    };

    /**
     * Notification new-item count, applied by migrateV12To13 together with the item storage
     * columns below.
     */
    ColumnDef[] addedNotificationColumnsV13 = new ColumnDef[] {
            new ColumnDef(Notification.newItemCount, "integer", 1)
    };

    /**
     * Item storage type and external media id, applied by migrateV12To13.
     */
    ColumnDef[] addedItemColumnsV13 = new ColumnDef[] {
            new ColumnDef(MediaItem.storageType, "varchar", 0),
            new ColumnDef(MediaItem.externalMediaId, "varchar", 0)
    };

    /**
     * Item dateTaken, applied by migrateV13To14.
     */
    ColumnDef[] addedItemColumnsV14 = new ColumnDef[] {
            new ColumnDef(MediaItem.dateTaken, "long", 6)
    };

    /**
     * Group artwork URL, applied by migrateV14To15.
     */
    ColumnDef[] addedGroupColumnsV15 = new ColumnDef[] {
            new ColumnDef(MediaItemGroup.PROPERTY_ARTWORK_URL, "varchar", 5)
    };

    /**
     * Join table ZMEDIAGROUPENTRY linking groups (ZGROUP) to items (ZITEM). Inserts and deletes on
     * it fire the triggers that recount the group's item count.
     */
    private TableRelation groupEntryRelation;

    /**
     * Join table ZMEDIAGROUPTOGROUP linking a parent group (ZPARENTGROUP) to a child group
     * (ZGROUP). Child links add to the parent's item count in buildGroupCountUpdate.
     */
    private TableRelation groupToGroupRelation;

    /**
     * Join table ZNOTIFIERS linking notifications to participants. It can only be built once both
     * of those table definitions exist.
     */
    private TableRelation notifierRelation;

    /**
     * The share-from event table. The constructor places it in tables[4] once it has been created.
     */
    private TableDef shareFromEventsTable;

    private TableDef shareToEventsTable;

    /**
     * The four share relations view the two share-event tables as item-participant or
     * group-participant links for the sharing cascade rules. Unlike the three join relations
     * above, they are not in queryFilters, so getCreateCommands emits no statement for them.
     */
    private TableRelation shareFromEventsItemRelation;

    private TableRelation shareToEventsItemRelation;

    private TableRelation shareFromEventsGroupRelation;

    private TableRelation shareToEventsGroupRelation;

    /**
     * One map per table slot, keyed by rule.key and filled by registerCascade. getCascade reads
     * from it. Only slots 0, 1 and 2 receive rules from the register calls in the constructor.
     */
    private HashMap<String, CascadeRule>[] triggerMaps;

    /**
     * Holds every table definition in slot order, followed by the three join relations.
     * getCreateCommands picks the relations out of this list to create their tables.
     */
    private ArrayList<QueryFilter> queryFilters;

    /**
     * Item columns that each get their own single-column index from createAllIndexes.
     */
    String[] itemIndexColumns = {
            MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID.getName(),
            MediaEntity.PROPERTY_DEVICE_ID.getName(),
            MediaEntity.PROPERTY_PERSISTENT_ID.getName(),
            MediaEntity.PROPERTY_RELEASE_DATE.getName()
    };

    /**
     * Empty, so createIndexes yields no group index statements.
     */
    String[] groupIndexColumns = {

    };

    /**
     * Index on the child side of group-to-group links, the column deleteGroupRelationsSql filters
     * on.
     */
    String[] groupToGroupIndexColumns = {
        "ZGROUP"
    };
    /**
     * Constructor.
     */
    public DataModel() {
        // Construction order matters. Relations and cascade rules hold references to TableDef
        // objects, so the tables they point at must already be built when they are created.
        int i;

        //create tables
        tables = new TableDef[6];
        // Items, groups, participants and notifications come first because every relation and rule
        // below receives these objects.
        itemTable = createItemTable();
        groupTable = createGroupTable();
        participantTable = createParticipantTable();
        notificationTable = createNotificationTable();
        // Slot positions are the table ids that getTable and registerCascade's slot numbers rely
        // on.
        tables[0] = itemTable;
        tables[1] = groupTable;
        tables[2] = participantTable;
        tables[3] = notificationTable;
        tables[4] = shareFromEventsTable;
        tables[5] = shareToEventsTable;
        //create relations
        groupEntryRelation = createGroupEntryRelation();
        groupToGroupRelation = createGroupToGroupRelation();
        notifierRelation   = createNotifierRelation();
        // The share-event tables are created here, after the three join relations.
        shareFromEventsTable = createShareFromEventsTable();
        shareToEventsTable   = createShareToEventsTable();
        shareFromEventsItemRelation = createShareFromEventsItemRelation();
        shareToEventsItemRelation   = createShareToEventsItemRelation();
        shareFromEventsGroupRelation = createShareFromEventsGroupRelation();
        shareToEventsGroupRelation = createShareToEventsGroupRelation();
        // Slots 4 and 5 receive the newly created share-event definitions only at this point,
        // after the create calls above. tableForClass and the query filters depend on these two
        // assignments.
        tables[4] = shareFromEventsTable;
        tables[5] = shareToEventsTable;

        //create cascade maps
        triggerMaps = new HashMap[6];
        // Gives each slot an empty map. registerCascade indexes straight into this array, so the
        // maps must exist before the register calls.
        for (i = 0; i < triggerMaps.length; i++) {
            triggerMaps[i] = new HashMap<String, CascadeRule>();
        }

        //register cascades
        registerItemCascades();
        // Slot 0 receives item rules (from registerItemCascades and registerGroupCascades), slot 1
        // group rules, and slot 2 participant rules. A later rule with the same key in the same
        // slot replaces an earlier one.
        registerParentGroupCascade();
        registerGroupCascades();
        registerSharedCascades();
        registerParticipantCascades();

        //create query filters
        queryFilters = new ArrayList<QueryFilter>();
        // Tables go in first, in slot order, so the three relations always sit at the end of the
        // list.
        for (i = 0; i < tables.length; i++) {
            queryFilters.add(tables[i]);
        }
        queryFilters.add(groupEntryRelation);
        queryFilters.add(groupToGroupRelation);
        queryFilters.add(notifierRelation);
    }

    /**
     * The base notification class and three subclasses all map to ZNOTIFICATION, so tableForClass
     * resolves any of them here. The unique clause on the notification id, with ON CONFLICT
     * REPLACE, makes a second insert with the same id replace the stored row.
     */
    private TableDef createNotificationTable() {
        return new TableDef("ZNOTIFICATION",
                new Class<?>[] {
                Notification.class, CommentNotification.class, ShareNotification.class, MediaNotification.class
                },
                new ColumnDef[] {
                        new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                        new ColumnDef(Notification.notificationId, "varchar", 0),
                        new ColumnDef(Notification.propertyNotificationType, "integer", 1),
                        new ColumnDef(Notification.notificationMediaEntityPid, "varchar", 0),
                        new ColumnDef(Notification.notificationMediaEntityType, "integer", 1),
                        new ColumnDef(Notification.userId, "varchar", 0),
                        new ColumnDef(Notification.userName, "varchar", 0),
                        new ColumnDef(Notification.firstName, "varchar", 0),
                        new ColumnDef(Notification.lastName, "varchar", 0),
                        new ColumnDef(Notification.snsName, "varchar", 0),
                        new ColumnDef(Notification.notificationEventId, "varchar", 0),
                        new ColumnDef(Notification.releaseDate, "long", 6),
                        new ColumnDef(Notification.lastModificationDate, "long", 6),
                        new ColumnDef(Notification.comment, "varchar", 0),
                        new ColumnDef(Notification.flags, "integer", 1),
                        new ColumnDef(Notification.userPictureUrl, "varchar", 5),
                        new ColumnDef(Notification.mediaUrl, "varchar", 5),
                        new ColumnDef(Notification.activityDate, "long", 6),
                        new ColumnDef(Notification.title, "varchar", 0),
                        new ColumnDef(Notification.commentId, "varchar", 0),
                        new ColumnDef(Notification.initiatorsCount, "integer", 1),
                        new ColumnDef(Notification.newItemCount, "integer", 1)
                },
                "UNIQUE (" + Notification.notificationId + ") ON CONFLICT REPLACE");
    }

    /**
     * Builds the DROP matching addingTrigger's name. For ZMEDIAGROUPENTRY it yields DROP TRIGGER
     * IF EXISTS adding_ZMEDIAGROUPENTRY.
     */
    private String dropAddingTrigger(String table) {
        return dropTrigger(table, "adding_");
    }

    /**
     * Notifications on one side, participants on the other. Both definitions must already exist,
     * which the constructor ensures by building this relation after the tables.
     */
    private TableRelation createNotifierRelation() {
        return new TableRelation("ZNOTIFIERS",
                "ZNOTFICATION", notificationTable, "ZSHAREPARTICIPANT",
                participantTable, true);
    }

    /**
     * Matches the delete_<table> name given by deleteTrigger, e.g. delete_ZMEDIAITEM.
     */
    private String dropDeleteTrigger(String table) {
        return dropTrigger(table, "delete_");
    }

    /**
     * Three event classes share this one table. The unique clause over entity, participant, event
     * id and event type replaces a repeated event instead of adding a duplicate row.
     */
    private TableDef createShareFromEventsTable() {
        return new TableDef("ZSHAREFROMEVENTSV3",
                new Class<?>[] { ShareFromEvent.class, ItemShareFromEvent.class, GroupShareFromEvent.class },
                new ColumnDef[] {
                        new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                        new ColumnDef(ShareFromEvent.entityId, "long", 2),
                        new ColumnDef(ShareFromEvent.participantId, "long", 2),
                        new ColumnDef(ShareEvent.shareDate, "long", 6),
                        new ColumnDef(ShareEvent.shareNote, "varchar", 0),
                        new ColumnDef(ShareEvent.eventId, "varchar", 0),
                        new ColumnDef(ShareEvent.eventType, "integer", 1),
                        new ColumnDef(ShareEvent.eventFlags, "integer", 1)
                },
                "UNIQUE (" + ShareFromEvent.entityId + "," + ShareFromEvent.participantId + "," + ShareEvent.eventId +
                                "," + ShareEvent.eventType + ") ON CONFLICT REPLACE");
    }

    /**
     * Matches subtractingTrigger's name, e.g. subtracting_ZMEDIAGROUPENTRY.
     */
    private String dropSubtractingTrigger(String table) {
        return dropTrigger(table, "subtracting_");
    }

    /**
     * Reads the share-from table as a group-participant link, with the entity id pointing into
     * groups. The item relation below uses the same physical table. The delete cascades tell the
     * two apart by event type: 2 for groups, 1 for items.
     */
    private TableRelation createShareFromEventsGroupRelation() {
        return new TableRelation("ZSHAREFROMEVENTSV3",
                ShareFromEvent.entityId.getName(), groupTable,
                ShareFromEvent.participantId.getName(), participantTable, false);
    }

    /**
     * Same table as the group relation above, read with the entity id pointing into items.
     */
    private TableRelation createShareFromEventsItemRelation() {
        return new TableRelation("ZSHAREFROMEVENTSV3",
                ShareFromEvent.entityId.getName(), itemTable,
                ShareFromEvent.participantId.getName(), participantTable, false);
    }

    /**
     * Mirror of the share-from table, with the same columns and the same unique-with-replace rule
     * over entity, participant, event id and type.
     */
    private TableDef createShareToEventsTable() {
        return new TableDef("ZSHARETOEVENTSV3",
                new Class<?>[] { ShareToEvent.class, ItemShareToEvent.class, GroupShareToEvent.class },
                new ColumnDef[] {
                        new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                        new ColumnDef(ShareToEvent.entityId, "long", 2),
                        new ColumnDef(ShareToEvent.participantId, "long", 2),
                        new ColumnDef(ShareEvent.shareDate, "long", 6),
                        new ColumnDef(ShareEvent.shareNote, "varchar", 0),
                        new ColumnDef(ShareEvent.eventId, "varchar", 0),
                        new ColumnDef(ShareEvent.eventType, "integer", 1),
                        new ColumnDef(ShareEvent.eventFlags, "integer", 1)
                },
                "UNIQUE (" + ShareToEvent.entityId + "," + ShareToEvent.participantId + "," + ShareEvent.eventId +
                                "," + ShareEvent.eventType + ") ON CONFLICT REPLACE");
    }

    /**
     * Share-to events read as group-participant links.
     */
    private TableRelation createShareToEventsGroupRelation() {
        return new TableRelation("ZSHARETOEVENTSV3",
                ShareToEvent.entityId.getName(), groupTable,
                ShareToEvent.participantId.getName(), participantTable, false);
    }

    /**
     * Share-to events read as item-participant links.
     */
    private TableRelation createShareToEventsItemRelation() {
        return new TableRelation("ZSHARETOEVENTSV3",
                ShareToEvent.entityId.getName(), itemTable,
                ShareToEvent.participantId.getName(), participantTable, false);
    }

    /**
     * Group-slot rule that resolves parent group persistent ids to groups through the
     * group-to-group join, with ZMEDIAGROUP on both sides.
     */
    private void registerParentGroupCascade() {
        CascadeRule rule = new CascadeRule(
                MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS.getName(),
                MediaEntity.PROPERTY_PERSISTENT_ID.getName(),
                groupTable, groupTable, groupToGroupRelation);
        registerCascade(rule, 1);

    }

    /**
     * Group-slot rules mapping a group's shared-from and shared-to ids onto participant sharedId,
     * each through the matching group share relation.
     */
    private void registerSharedCascades() {
        CascadeRule rule0 = new CascadeRule(
                MediaItemGroup.PROPERTY_SHARED_FROM_IDS.getName(),
                ShareParticipant.sharedId.getName(),
                groupTable, participantTable, shareFromEventsGroupRelation);

        CascadeRule rule1 = new CascadeRule(
                MediaItemGroup.PROPERTY_SHARED_TO_IDS.getName(),
                ShareParticipant.sharedId.getName(),
                groupTable, participantTable, shareToEventsGroupRelation);

        registerCascade(rule0, 1);
        registerCascade(rule1, 1);
    }

    /**
     * Item-slot rules through the group entry join. Group names match on group title, person ids
     * match on persistent id, and group ids match on the _id key.
     */
    private void registerItemCascades() {
        CascadeRule rule0 = new CascadeRule(MediaItem.groupNames.getName(),
                MediaEntity.PROPERTY_TITLE.getName(), itemTable, groupTable,
                groupEntryRelation);

        CascadeRule rule1 = new CascadeRule(MediaItem.groupPersonIds.getName(),
                MediaEntity.PROPERTY_PERSISTENT_ID.getName(), itemTable, groupTable,
                groupEntryRelation);

        CascadeRule rule2 = new CascadeRule(MediaItem.groupIds.getName(),
                idProperty.getName(), itemTable, groupTable,
                groupEntryRelation);

        registerCascade(rule0, 0);
        registerCascade(rule1, 0);
        registerCascade(rule2, 0);
    }

    /**
     * Registers item-slot rules, in slot 0, that map an item's shared-from and shared-to ids onto
     * participant sharedId through the item share relations.
     */
    private void registerGroupCascades() {
        CascadeRule rule0 = new CascadeRule(MediaItem.sharedFromIds.getName(),
                ShareParticipant.sharedId.getName(), itemTable, participantTable,
                shareFromEventsItemRelation);

        CascadeRule rule1 = new CascadeRule(MediaItem.sharedToIds.getName(),
                ShareParticipant.sharedId.getName(), itemTable, participantTable,
                shareToEventsItemRelation);

        registerCascade(rule0, 0);
        registerCascade(rule1, 0);
    }

    /**
     * Participant-slot rules with a null target column, linking a participant to items through the
     * item share relations.
     */
    private void registerParticipantCascades() {
        CascadeRule rule0 = new CascadeRule(ShareParticipant.itemsSharedFrom.getName(),
                null, participantTable, itemTable, shareToEventsItemRelation);

        CascadeRule rule1 = new CascadeRule(ShareParticipant.itemSharedTo.getName(),
                null, participantTable, itemTable, shareFromEventsItemRelation);

        registerCascade(rule0, 2);
        registerCascade(rule1, 2);
    }

    /**
     * Group on the ZGROUP side and item on the ZITEM side. The trigger SQL in this class uses
     * these same column names literally.
     */
    private TableRelation createGroupEntryRelation() {
        return new TableRelation("ZMEDIAGROUPENTRY",
                "ZGROUP", groupTable, "ZITEM", itemTable, true);
    }

    /**
     * Recounts a new group from its own key NEW._id. Any entry or child-link rows already pointing
     * at that id are then reflected in its item count right after the insert.
     */
    private String addingGroupCountTrigger(String table) {
        String trigger = "CREATE TRIGGER IF NOT EXISTS " +
                "[adding_group_count_" + table + "] AFTER INSERT ON [" +
                table + "] FOR EACH ROW BEGIN " +
                groupCountUpdateFor("NEW", idProperty.getName()) + "; END";
        return trigger;
    }

    /**
     * Qualifies the column with the trigger row alias and passes it as the key. For example,
     * ("NEW", "ZGROUP") becomes NEW.ZGROUP inside buildGroupCountUpdate.
     */
    private String groupCountUpdateFor(String table, String column) {
        return buildGroupCountUpdate(table + "." + column);
    }

    /**
     * Builds one BEFORE DELETE trigger that runs a DELETE FROM <key> WHERE <value> for each map
     * entry. For example, ZMEDIAGROUPENTRY -> ZITEM = old._id gives DELETE FROM ZMEDIAGROUPENTRY
     * WHERE ZITEM = old._id;. Statement order follows the HashMap's iteration order, and an empty
     * map produces a body with no statements.
     */
    private String deleteTrigger(String table, Map<String, String> cascades) {
        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE TRIGGER IF NOT EXISTS [delete_");
        ddl.append(table);
        ddl.append("] BEFORE DELETE ON [");
        ddl.append(table);
        ddl.append("] FOR EACH ROW BEGIN");
        Entry<String, String> entry;
        // Each entry becomes one statement, so one deleted row can clear several dependent tables
        // in a single trigger.
        for (Iterator<Entry<String, String>> iter =
                    cascades.entrySet().iterator(); iter.hasNext();) {
                entry = iter.next();
                ddl.append(" DELETE FROM ");
                ddl.append(entry.getKey());
                ddl.append(" WHERE ");
                ddl.append(entry.getValue());
                ddl.append("; ");

        }
        // Closes the body opened by BEGIN. The brackets around the name are not repeated in
        // dropTrigger's output.
        ddl.append("END");

        return ddl.toString();
    }

    /**
     * Returns one UPDATE that sets table1.column1 to column2 from the table2 row where idd equals
     * idy. idy is left unqualified so it reads the outer row being updated. Returns null when
     * table1 or column1 is null, and the callers skip a null result.
     */
    private List<String> buildColumnBackfill(
            String table1, String column1,
            String table2, String column2,
            String idd, String idy) {
        if (table1 == null || column1 == null) {
            return null;
        }
        List<String> backfill = new ArrayList<String>(1);
        backfill.add("UPDATE " + table1 + " SET " + column1 + " = ( SELECT " +
                column2 + " FROM " + table2 + " WHERE " + idd + " = " +
                idy + " );");
        return backfill;
    }

    /**
     * Returns ALTER TABLE ADD statements only for those cols entries that checkColumnsPresence
     * reports absent, in cols order, so rerunning an upgrade adds nothing. Returns null when cols
     * is null or nothing is missing, which is why every caller tests for null.
     */
    private List addMissingColumns(
            String table, ColumnDef[] cols, SQLiteDatabase db) {
        List addedSql = null;
        List addCols = null;

        // The live database is queried here. This check is what the migrations use the db argument
        // for.
        if (cols != null) {
            //filter out which columns (from the cols array) are missing
            List<String> colNames = new ArrayList<String>();
            for (int i = 0; i < cols.length; i++) {
                colNames.add(cols[i].name);
            }
            addCols = MediaLibraryDatabase.checkColumnsPresence(table,
                    colNames, db);
        }

        // Walks cols rather than addCols so each statement can use the column's declared SQL type,
        // which the name list alone does not carry.
        if (addCols != null && addCols.size() > 0) {
            addedSql = new ArrayList(addCols.size());
            for (int i = 0; i < cols.length; i++) {
                //if this column is missing from the db, add it
                if (addCols.contains(cols[i].name)) {
                    addedSql.add("ALTER TABLE " + table + " ADD " +
                            cols[i].name + " " + cols[i].type + ";");
                }
            }
        }

        return addedSql;
    }

    /**
     * Builds one CREATE INDEX IF NOT EXISTS per column, named index_<table>_<column>. For example,
     * ZMEDIAGROUPTOGROUP with ZGROUP gives index_ZMEDIAGROUPTOGROUP_ZGROUP. IF NOT EXISTS lets
     * several migrations replay the whole list, and an empty column array yields an empty list.
     */
    private List<String> createIndexes(
            String table, String[] indexedColumns) {
        List<String> indexes = new ArrayList<String>(indexedColumns.length);
        String col = null;
        for (int i = 0; i < indexedColumns.length; i++) {
            col = indexedColumns[i];
            indexes.add("CREATE INDEX IF NOT EXISTS" + " " +
                    " index_" + table + "_" + col + " ON " + table +
                    " ( " + col + " );");
        }
        return indexes;
    }

    /**
     * Builds one DROP INDEX IF EXISTS per name, so a name that is already gone is not an error.
     */
    private List<String> dropIndexes(String[] indexes) {
        List<String> dropped = new ArrayList<String>(indexes.length);
        for (int i = 0; i < indexes.length; i++) {
            dropped.add("DROP INDEX IF EXISTS " + indexes[i] + ";");
        }
        return dropped;
    }

    /**
     * Registers a cascade rule in the map of the given table index.
     */
    private void registerCascade(CascadeRule rule, int table) {
        // The table argument is a slot index into triggerMaps, not a table name. The constructor
        // uses 0 items, 1 groups and 2 participants. An index of 6 or more throws
        // ArrayIndexOutOfBoundsException.
        triggerMaps[table].put(rule.key, rule);
    }

    /**
     * Five entity classes map to ZMEDIAGROUP, StickeredPhoto among them. Uniqueness is on
     * persistent id plus device id, so inserting a group with both values equal to a stored one
     * replaces that row.
     */
    private TableDef createGroupTable() {
        return new TableDef("ZMEDIAGROUP",
                new Class<?>[] {
                MediaItemGroup.class, AlbumGroup.class, EventGroup.class,
                RealTimesGroup.class, StickeredPhoto.class
                },
                new ColumnDef[] {
                    new ColumnDef(idProperty,
                            "INTEGER PRIMARY KEY autoincrement", 2),
                    new ColumnDef(MediaItemGroup.PROPERTY_EDITABLE, "integer", 1),
                    new ColumnDef(MediaItemGroup.PROPERTY_ORDERED, "integer", 1),
                    new ColumnDef(MediaEntity.PROPERTY_DESCRIPTION, "varchar", 0),
                    new ColumnDef(MediaEntity.PROPERTY_TITLE, "varchar", 0),
                    new ColumnDef(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
                    new ColumnDef(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
                    new ColumnDef(MediaEntity.PROPERTY_DEVICE_ID, "varchar", 0),
                    new ColumnDef(MediaEntity.PROPERTY_PERSISTENT_ID, "varchar", 0),
                    new ColumnDef(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID,
                            "varchar", 0),
                    new ColumnDef(MediaItemGroup.PROPERTY_ITEM_COUNT, "integer", 1),
                    new ColumnDef(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1),
                    new ColumnDef(MediaItemGroup.PROPERTY_GROUP_SUBTYPE, "integer", 1),
                    new ColumnDef(MediaEntity.PROPERTY_SHARE_STATE, "integer", 1),
                    new ColumnDef(MediaEntity.PROPERTY_FLAGS, "integer", 1),
                    new ColumnDef(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, "long", 6),
                    new ColumnDef(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6),
                    new ColumnDef(RealTimesGroup.PROPERTY_THEME, "BLOB", 7),
                    new ColumnDef(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7),
                    new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
                    new ColumnDef(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0),
                    new ColumnDef(MediaEntity.PROPERTY_RELEASE_DATE, "long", 6),
                    new ColumnDef(MediaItemGroup.PROPERTY_START_DATE, "long", 6),
                    new ColumnDef(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0),
                    new ColumnDef(RealTimesGroup.PROPERTY_SCENE_COUNT, "integer", 1),
                    new ColumnDef(MediaItemGroup.PROPERTY_ARTWORK_URL, "varchar", 5)
                },
                "UNIQUE (" + MediaEntity.PROPERTY_PERSISTENT_ID + "," +
                MediaEntity.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE");
    }

    /**
     * After each new ZMEDIAGROUPENTRY row, recounts the group named by NEW.ZGROUP. Together with
     * subtractingTrigger, this keeps the item count current on both adds and removals of entries.
     */
    private String addingTrigger(String table) {
        String trigger = "CREATE TRIGGER IF NOT EXISTS [adding_" +
                            table + "] AFTER INSERT ON [" +
                            table + "] FOR EACH ROW BEGIN " +
                            groupCountUpdateFor("NEW", "ZGROUP") +
                            "; END";
        return trigger;
    }

    /**
     * The name is prefix followed by table, without the brackets used at creation. For example,
     * "delete_" and ZMEDIAGROUP give delete_ZMEDIAGROUP. SQLite treats the bracketed and bare
     * forms as the same identifier.
     */
    private String dropTrigger(String table, String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TRIGGER IF EXISTS ");
        sb.append(prefix);
        sb.append(table);

        return sb.toString();
    }

    /**
     * Both ends point at groupTable. ZPARENTGROUP is the parent side and ZGROUP the child side, as
     * in the group delete cascade and the count update.
     */
    private TableRelation createGroupToGroupRelation() {
        return new TableRelation("ZMEDIAGROUPTOGROUP",
                "ZPARENTGROUP", groupTable, "ZGROUP", groupTable, true);
    }

    /**
     * Single entity class. Uniqueness is on persistent id plus device id, replaced on conflict.
     * The list includes every column from the addedItemColumnsV* arrays, through dateTaken, so a
     * fresh database matches an upgraded one.
     */
    private TableDef createItemTable() {
        return new TableDef("ZMEDIAITEM",
                MediaItem.class, new ColumnDef[] {
                new ColumnDef(idProperty,
                        "INTEGER PRIMARY KEY autoincrement", 2),
                new ColumnDef(MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, "varchar", 0),
                new ColumnDef(MediaEntity.PROPERTY_PERSISTENT_ID,"varchar", 0),
                new ColumnDef(MediaItem.mediaType, "integer", 1),
                new ColumnDef(MediaEntity.PROPERTY_TITLE, "varchar", 0),
                new ColumnDef(MediaItem.playbackDuration, "DOUBLE", 3),
                new ColumnDef(MediaItem.artworkUrl, "varchar", 5),
                new ColumnDef(MediaItem.artist, "varchar", 0),
                new ColumnDef(MediaItem.artistId, "varchar", 0),
                new ColumnDef(MediaItem.artistArtworkUrl, "varchar", 5),
                new ColumnDef(MediaEntity.PROPERTY_RELEASE_DATE, "long", 6),
                new ColumnDef(MediaItem.assetUrl, "varchar", 5),
                new ColumnDef(MediaItem.assetSource, "varchar", 0),
                new ColumnDef(MediaEntity.PROPERTY_DEVICE_ID, "varchar", 0),
                new ColumnDef(MediaItem.fileName, "varchar", 0),
                new ColumnDef(MediaItem.fileSize, "long", 2),
                new ColumnDef(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
                new ColumnDef(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
                new ColumnDef(MediaEntity.PROPERTY_DESCRIPTION, "varchar", 0),
                new ColumnDef(MediaItem.localFileLocation, "integer", 1),
                new ColumnDef(MediaItem.localFileOrigin, "integer", 1),
                new ColumnDef(MediaItem.playCount, "integer", 1),
                new ColumnDef(MediaItem.lastPlayedDate, "long", 6),
                new ColumnDef(MediaItem.lastPlayedPosition, "DOUBLE", 3),
                new ColumnDef(MediaItem.containerFileType, "integer", 1),
                new ColumnDef(MediaItem.audioCodecs, "integer", 1),
                new ColumnDef(MediaItem.videoCodecs, "integer", 1),
                new ColumnDef(MediaItem.containerBitrate, "integer", 1),
                new ColumnDef(MediaItem.audioBitrate, "integer", 1),
                new ColumnDef(MediaItem.videoBitrate, "integer", 1),
                new ColumnDef(MediaItem.videoProfile, "integer", 1),
                new ColumnDef(MediaItem.videoProfileLevel, "integer", 1),
                new ColumnDef(MediaItem.videoBFrameLevel, "integer", 1),
                new ColumnDef(MediaItem.videoWidth, "integer", 1),
                new ColumnDef(MediaItem.videoHeight, "integer", 1),
                new ColumnDef(MediaItem.videoFrameRate, "FLOAT", 4),
                new ColumnDef(MediaItem.audioProfile, "integer", 1),
                new ColumnDef(MediaItem.audioProfileLevel, "integer", 1),
                new ColumnDef(MediaItem.audioChannelCount, "integer", 1),
                new ColumnDef(MediaItem.audioSampleRate, "integer", 1),
                new ColumnDef(MediaItem.audioSampleFormat, "integer", 1),
                new ColumnDef(MediaEntity.PROPERTY_FLAGS, "integer", 1),
                new ColumnDef(MediaItem.sharedMaster, "integer", 1),
                new ColumnDef(MediaEntity.PROPERTY_SHARE_STATE, "integer", 1),
                new ColumnDef(MediaItem.lastItemSharedFromDate, "long", 6),
                new ColumnDef(MediaItem.lastItemSharedToDate, "long", 6),
                new ColumnDef(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0),
                new ColumnDef(MediaItem.orientation, "integer", 1),
                new ColumnDef(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0),
                new ColumnDef(MediaItem.latitude, "DOUBLE", 3),
                new ColumnDef(MediaItem.longitude, "DOUBLE", 3),
                new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
                new ColumnDef(MediaEntity.PROPERTY_LOCATION_CITY, "varchar", 0),
                new ColumnDef(MediaEntity.PROPERTY_LOCATION_REGION, "varchar", 0),
                new ColumnDef(MediaEntity.PROPERTY_LOCATION_COUNTRY, "varchar", 0),
                new ColumnDef(MediaItem.sharpness, "FLOAT", 4),
                new ColumnDef(MediaItem.qualityScore, "FLOAT", 4),
                new ColumnDef(MediaItem.faces, "FLOAT", 4),
                new ColumnDef(MediaItem.curationVersion, "varchar", 0),
                new ColumnDef(MediaItem.externalMediaId, "varchar", 0),
                new ColumnDef(MediaItem.storageType, "varchar", 0),
                new ColumnDef(MediaItem.dateTaken, "long", 6)
            },
            "UNIQUE (" + MediaEntity.PROPERTY_PERSISTENT_ID + "," +
            MediaEntity.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE");
    }

    /**
     * Uses old.ZGROUP because an AFTER DELETE trigger can reach the removed entry only through
     * old. The recount runs after the entry is gone, so it no longer counts that entry.
     */
    private String subtractingTrigger(String table) {
        String trigger = "CREATE TRIGGER IF NOT EXISTS [subtracting_" +
                         table + "] AFTER DELETE ON [" +
                         table + "] FOR EACH ROW BEGIN " +
                         groupCountUpdateFor("old", "ZGROUP") + "; END";
        return trigger;
    }

    /**
     * Unique on owner id, sharedId and shareIdType. Each owner keeps one row per shared id and id
     * type, and a repeat insert replaces it.
     */
    private TableDef createParticipantTable() {
        return new TableDef("ZSHAREPARTICIPANT",
            ShareParticipant.class,
            new ColumnDef[] {
                new ColumnDef(idProperty,
                        "INTEGER PRIMARY KEY autoincrement", 2),
                new ColumnDef(ShareParticipant.shareIdType, "integer", 1),
                new ColumnDef(ShareParticipant.status, "integer", 1),
                new ColumnDef(ShareParticipant.lastSharedFromDate, "long", 6),
                new ColumnDef(ShareParticipant.lastSharedToDate, "long", 6),
                new ColumnDef(ShareParticipant.email, "varchar", 0),
                new ColumnDef(ShareParticipant.firstName, "varchar", 0),
                new ColumnDef(ShareParticipant.imageUrl, "varchar", 5),
                new ColumnDef(ShareParticipant.lastName, "varchar", 0),
                new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
                new ColumnDef(ShareParticipant.sharedId, "varchar", 0),
                new ColumnDef(ShareParticipant.userId, "varchar", 0),
                new ColumnDef(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
                new ColumnDef(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE,  "long", 6),
                new ColumnDef(ShareParticipant.mdn, "varchar", 0),
                new ColumnDef(ShareParticipant.authMode, "integer", 1),
                new ColumnDef(ShareParticipant.sources, "integer", 1) },
            "UNIQUE (" + MediaEntity.PROPERTY_OWNERID + "," + ShareParticipant.sharedId +
                "," + ShareParticipant.shareIdType + ") ON CONFLICT REPLACE");
    }

    /**
     * Matches addingGroupCountTrigger's name, adding_group_count_ZMEDIAGROUP.
     */
    private String dropAddingGroupCountTrigger(String table) {
        return dropTrigger(table, "adding_group_count_");
    }

    public TableDef getTable(int tableId) {
        // No range check. Ids outside 0 to 5 throw ArrayIndexOutOfBoundsException.
        return tables[tableId];
    }

    public TableDef[] getTables() {
        // Returns the field itself rather than a copy, so a caller that writes into it changes
        // this model's tables.
        return tables;
    }

    /**
     * Run after the tables are created: the join tables of their own (group entries, group to
     * group, notifiers), then the triggers.
     */
    public List<String> getCreateCommands() {
        // queryFilters holds both table definitions and relations. Only the relations are turned
        // into CREATE statements here, which covers the group entry, group-to-group and notifier
        // joins.
        List<String> commands = new ArrayList<String>();
        for (QueryFilter filter : queryFilters) {
            if (filter instanceof TableRelation) {
                commands.add(MediaLibraryDatabase.createTableSql((TableRelation) filter));
            }
        }
        // Triggers are listed after the join tables, because the trigger bodies delete from and
        // count in those tables.
        commands.addAll(createAllTriggers());
        return commands;
    }

    public List<String> getAdditionalCreateCommands() {
        // Indexes are kept apart from getCreateCommands and use IF NOT EXISTS, so they can be
        // reissued without error.
        return createAllIndexes();
    }

    /** Removes the group's links to its parent groups. */
    public String deleteGroupRelationsSql(String groupId) {
        // Removes only links where the group is the child. Links where it appears as ZPARENTGROUP
        // remain. The id is concatenated into the SQL text exactly as passed.
        return "DELETE FROM ZMEDIAGROUPTOGROUP WHERE ZGROUP = " + groupId;
    }

    /**
     * Only adds the group artwork URL column. The result is empty when the column already exists.
     */
    List<String> migrateV14To15(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 14->15");

        List<String> result = new ArrayList<String>();

        List temp = addMissingColumns("ZMEDIAGROUP", addedGroupColumnsV15, db);
        if (temp != null) {
            result.addAll(temp);
        }

        return result;
    }

    /**
     * Copies rows from the legacy share tables into the event tables before dropping the legacy
     * tables, then back-fills each event's id from the participant's sharedId. After that it
     * rebuilds the triggers and adds the version 2 columns.
     */
    List<String> migrateV1To2(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 1->2!!!");
        String oldTable;
        String newTable;

        List<String> result = new ArrayList<String>();

        // create new share from events table
        result.add(MediaLibraryDatabase.createTableSql(shareFromEventsTable));
        // migrate data from legacy table to new table
        oldTable = "ZSHAREDFROM";
        // Only entity and participant ids are copied. The other event columns stay empty until the
        // back-fill below sets eventId.
        newTable = "ZSHAREFROMEVENTS";
        result.add("INSERT INTO " + newTable + " ( " + ShareFromEvent.entityId.getName() +
                " , " + ShareFromEvent.participantId.getName() + " )  SELECT " +
                ShareFromEvent.entityId.getName() + " , " + ShareFromEvent.participantId.getName() + " FROM " + oldTable);
        // drop legacy table
        result.add("DROP TABLE " + oldTable);
        // back-fill share events (single row in v2)
        List<String> s = buildColumnBackfill("ZSHAREFROMEVENTS",
                ShareEvent.eventId.getName(), "ZSHAREPARTICIPANT",
                ShareParticipant.sharedId.getName(),
                idProperty.getName(), ShareFromEvent.participantId.getName());
        // The back-fill sets eventId to the sharedId of the participant row whose _id equals the
        // event's participantId.
        if (s != null) {
            result.addAll(s);
        }

        // create new share to events table
        result.add(MediaLibraryDatabase.createTableSql(shareToEventsTable));
        // migrate data from legacy table to new table
        oldTable = "ZSHAREDTO";
        // Same copy, drop and back-fill sequence as the share-from side, applied to the share-to
        // tables.
        newTable = "ZSHARETOEVENTS";
        result.add("INSERT INTO " + newTable + " ( " + ShareToEvent.entityId.getName() +
                " , " + ShareToEvent.participantId.getName() + " )  SELECT " +
                ShareToEvent.entityId.getName() + " , " + ShareToEvent.participantId.getName() + " FROM " + oldTable);
        // drop legacy table
        result.add("DROP TABLE " + oldTable);
        // back-fill share events (single row in v2)
        s = buildColumnBackfill("ZSHARETOEVENTS",
                ShareEvent.eventId.getName(), "ZSHAREPARTICIPANT",
                ShareParticipant.sharedId.getName(),
                idProperty.getName(), ShareToEvent.participantId.getName());
        if (s != null) {
            result.addAll(s);
        }

        //create/update cascading triggers
        s = dropSharingTriggers();
        if (s != null) {
            result.addAll(s);
        }
        s = createAllTriggers();
        if (s != null) {
            result.addAll(s);
        }

        //update tables with additional columns
        s = addMissingColumns("ZMEDIAITEM", addedItemColumnsV2, db);
        if (s != null) {
            result.addAll(s);
        }

        s = addMissingColumns("ZMEDIAGROUP", addedGroupColumnsV2, db);
        if (s != null) {
            result.addAll(s);
        }

        return result;
    }

    public List<String> migrateV2To3(SQLiteDatabase db) {
        // Only adds the normalized title column to items. The list is empty when that column is
        // already present.
        Logger.info("RP-MediaLibrary", "Database update needs to happen 2->3!");
        List<String> result = new ArrayList<String>();
        //update tables with additional columns
        List l  = addMissingColumns("ZMEDIAITEM", addedItemColumnsV3, db);
        if (l != null) {
            result.addAll(l);
        }

        return result;
    }

    /**
     * Rebuilds the triggers, then adds the version 4 item columns. The blank-title cleanup for
     * this step is done by clearBlankTitles, which saves items through the library rather than
     * returning SQL.
     */
    List<String> migrateV3To4(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 3->4!");

        List<String> result = new ArrayList<String>();
        List l;

        // Recreate triggers
        l = dropSharingTriggers();
        if (l != null) {
            result.addAll(l);
        }
        l = createAllTriggers();
        if (l != null) {
            result.addAll(l);
        }

        l = addMissingColumns("ZMEDIAITEM", addedItemColumnsV4, db);
        if (l != null) {
            result.addAll(l);
        }

        return result;
    }

    /**
     * Adds the version 5 columns, then creates the group-to-group join and the V3 share-event
     * tables. It drops the earlier share-event tables without copying their rows, then rebuilds
     * the triggers, whose delete cascades name the V3 tables.
     */
    List<String> migrateV4To5(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 4->5!");

        List<String> result = new ArrayList<String>();
        List l;

        // Add missing columns
        l = addMissingColumns("ZMEDIAITEM", addedItemColumnsV5, db);
        if (l != null) {
            result.addAll(l);
        }
        l = addMissingColumns("ZMEDIAGROUP", addedGroupColumnsV5, db);
        if (l != null) {
            result.addAll(l);
        }
        l = addMissingColumns("ZSHAREPARTICIPANT", addedParticipantColumnsV5, db);
        if (l != null) {
            result.addAll(l);
        }

        //create new tables
        result.add(MediaLibraryDatabase.createTableSql(groupToGroupRelation));
        result.add(MediaLibraryDatabase.createTableSql(shareFromEventsTable));
        // Rows of ZSHAREFROMEVENTS are discarded here, not moved into ZSHAREFROMEVENTSV3. The same
        // happens to ZSHARETOEVENTS two lines below.
        result.add("DROP TABLE " + "ZSHAREFROMEVENTS");
        result.add(MediaLibraryDatabase.createTableSql(shareToEventsTable));
        result.add("DROP TABLE " + "ZSHARETOEVENTS");

        // Recreate triggers
        l = dropSharingTriggers();
        if (l != null) {
            result.addAll(l);
        }
        l = createAllTriggers();
        if (l != null) {
            result.addAll(l);
        }

        return result;
    }

    /**
     * Adds the version 6 item columns, then creates the indexes for the first time.
     */
    List<String> migrateV5To6(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 5->6!");
        List<String> result = new ArrayList<String>();
        List l;
        l = addMissingColumns("ZMEDIAITEM", addedItemColumnsV6, db);
        if (l != null) {
            result.addAll(l);
        }
        //add indexes
        l = createAllIndexes();
        if (l != null) {
            result.addAll(l);
        }

        return result;
    }

    /**
     * Only adds the group release date column.
     */
    List<String> migrateV6To7(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 6->7!");
        List<String> result = new ArrayList<String>();
        List l;
        l = addMissingColumns("ZMEDIAGROUP", addedGroupColumnsV7, db);
        if (l != null) {
            result.addAll(l);
        }
        return result;
    }

    /**
     * Adds group columns, then rebuilds the indexes.
     */
    List<String> migrateV7To8(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 7->8!");
        List<String> result = new ArrayList<String>();
        List l;
        l = addMissingColumns("ZMEDIAGROUP", addedGroupColumnsV8, db);
        if (l != null) {
            result.addAll(l);
        }
        //recreate indexes
        l = dropIndexes(new String[] { "index_ZMEDIAITEM" });
        if (l != null) {
            result.addAll(l);
        }
        l = createAllIndexes();
        if (l != null) {
            result.addAll(l);
        }
        return result;
    }

    /**
     * Only adds the group scene count column.
     */
    List<String> migrateV8To9(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 8->9!");
        List<String> result = new ArrayList<String>();
        List l;
        l = addMissingColumns("ZMEDIAGROUP", addedGroupColumnsV9, db);
        if (l != null) {
            result.addAll(l);
        }
        return result;
    }

    /**
     * Adds participant columns before item columns. The two tables are independent, so each ALTER
     * stands alone.
     */
    List<String> migrateV9To10(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 9->10!");
        List<String> result = new ArrayList<String>();
        List l;
        l = addMissingColumns("ZSHAREPARTICIPANT", addedParticipantColumnsV10, db);
        if (l != null) {
            result.addAll(l);
        }
        l = addMissingColumns("ZMEDIAITEM", addedItemColumnsV10, db);
        if (l != null) {
            result.addAll(l);
        }
        return result;
    }

    /**
     * Lists one DROP for each of the six triggers that createAllTriggers creates, under the same
     * names. Running this list before createAllTriggers therefore replaces every trigger.
     */
    List<String> dropSharingTriggers() {
        List<String> ddl = new ArrayList<String>();

        ddl.add(dropDeleteTrigger("ZMEDIAITEM"));
        ddl.add(dropDeleteTrigger("ZMEDIAGROUP"));
        ddl.add(dropDeleteTrigger("ZSHAREPARTICIPANT"));
        ddl.add(dropSubtractingTrigger("ZMEDIAGROUPENTRY"));
        ddl.add(dropAddingGroupCountTrigger("ZMEDIAGROUP"));
        ddl.add(dropAddingTrigger("ZMEDIAGROUPENTRY"));
        return ddl;
    }

    public TableDef tableOf(ExistingGroup group) {
        // Uses the object's runtime class, so a group subclass not listed in any table's entity
        // classes throws IllegalArgumentException.
        return tableForClass(group.getClass());
    }

    public List<QueryFilter> getQueryFilters() {
        // Returns the live list, so a caller that adds to it changes what getCreateCommands emits.
        return queryFilters;
    }

    /**
     * Looks for an exact class match, not isAssignableFrom. Tables are scanned in slot order and
     * the first listing wins, tables with null entity classes are skipped, and an unknown class
     * throws IllegalArgumentException.
     */
    public TableDef tableForClass(Class<?> cls) {
        for (TableDef table : tables) {
            if (table.entityClasses != null) {
                // The single-class branch and the loop give the same answer. The branch just
                // avoids the loop when there is one class.
                if (table.entityClasses.length == 1) {
                    if (table.entityClasses[0].equals(cls)) {
                        return table;
                    }
                }
                else {
                    for (Class<?>cls0 : table.entityClasses) {
                        if (cls0.equals(cls)) {
                            return table;
                        }
                    }
                }
            }
        }

        throw new IllegalArgumentException(
                "DataModel: unknown entity: " + cls.getName());
    }

    /**
     * Produces four item indexes, none for groups and one on the child column of group-to-group
     * links. Because of IF NOT EXISTS, both getAdditionalCreateCommands and migrations can replay
     * the list.
     */
    List<String> createAllIndexes() {
        List<String> index = new ArrayList<String>();
        index.addAll(createIndexes("ZMEDIAITEM", itemIndexColumns));
        index.addAll(createIndexes("ZMEDIAGROUP", groupIndexColumns));
        index.addAll(createIndexes("ZMEDIAGROUPTOGROUP", groupToGroupIndexColumns));
        return index;
    }

    /**
     * Builds six triggers: a cascading delete for each of items, groups and participants, a
     * recount after an entry is removed, a recount after an entry is added, and a recount after a
     * group is inserted.
     */
    List<String> createAllTriggers() {
        List<String> ddl = new ArrayList<String>();

        // delete item triggers
        HashMap<String, String> cascades =
                new HashMap<String, String>();
        cascades.put("ZMEDIAGROUPENTRY",
                "ZITEM = old." + idProperty.getName());
        // Event type 1 marks item events. Groups use type 2 below, so deleting an item does not
        // remove a group's events that carry the same numeric entity id.
        cascades.put("ZSHAREFROMEVENTSV3",
                ShareFromEvent.entityId.getName() +
                " = old." + idProperty.getName() +
                " AND " + ShareEvent.eventType.getName() + " = 1");
        cascades.put("ZSHARETOEVENTSV3",
                ShareToEvent.entityId.getName() +
                " = old." + idProperty.getName() +
                " AND " + ShareEvent.eventType.getName() + " = 1");
        ddl.add(deleteTrigger("ZMEDIAITEM", cascades));

        // delete group triggers
        cascades = new HashMap<String, String>();
        cascades.put("ZMEDIAGROUPENTRY",
                "ZGROUP = old." + idProperty.getName());
        // both the parent and the child side of a group-to-group link go
        cascades.put("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP" +
                " = old." + idProperty.getName() + " OR ZGROUP" +
                " = old." + idProperty.getName());
        // Type 2 limits the group cascade to group share events.
        cascades.put("ZSHAREFROMEVENTSV3",
                ShareFromEvent.entityId.getName() +
                " = old." + idProperty.getName() +
                " AND " + ShareEvent.eventType.getName() + " = 2");
        cascades.put("ZSHARETOEVENTSV3",
                ShareToEvent.entityId.getName() +
                " = old." + idProperty.getName() +
                " AND " + ShareEvent.eventType.getName() + " = 2");
        ddl.add(deleteTrigger("ZMEDIAGROUP", cascades));

        // delete participant triggers
        cascades =
                new HashMap<String, String>();
        // Participant deletes carry no type condition, so every event of that participant goes,
        // for items and groups alike.
        cascades.put("ZSHAREFROMEVENTSV3",
                ShareFromEvent.participantId.getName() +
                " = old." + idProperty.getName());
        cascades.put("ZSHARETOEVENTSV3",
                ShareToEvent.participantId.getName() +
                " = old." + idProperty.getName());
        ddl.add(deleteTrigger("ZSHAREPARTICIPANT", cascades));

        // subtracting group triggers
        ddl.add(subtractingTrigger("ZMEDIAGROUPENTRY"));

        // adding group trigger
        ddl.add(addingTrigger("ZMEDIAGROUPENTRY"));
        // Recounts a newly inserted group row itself, keyed by NEW._id instead of an entry's
        // ZGROUP.
        ddl.add(addingGroupCountTrigger("ZMEDIAGROUP"));

        return ddl;
    }

    public CascadeRule getCascade(int table, String trigger) {
        // Returns null when the slot has no rule with that key. A slot index of 6 or more throws.
        return triggerMaps[table].get(trigger);
    }

    /**
     * Sets blank item titles to null and saves the changed items.
     */
    void clearBlankTitles() {
        // Loads the items returned by GroupQuery(0) and sets every title that IMPUtil.isBlank
        // reports blank to null. Only the changed items are saved. The outcome goes only to the
        // ReleaseAction callback, which logs it, and nothing is returned or thrown here.
        Logger.debug("RP-MediaLibrary", "updateFromVersion3To4: start");

        final MediaLibrary lib = MediaLibrary.getInstance();
        final List<MediaItem> items = lib.query(new GroupQuery(0));

        Logger.debug("RP-MediaLibrary", "updateFromVersion3To4: Items retrieved: " + items.size());

        final List<MediaItem> blankTitleItems = new ArrayList<MediaItem>();

        //for each String that is blank, set title to null
        for (MediaItem item: items) {
            // Titles are changed in memory first. Nothing is stored until lib.save runs with the
            // collected list.
            if (IMPUtil.isBlank(item.getTitle())) {
                item.setTitle(null);
                blankTitleItems.add(item);
            }
        }

        //perform the save
        ReleaseAction doOnSave = new ReleaseAction() {
            @Override
            public void mediaLibraryDidSave(MediaLibrary library, Exception ex) {
                // A failed save is only logged with the number of items it covered. The blank
                // titles stay as they were in storage.
                if (ex != null) {
                    Logger.error("RP-MediaLibrary", "updateFromVersion3To4: save failed " + blankTitleItems.size(), ex);
                } else {
                    Logger.debug("RP-MediaLibrary", "updateFromVersion3To4: save completed " + blankTitleItems.size());
                }
            }
        };
        // The list is passed to save even when it is empty because no title was blank.
        lib.save(blankTitleItems, doOnSave);
    }

    /**
     * Creates the notification table, then the participant columns, and only then the notifier
     * join, which refers to both notifications and participants.
     */
    List<String> migrateV10To11(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 10->11!");
        List<String> result = new ArrayList<String>();
        List l;

        // Add new table
        l = new ArrayList();
        l.add(MediaLibraryDatabase.createTableSql(notificationTable));
        result.addAll(l);

        // Add missing columns
        l = addMissingColumns("ZSHAREPARTICIPANT", addedParticipantColumnsV11, db);
        if (l != null) {
            result.addAll(l);
        }

        // Add new relationship
        l = new ArrayList();
        l.add(MediaLibraryDatabase.createTableSql(notifierRelation));
        result.addAll(l);

        return result;
    }

    /**
     * Only adds the notification comment id and initiator count columns.
     */
    List<String> migrateV11To12(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 11->12!");
        List<String> result = new ArrayList<String>();
        List l = null;

        // Add missing columns
        l = addMissingColumns("ZNOTIFICATION", addedNotificationColumnsV12, db);
        if (l != null) {
            result.addAll(l);
        }

        return result;
    }

    /**
     * Builds the statement that updates the item count for a given group.
     */
    String buildGroupCountUpdate(String key) {
        // The count is the group's entry rows plus the child links where it is the parent. For
        // example, a group with _id 7 holding 3 items and 2 child groups gets 3 + 2 = 5. The key
        // is pasted unquoted three times, so it must be an SQL expression such as NEW.ZGROUP,
        // NEW._id or old.ZGROUP.
        String sql = "UPDATE ZMEDIAGROUP SET " +
                MediaItemGroup.PROPERTY_ITEM_COUNT.getName() + "= (SELECT COUNT(*) FROM ZMEDIAGROUPENTRY WHERE " +
                        "ZGROUP = " + key + ")+(SELECT COUNT(*)" +
                        "FROM ZMEDIAGROUPTOGROUP  " +
                        "WHERE ZMEDIAGROUPTOGROUP.ZPARENTGROUP = " + key + " ) " +
                        "WHERE ZMEDIAGROUP." + idProperty.getName() + " = " + key;
        return sql;
    }

    /**
     * Adds the notification new-item count, then the item storage columns.
     */
    List<String> migrateV12To13(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 12->13!");
        List<String> result = new ArrayList<String>();
        List l = null;

        // Add missing columns
        l = addMissingColumns("ZNOTIFICATION", addedNotificationColumnsV13, db);
        if (l != null) {
            result.addAll(l);
        }
        // Add missing columns
        l = addMissingColumns("ZMEDIAITEM", addedItemColumnsV13, db);
        if (l != null) {
            result.addAll(l);
        }
        return result;
    }

    /**
     * Only adds the item dateTaken column.
     */
    List<String> migrateV13To14(SQLiteDatabase db) {
        Logger.info("RP-MediaLibrary", "Database update needs to happen 13->14");
        List<String> result = new ArrayList<String>();
        List l = null;

        // Add missing columns
        l = addMissingColumns("ZMEDIAITEM", addedItemColumnsV14, db);
        if (l != null) {
            result.addAll(l);
        }
        return result;
    }
}
