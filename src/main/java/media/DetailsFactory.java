/*
 * Builds the detail rows shown for a media item, choosing a details class by the item's media type
 * string. Each class collects label/value pairs through shared add helpers; labels come from the
 * message lookup, and a row is added only when its value is present or positive. Types other than
 * picture, video and file, including audio, get the base class, which lists only the file size.
 * Every class uses the item name as its title.
 */
package media;

import com.gallavio.util.SizeFormatter;
import com.gallavio.util.StringUtils;
import messages.MessageLookup;

import java.util.ArrayList;
import java.util.List;

public class DetailsFactory {

    public static ItemDetails create(MediaItem item, MessageLookup resources) {
        // A switch on a String throws NullPointerException when getMediaType returns null, so the
        // item must have a type. Unknown types fall through to BaseDetails.
        switch (item.getMediaType()) {
            case "picture": return new PictureDetails(resources, item);
            case "video":   return new VideoDetails(resources, item);
            case "file":    return new FileDetails(resources, item);
        }
        return new BaseDetails(resources, item);
    }

    private static class BaseDetails implements ItemDetails {

        protected final MessageLookup resources;
        protected final MediaItem item;

        public BaseDetails(MessageLookup resources, MediaItem item) {
            this.resources = resources;
            this.item = item;
        }

        public List<Detail> getDetails() {
            List<Detail> details = new ArrayList<Detail>();
            addFileSize(item, details);
            return details;
        }

        /**
         * Dates of 0 or below count as unknown and produce no row; the creation date is labelled
         * as the date taken.
         */
        protected void addDateTaken(MediaItem item, List<Detail> details) {
            long value = item.getCreationDate();
            if (value > 0) {
                String key = resources.getMessage("open_picture_date_taken");
                details.add(new Detail(key, resources.formatShortDate(value)));
            }
        }

        protected void addFileSize(MediaItem item, List<Detail> details) {
            long value = item.getSize();
            if (value > 0) {
                String key = resources.getMessage("open_item_file_size");
                // A 2048-byte file passes the check and its size is formatted by SizeFormatter
                // with the lookup; a size of 0 adds nothing.
                details.add(new Detail(key, SizeFormatter.format(value, resources)));
            }
        }

        protected void addDateModified(MediaItem item, List<Detail> details) {
            long value = item.getModificationDate();
            if (value > 0) {
                String key = resources.getMessage("open_item_date_modified");
                details.add(new Detail(key, resources.formatShortDate(value)));
            }
        }

        public String getTitle() {
            return item.getName();
        }
    }

    private static class PictureDetails extends BaseDetails {

        public PictureDetails(MessageLookup resources, MediaItem item) {
            super(resources, item);
        }

        @Override
        public List<Detail> getDetails() {
            List<Detail> details = new ArrayList<Detail>();
            // If the item is not a PictureItem, the list is returned empty even when the type
            // string said picture. The same holds for the video and file classes.
            if (item instanceof PictureItem) {
                PictureItem picture = (PictureItem) item;
                addImageSize(picture, details);
                addFileSize(picture, details);
                addDateTaken(picture, details);
                // Rows appear in this order: image size, file size, date taken, camera model.
                addCameraModel(picture, details);
            }
            return details;
        }

        protected void addCameraModel(PictureItem item, List<Detail> details) {
            String value = item.getCameraModel();
            if (value != null) {
                String key = resources.getMessage("open_picture_device");
                details.add(new Detail(key, value));
            }
        }

        /**
         * Both dimensions are required. The message is a template whose ${W} and ${H} markers are
         * replaced, so a width of 4000 and a height of 3000 are filled in as those strings.
         */
        protected void addImageSize(PictureItem item, List<Detail> details) {
            String width = item.getImageWidth();
            String height = item.getImageHeight();
            if (width != null && height != null) {
                String value = resources.getMessage("open_picture_actual_size_value");
                value = StringUtils.replace(value, "${W}", width);
                value = StringUtils.replace(value, "${H}", height);
                String key = resources.getMessage("open_picture_actual_size");
                details.add(new Detail(key, value));
            }
        }
    }

    private static class VideoDetails extends BaseDetails {
        public VideoDetails(MessageLookup resources, MediaItem item) {
            super(resources, item);
        }

        @Override
        public List<Detail> getDetails() {
            List<Detail> details = new ArrayList<Detail>();
            if (item instanceof VideoItem) {
                VideoItem video = (VideoItem) item;
                addFileSize(video, details);
                addDateTaken(video, details);
            }
            return details;
        }
    }

    private static class FileDetails extends BaseDetails {

        public FileDetails(MessageLookup resources, MediaItem item) {
            super(resources, item);
        }

        @Override
        public List<Detail> getDetails() {
            List<Detail> details = new ArrayList<Detail>();
            // File details show the modification date instead of the date taken.
            if (item instanceof FileItem) {
                FileItem file = (FileItem) item;
                addFileSize(file, details);
                addDateModified(file, details);
            }
            return details;
        }
    }
}
