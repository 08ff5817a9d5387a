/*
 * Reads state flags from a StorageRecord and builds the label/value rows shown as a picture's or
 * video's details. The is* checks return false for a null record and for the two handled column
 * errors. Each add* method reads one or two columns, formats the value through MessageLookup, and
 * appends a ColumnDef only when the value is usable. An exception in one add* method is logged and
 * that row skipped, so the others still run. The three get*Details methods call a fixed sequence
 * of add* methods, which sets the row order.
 */
package com.gallavio.util;

import com.gallavio.client.source.ExportsInfoCodec;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.StorageRecord;

import java.util.ArrayList;
import java.util.List;

import app.mediametadata.MetadataExtractor.ColumnDef;
import app.mediametadata.MediaMetadataUtils;
import messages.MessageLookup;

/**
 * Utility methods for StorageRecords and Tuples
 */
public class TupleUtils {

    //Tuple is Deleted
    public static boolean isDeleted(StorageRecord record){

        // A null record reads as not deleted instead of throwing.
        if (record == null)
            return false;

        try {
            // Any non-zero value counts as deleted, whereas the dirty checks below require exactly
            // 1.
            if (record.getLong(record.getColumnIndex("deleted")) != 0L) {
                return true;
            }
            else{
                return false;
            }
        }
        catch (IllegalStateException | IllegalArgumentException e) {
            // These two exception types read as not deleted; any other exception reaches the
            // caller.
            return false;
        }
    }

