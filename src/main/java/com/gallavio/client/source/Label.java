/*
 * A serializable model of a user label, holding its id, guid, name, shared set id, origin string,
 * cover, type and item count. buildLabelItemAndShareString reads this label's membership rows and
 * looks up each item in the active source table to collect creation dates. It caches a formatted
 * date or date range that getDateRepresentation later returns. getLabelItemsAndState combines the
 * item count with wording chosen from origin, share state and owner information. Which actions a
 * label allows is decided by parsing its origin into Labels.Origin and checking that origin's
 * capability set.
 */
package com.gallavio.client.source;

import app.mediametadata.MediaMetadataUtils;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.dal.CoverRepositoryImpl;
import com.gallavio.dal.LabelUserRepositoryImpl;
import com.gallavio.label.model.Cover;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import messages.MessageLookup;

import family.FamilyMember;

import org.joda.time.DateTime;

public class Label implements Serializable {

    private static final String TAG_LOG = "Label";
    private static final long serialVersionUID = 2865761305301366115L;

    /**
     * Actions an origin may grant; isSupported checks whether the parsed origin's capability set
     * contains one of these.
     */
    public enum Capability {
        ADD_ITEMS_TO_LABEL, REMOVE_ITEMS_FROM_LABEL, DELETE_LABEL
    }
    
    /**
     * Each constant carries a fixed integer sourceID set by its declaration.
     */
    public enum SupportedSource{
        GALLERY(2048), FILES(256), MUSIC(512);
        private SupportedSource(int i) {
            sourceID = i;
        }
        public int sourceID;
    }
    
    protected long id;
    
    protected String guid;
    
    protected String name;
    
    /**
     * -1 marks a label that has not been shared; haveBeenShared and getLabelItemsAndState depend
     * on this marker.
     */
    protected long setId;
    
    /**
     * Kept as the string form of a Labels.Origin; values that Labels.Origin.from rejects make
     * isSupported return false.
     */
    protected String origin;
    
    private Cover cover;
    
    private String labelType;
    
    protected int itemsCount;
    private boolean isCollaborative;
    /**
     * Cached output of buildLabelItemAndShareString; it stays null until that method runs, and
     * getDateRepresentation turns null into "".
     */
    private String dateRepresentation;

    /**
     * Fields keep their Java defaults here, so setId is 0 rather than -1 and haveBeenShared
     * returns true until setSetId is called.
     */
    protected Label() {

    }

    /**
     * Delegates with setId -1 (not shared), no guid, origin or cover, zero items and a
     * non-collaborative flag.
     */
    public Label(long id, String name) {
        this(id, null, name, Long.valueOf(-1L), null, (Cover) null, null, 0, false);
    }

    public Label(long id, String name, String labelType) {
        this(id, null, name, Long.valueOf(-1L), null, (Cover) null, labelType, 0, false);
    }

    /**
     * Always builds a fresh Cover holding coverItemId, and leaves itemsCount at 0 and
     * isCollaborative false.
     */
    @Deprecated
    public Label(long id, String guid, String name, Long setId, String origin, long coverItemId,
            String labelType) {
        super();
        this.id = id;
        this.guid = guid;
        this.name = name;
        // A null setId becomes -1, so an absent set id reads as not shared.
        this.setId = setId != null ? setId : -1;
        this.origin = origin;
        final Cover cover = new Cover();
        cover.setCoverItemId(coverItemId);
        this.cover = cover;
        this.labelType = labelType;
    }

    @Deprecated
    public Label(long id, String guid, String name, Long setId, String origin, long coverItemId,
            String labelType, int itemsCount, boolean isCollab) {
        // Delegates with a null cover and then installs a new Cover carrying coverItemId, so the
        // cover is never null after this constructor.
        this(id, guid, name, setId, origin, (Cover) null, labelType, itemsCount, isCollab);
        final Cover cover = new Cover();
        cover.setCoverItemId(coverItemId);
        this.cover = cover;
    }

    public Label(long id, String guid, String name, Long setId, String origin, Cover cover, String labelType, int itemsCount, boolean isCollab) {
        super();
        this.id = id;
        this.guid = guid;
        this.name = name;
        this.setId = setId != null ? setId : -1;
        this.origin = origin;
        this.cover = cover;
        this.labelType = labelType;
        this.itemsCount = itemsCount;
        this.isCollaborative = isCollab;
    }

    private String getFormatedDateRepresentation(final DateTime begin_time,
            final DateTime end_time, MessageLookup messageLookup) {
        // The arguments are swapped here and again at the call site, so the earliest date goes
        // first. For example, dates 1000 and 5000 give formatDateRange(1000, 5000).
        return messageLookup.formatDateRange(end_time.getMillis(), begin_time.getMillis());
    }