    public static boolean isDirty(StorageRecord record){

        if (record == null)
            return false;

        try {
            // Only exactly 1 counts as dirty, so for example 2 gives false.
            if (record.getLong(record.getColumnIndex("dirty")) == 1L) {
                return true;
            }
            else{
                return false;
            }
        }
        catch (IllegalStateException | IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isDirtyContent(StorageRecord record){

        if (record == null)
            return false;

        try {
            // Same exact-1 rule as isDirty, applied to the dirty_content column.
            if (record.getLong(record.getColumnIndex("dirty_content")) == 1L) {
                return true;
            }
            else{
                return false;
            }
        }
        catch (IllegalStateException | IllegalArgumentException e) {
            return false;
        }
    }

    private static void addCopyrightedInfo(StorageRecord record, List<ColumnDef> details,
                          MessageLookup msgLookup){
        try {
            // The row's label and value are both fixed messages; only the decision to show it
            // depends on the record.
            boolean showCopyrighted = MediaMetadataUtils.isUploadStatusSix(record);
            if (showCopyrighted) {
                ColumnDef copyrighted = new ColumnDef("upload_content_status",
                        msgLookup.getMessage("open_item_copyrighted_label"),
                        msgLookup.getMessage("open_item_copyrighted_value"));
                details.add(copyrighted);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, () -> copyrightErrorMessage(), e);
        }
    }

    public static void addDateTakenInfo(StorageRecord record, List<ColumnDef> details,
                         MessageLookup msgLookup){
        try {
            Long datetaken = record.getLongOrNull(record.getColumnIndex("creation_date"));
            // Zero or a negative date is treated as unset.
            if ((datetaken != null) && (datetaken > 0)) {
                ColumnDef taken = new ColumnDef("creation_date",
                        msgLookup.getMessage("open_picture_date_taken"),
                        msgLookup.formatShortDate(datetaken));
                details.add(taken);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> dateTakenErrorMessage(), e);
        }
    }

    public static void addDeviceInfo(StorageRecord record, List<ColumnDef> details,
                            MessageLookup msgLookup){
        try {
            String deviceModel = record.getString(record.getColumnIndex("exif_device_model"));
            String deviceMaker = record.getString(record.getColumnIndex("exif_device_maker"));
            StringBuilder sb = new StringBuilder();
            // Maker comes first, followed by a space. For maker X with no model, "X " trims to
            // "X", and with neither value the empty string adds no row.
            if(deviceMaker != null) {
                sb.append(deviceMaker).append(" ");
            }
            if(deviceModel != null) {
                sb.append(deviceModel);
            }
            String modelAndMaker = sb.toString().trim();
            if (StringUtils.isNotEmpty(modelAndMaker)) {
                // The row is keyed exif_device_model even though its value combines maker and
                // model.
                ColumnDef device = new ColumnDef("exif_device_model",
                        msgLookup.getMessage("open_picture_device"),
                        modelAndMaker);
                details.add(device);
            }

        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> deviceErrorMessage(), e);
        }
    }

    public static void addDurationInfo(StorageRecord record, List<ColumnDef> details,
                         MessageLookup msgLookup){
        try {
            Long duration = record.getLongOrNull(record.getColumnIndex("duration"));
            // Unlike size and dates, any non-null duration gets a row, including 0.
            if (duration != null) {
                ColumnDef columnDuration = new ColumnDef("duration",
                        msgLookup.getMessage("open_video_duration"),
                        StringUtils.formatDuration(duration));
                details.add(columnDuration);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> durationErrorMessage(), e);
        }
    }

    public static void addNameInfo(StorageRecord record, List<ColumnDef> details,
                         MessageLookup msgLookup){
        try {
            String columnName = record.getString(record.getColumnIndex("name"));
            if (columnName != null) {
                // The name row has a null label, so only the value is carried.
                ColumnDef name = new ColumnDef("name",
                        null,
                        columnName);
                details.add(name);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> nameErrorMessage(), e);
        }
    }

    public static void addSizeInfo(StorageRecord record, List<ColumnDef> details,
                         MessageLookup msgLookup){
        try {
            Long size = record.getLongOrNull(record.getColumnIndex("size"));
            // Requires a strictly positive size, so a zero-byte size gets no row.
            if (size != null && size.compareTo(0L) > 0) {
                ColumnDef columSize = new ColumnDef("size",
                        msgLookup.getMessage("open_item_file_size"),
                        SizeFormatter.format(size, msgLookup));
                details.add(columSize);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> sizeErrorMessage(), e);
        }
    }

    public static void addModificationDateInfo(StorageRecord record, List<ColumnDef> details,
                         MessageLookup msgLookup){
        try {
            //add last modified date
            Long modifiedDate = getModificationDate(record);
            // Any non-null date gets a row, including 0.
            if (modifiedDate != null) {
                ColumnDef columnDate = new ColumnDef("modification_date",
                        msgLookup.getMessage("open_item_date_modified"),
                        msgLookup.formatShortDate(modifiedDate));
                details.add(columnDate);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> modificationErrorMessage(), e);
        }
    }

    public static void addOriginInfo(StorageRecord record, List<ColumnDef> details,
                         MessageLookup msgLookup){
        try {
            String origin = record.getString(record.getColumnIndex("origin"));
            if (origin != null) {
                ColumnDef columnOrigin = new ColumnDef("origin",
                        msgLookup.getMessage("open_item_file_source"),
                        msgLookup.getQualifiedMessage("service_display_name", origin));
                details.add(columnOrigin);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> originErrorMessage(), e);
        }
    }

    public static void addGeolocationInfo(StorageRecord record, List<ColumnDef> details,
                         MessageLookup msgLookup, String getAddress){
        try {
            // The row comes from the caller's address string, and is added only when
            // StringUtils.isNotEmpty accepts it.
            if (StringUtils.isNotEmpty(getAddress)) {

                ColumnDef address = new ColumnDef(Labels.Origin.GEOLOCALIZED.toString(),
                        msgLookup.getMessage("open_picture_place_taken"),
                        getAddress);
                details.add(address);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> geolocationErrorMessage(), e);
        }
    }

    public static void addExportedInfo(StorageRecord record, List<ColumnDef> details,
                         MessageLookup msgLookup){
        try {
            //add exports info
            String exportInfo = record.getString(record.getColumnIndex("exported"));
            if (exportInfo != null) {
                // Names are joined with commas: ["a","b"] builds "a,b," and the final comma is cut
                // to give "a,b".
                String[] services = ExportsInfoCodec.parseExportNames(exportInfo);
                StringBuffer exportInfoBuffer = new StringBuffer();
                for (String s : services) {
                    exportInfoBuffer.append(s);
                    exportInfoBuffer.append(",");
                }
                // The length check avoids substring(0, -1) when there are no names. In that case
                // the row is still added, with an empty value.
                if(exportInfoBuffer.length() > 0) {
                    exportInfoBuffer = new StringBuffer(exportInfoBuffer.substring(0, exportInfoBuffer.length() - 1));
                }

                ColumnDef exported = new ColumnDef("exported", msgLookup.getMessage("open_item_shared"),
                        exportInfoBuffer.toString());
                details.add(exported);
            }

        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> exportedErrorMessage(), e);
        }
    }

    public static void addResolutionInfo(StorageRecord record, List<ColumnDef> details,
                         MessageLookup msgLookup){
        try {
            //add items resolution
            Long resWidth = record.getLongOrNull(record.getColumnIndex("exif_width"));
            Long resHeight = record.getLongOrNull(record.getColumnIndex("exif_height"));
            // Both dimensions must be present and strictly positive, otherwise no row is added.
            if (resWidth == null || resHeight == null || resHeight <= 0 || resWidth <= 0) {
                return;
            }

            // The template's ${W} and ${H} placeholders receive the numbers. Width 4000 and height
            // 3000 put "4000" and "3000" into the message.
            String resolution = msgLookup.getMessage("open_picture_actual_size_value");
            resolution = StringUtils.replace(resolution, "${W}", resWidth.toString());
            resolution = StringUtils.replace(resolution, "${H}", resHeight.toString());

            ColumnDef resInfo = new ColumnDef("exif_width",
                    msgLookup.getMessage("open_picture_actual_size"),
                    resolution);
            details.add(resInfo);
        } catch (Exception e) {
            LogUtils.logError(TAG, ()-> resolutionErrorMessage(), e);
        }
    }

    /**
     * Builds and returns common info for pictures and videos.
     * @param record The tuple from database representing a MediaHubTuple.
     * @return A list of column definitions
     */
    public static List<ColumnDef> getCommonDetails(StorageRecord record,
                                    MessageLookup msgLookup) {

        // Rejects null up front. Otherwise each add* method would throw on the record, log, and an
        // empty list would be returned silently.
        if (record == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }

        ArrayList<ColumnDef> details = new ArrayList<ColumnDef>(5);

        addNameInfo(record, details, msgLookup);
        addSizeInfo(record, details, msgLookup);
        addModificationDateInfo(record, details, msgLookup);
        addExportedInfo(record, details, msgLookup);
        addCopyrightedInfo(record, details, msgLookup);
        return details;
    }

    public static Long getModificationDate(StorageRecord item) {
        // No null check on item; a null column value yields null.
        return item.getLongOrNull(item.getColumnIndex("modification_date"));
    }

    public static List<ColumnDef> getPictureDetails(StorageRecord record,
                                    MessageLookup msgLookup,
                                    String getAddress) {

        // Same up-front null check as getCommonDetails.
        if (record == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }

        ArrayList<ColumnDef> details = new ArrayList<ColumnDef>(7);

        // Picture rows add resolution, date taken, address and device to the common rows, but not
        // modification date.
        addNameInfo(record, details, msgLookup);
        addResolutionInfo(record, details, msgLookup);
        addSizeInfo(record, details, msgLookup);
        addDateTakenInfo(record, details, msgLookup);
        addGeolocationInfo(record, details, msgLookup, getAddress);
        addDeviceInfo(record, details, msgLookup);
        addExportedInfo(record, details, msgLookup);
        addCopyrightedInfo(record, details, msgLookup);
        return details;
    }

    public static List<ColumnDef> getVideoDetails(StorageRecord record,
                                    MessageLookup msgLookup) {

        // Same up-front null check as getCommonDetails.
        if (record == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }

        ArrayList<ColumnDef> details = new ArrayList<ColumnDef>(6);

        // Video rows add duration and date taken to the common rows, but not modification date.
        addNameInfo(record, details, msgLookup);
        addDurationInfo(record, details, msgLookup);
        addSizeInfo(record, details, msgLookup);
        addDateTakenInfo(record, details, msgLookup);
        addExportedInfo(record, details, msgLookup);
        addCopyrightedInfo(record, details, msgLookup);
        return details;
    }

    /**
     * Each message is returned from a method so it can be passed to LogUtils as a supplier lambda.
     */
    private static String copyrightErrorMessage(){
        return "Failed to add copyrighted info";
    }

    private static String dateTakenErrorMessage(){
        return "Failed to add date taken info";
    }

    private static String deviceErrorMessage(){
        return "Failed to add device info";
    }

    private static String durationErrorMessage(){
        return "Failed to add duration info";
    }

    private static String nameErrorMessage(){
        return "Failed to add filename info";
    }

    private static String sizeErrorMessage(){
        return "Failed to add file size info";
    }

    private static String modificationErrorMessage(){
        return "Failed to add last modified info";
    }

    private static String originErrorMessage(){
        return "Failed add origin info";
    }

    private static String geolocationErrorMessage(){
        return "Failed to add geolocation info";
    }

    private static String exportedErrorMessage(){
        return "Failed to add exported info";
    }

    private static String resolutionErrorMessage(){
        return "Failed to add resolution info";
    }

    /**
     * A compile-time constant, so it holds its value for every add* method even though it is
     * declared last.
     */
    private static final String TAG = "TupleUtils";
}