    /**
     * Generates the String that will be displayed as the "date" of the label,
     * built from the creation dates of its items.
     */
    public void buildLabelItemAndShareString(RefreshablePlugin activeSource) {

        // Membership rows come from the label-items table owned by the controller's Labels
        // instance.
        Table labelItemsTable = Controller.getInstance().getLabels().getLabelItemsTable();
        FilterCriteria filter = labelItemsTable.newCriteria();
        // Adds a condition on the label_id column against this label's id, so only this label's
        // memberships are selected.
        filter.addCondition(labelItemsTable.getColumnIndex("label_id"), true, 0, this.getId());
        List<DateTime> dates = new ArrayList<DateTime>();
        RecordCursor cursor = null;
        try {
            // The table must be opened before select. The cursor is closed in finally whether or
            // not reading fails.
            labelItemsTable.open();
            cursor = labelItemsTable.select(filter);
            while (cursor.hasMoreElements()) {
                StorageRecord labelItem = cursor.nextElement();
                String itemId = labelItem.getString(labelItemsTable.getColumnIndex("item_guid"));
                // Rows with a null item_guid are logged and contribute no date.
                if (itemId == null) {
                    LogUtils.warn(TAG_LOG, () -> "Item guid from labels_membership is null! label_id: " + this.getId());
                } else {
                    // Items are looked up by guid in the active table of the given source; a guid
                    // with no matching record is skipped.
                    StorageRecord photo = MediaMetadataUtils.findItemByGuid(itemId, activeSource.getActiveTable());
                    if (photo == null) {
                        continue;
                    }

                    // The value is treated as epoch milliseconds, which is what the DateTime(long)
                    // constructor expects.
                    int colIndex = photo.getFieldIndex("creation_date");
                    long dateInMilis = photo.getLong(colIndex);
                    DateTime dateI = new DateTime(dateInMilis);
                    dates.add(dateI);
                }
            }
            // When no dated items are found, the empty string is stored, which replaces any
            // earlier cached value.
            String finalString = "";
            if (dates.size() > 0) {
                // After sorting, the first entry is the earliest date and the last is the latest.
                // For example, 5000, 1000, 3000 sort to 1000, 3000, 5000, giving start 1000 and
                // end 5000.
                Collections.sort(dates);
                DateTime endDateTime = dates.get(dates.size() - 1);
                DateTime startDateTime = dates.get(0);

                // The source manager serves as the MessageLookup that formats dates.
                MessageLookup messageLookup = Controller.getInstance().getSourceManager();
                // A single date, or several dates whose earliest equals their latest, shows one
                // weekday date instead of a range. For example, two items both dated 1000 give
                // formatDateWithWeekday(1000).
                if (dates.size() > 1 && !endDateTime.equals(startDateTime)) {
                    finalString = getFormatedDateRepresentation(endDateTime, startDateTime,
                            messageLookup);
                } else {
                    finalString = messageLookup.formatDateWithWeekday(endDateTime.getMillis());
                }
            }
            dateRepresentation = finalString;
            labelItemsTable.close();
        } catch (IOException e) {
            // When the failure happens before the assignment, dateRepresentation keeps its
            // previous value.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Cover getCover() {
        return cover;
    }
    
    /**
     * @return coverItemId if cover is set, otherwise returns 0
     */
    public long getCoverId() {
        if(cover != null)
            return cover.getCoverItemId();
        else
            return 0;
    }
    
    /**
     * The in-memory cover id is used when it is non-zero; otherwise the id stored in
     * CoverRepositoryImpl for this label id is used. Null is returned unless a positive id is
     * found.
     */
    public StorageRecord getCoverItemTuple(AbstractSource source){
        long coverItemId = 0;
        if (getCover() != null && getCover().getCoverItemId() != 0) {
            coverItemId = getCover().getCoverItemId();
        }else{
         //if this label doesn't have a known cover info available in memory check if one exists in the database
            Cover coverRepo = CoverRepositoryImpl.getInstance().getCover(getId());
            if (coverRepo != null) {
                coverItemId = coverRepo.getCoverItemId();
            }
        }
        StorageRecord tuple = null;
        // Only positive ids are looked up. For example, an in-memory cover id of -5 passes the
        // non-zero check, skips the repository, and yields null here.
        if (coverItemId > 0) {
            tuple = MediaMetadataUtils.findItemById(coverItemId,
                     source.getActiveTable());
        }
        return tuple;
    }
    
    public String getDateRepresentation() {
        return dateRepresentation == null ? "" : dateRepresentation;
    }
    
    public String getGuid() {
        return guid;
    }

    public long getId() {
        return id;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    /**
     * Wording is chosen in order: private for an unshared default-origin label, then owner info if
     * available, then joined for a SHARED origin, then shared for any set id other than -1, and
     * otherwise the count alone.
     */
    public String getLabelItemsAndState(final MessageLookup msgLookup) {
        boolean isOrigenDefault = false;
        // Private wording requires both setId -1 and the DEFAULT origin string; a shared label
        // with the default origin falls through to the owner and shared checks.
        if (!this.haveBeenShared()) {
            isOrigenDefault =  Labels.Origin.DEFAULT.toString().equals(origin);
        }
        if (isOrigenDefault) {
            return msgLookup.getIndexedMessage("labels_view_counter", itemsCount)
                      + " " + msgLookup.getTitleMessage("labels_view_private", labelType);
        } else {

            try {
                // An owner found by label id whose toString is non-empty takes precedence over the
                // joined and shared wording. An IOException is logged and the remaining checks
                // still run.
                FamilyMember info = LabelUserRepositoryImpl.getInstance().getLabelUser(id);
                if (info != null) {
                    if(StringUtils.isNotEmpty(info.toString())) {
                        String userInfoString = getOwnerInfoString(info);
                        return msgLookup.getIndexedMessage("labels_view_counter", itemsCount) + " "
                                + userInfoString;
                    }
                }
            } catch(IOException ex) {
                LogUtils.error(TAG_LOG, 
                        () -> "Error getting the info of the label owner", ex);
            }

            // For example, a SHARED-origin label with 3 items and no owner info gets the counter
            // text for 3, then a space, then the joined title text for its labelType.
            if(Labels.Origin.SHARED.toString().equals(origin)) {
                return msgLookup
                        .getIndexedMessage("labels_view_counter", itemsCount)
                        + " "
                        + msgLookup.getTitleMessage(
                                "labels_view_joined", labelType);
            } else if (this.haveBeenShared()) {
                return msgLookup
                        .getIndexedMessage("labels_view_counter", itemsCount)
                        + " "
                        + msgLookup.getTitleMessage("labels_view_shared", labelType);
            } else {
                return msgLookup.getIndexedMessage("labels_view_counter", itemsCount);
            }

        }
    }
    
        /**
     * Returns details of the type of label this label is.
     */
    public String getLabelType() {
        return labelType;
    }

    public String getName() {
        return name;
    }

    public String getOrigin() {
        return origin;
    }
    
    /**
     * The mine template is used when the owner's user id equals the current profile's user id, and
     * the generic template otherwise. In either case ${USER} is replaced by the member's toString.
     */
    public String getOwnerInfoString(FamilyMember info) {
        boolean currentUser = info.getUserId().equals(
                Controller.getInstance().getConfiguration()
                .getProfileModel().getUserId());
        String userInfoString = currentUser ? Controller.getInstance()
                .getSourceManager()
                .getTitleMessage("labels_view_owner_info_mine", labelType) :
                Controller.getInstance()
                .getSourceManager()
                .getTitleMessage("labels_view_owner_info", labelType);
        userInfoString = StringUtils.replaceAll(
                userInfoString, "${USER}",
                info.toString());
        return userInfoString;
    }

    public long getSetId() {
        return setId;
    }
    
    /**
     * For a GEOLOCALIZED origin, only the text before the first comma is kept; for example,
     * "Paris, France" gives "Paris". Every other origin returns the full name.
     */
    public String getShortName() {
        String nameToMagnify = this.getName();

        if (this.getOrigin() != null) {
            if (this.getOrigin().equals(Labels.Origin.GEOLOCALIZED.toString())) {
                String[] names = this.getName().split(",");
                nameToMagnify = names[0];
            }
        }
        return nameToMagnify;
    }
    
    /**
     * Any setId other than -1 counts as shared, including 0.
     */
    public boolean haveBeenShared() {
        return setId != -1;
    }

    /**
     * The origin must grant both the add and the remove capability; having only one of them
     * returns false.
     */
    public boolean isAddAndRemoveItemsSupported() {
        return this.isSupported(Capability.ADD_ITEMS_TO_LABEL)
                && this.isSupported(Capability.REMOVE_ITEMS_FROM_LABEL);
    }

    public boolean isCollaborative() {
        return isCollaborative;
    }

    public boolean isDefaultOrigin() {
        return Labels.isDefaultOrigin(origin);
    }

    public boolean isFace() {
        return Labels.isFaceOrigin(origin);
    }

    public boolean isHighlight() {
        return Labels.isDeletableOrigin(origin);
    }

    /**
     * Check if certain activity is supported by the label. This can be used for
     * example for disabling certain actions that are not supported.
     * Returns false if the origin of the label is not valid.
     */
    public boolean isSupported(Capability capability) {
        try {
            Labels.Origin labelOrigin = Labels.Origin.from(origin);
            return labelOrigin.getCapabilities().contains(capability);
        } catch (Labels.Origin.InvalidOriginException e) {
            return false;
        }
    }

    public void setCover(Cover cover) {
        this.cover = cover;
    }

    /**
     * Sets coverId.
     * <p>Note:<br>
     * If cover is already set will change coverId, if cover is not set, the
     * function will create new cover object
     * @param coverId
     */
    public void setCoverId(long coverId) {
        if (cover == null) {
            cover = new Cover();
        }
        cover.setCoverItemId(coverId);
    }
    
    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsCollaborative(boolean isCollaborative) {
        this.isCollaborative = isCollaborative;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The enum's toString is stored, which matches how the other methods compare origin against
     * Labels.Origin constants.
     */
    public void setOrigin(Labels.Origin origin) {
        this.origin = origin.toString();
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setSetId(long setId) {
        this.setId = setId;
    }

    @Override
    public String toString() {
        // Cover, labelType, itemsCount, the collaborative flag and the cached date string are left
        // out.
        return "Label [id=" + id + ", name=" + name + ", guid=" + guid + ", setId=" + setId + ", origin=" + origin + "]";
    }

}
