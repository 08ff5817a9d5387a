/*
 * Edits the metadata of one MP4 file, which the constructor loads once into mp4parser's IsoFile.
 * updateMetadata writes a creation time into every movie, track and media header. When an Apple
 * item list under moov/udta/meta exists or can be created, it also writes the group's title and,
 * if the setting allows, a PNG cover. save then writes the whole box tree to a file. The udta and
 * meta boxes are found or created lazily and cached in fields, and getUserDataBox records the udta
 * size before any edit in userDataSize. When moov precedes mdat, save shifts every chunk offset by
 * the amount udta grew, so sample pointers still land on the media data.
 */
package app.media4;

import logging.Logger;
import settings.AppSettings;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffset64BitBox;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.boxes.apple.AppleCoverBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.util.Path;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.StoryThumbnail;
import com.altarel.IMP.realtimes.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Mp4MetadataEditor {

    private static final String TAG = "RT-Story-metadata";

    /**
     * Parsed box tree of the loaded file. loadFile throws rather than leave it null, and save
     * writes it and may close it.
     */
    private IsoFile isoFile;
    private UserDataBox userDataBox;
    private MetaBox metaBox;
    /**
     * Size of udta in bytes before editing: -1 means not yet recorded, and 0 means udta was
     * created here, so its whole size counts as growth. save subtracts this from the current udta
     * size to get the chunk offset shift.
     */
    private long userDataSize = -1;

    /**
     * Throws RuntimeException when the file does not exist or cannot be parsed.
     */
    public Mp4MetadataEditor(String fileName) {
        loadFile(fileName);
    }

    /**
     * Returns the first match of a depth-first, pre-order search below c, or null. A matching
     * parent comes before its children, and an earlier sibling's subtree comes before later
     * siblings.
     */
    public static Box findBox(Container c, String type) {
        List<Box> boxes = findBoxes(c, new String[]{type});

        if (boxes.size() > 0) {
            return boxes.get(0);
        } else {
            return null;
        }
    }

    /**
     * Searches anywhere under udta for meta and appends an empty one to udta if none exists.
     * Calling this may also create udta through getUserDataBox.
     */
    private MetaBox getOrCreateMetaBox() {
        if (metaBox == null) {
            UserDataBox uuid = getUserDataBox();
            metaBox = (MetaBox) findBox(uuid, MetaBox.TYPE);

            if (metaBox == null) {
                metaBox = new MetaBox();
                uuid.addBox(metaBox);
            }
        }

        return metaBox;
    }

    public static List<Box> findBoxes(Container c, String[] fourCCs) {
        List<Box> boxes = new ArrayList<>();
        return collectBoxes(c, fourCCs, boxes);
    }

    /* Recursively collects the boxes of the given types into the given boxes list. */
    public static List<Box> collectBoxes(Container c, String[] fourCCs, List<Box> boxes) {
        List<Box> children = c.getBoxes();

        for (Box box : children) {

            // A box is added once per matching entry in fourCCs, so listing a type twice collects
            // each such box twice.
            for (int i = 0; i < fourCCs.length; i++) {
                if (box.getType().equals(fourCCs[i])) {
                    boxes.add(box);
                }
            }

            // Recursion continues even after a match, so nested boxes of the same type are
            // collected as well.
            if (box instanceof Container) {
                Container container = (Container) box;
                collectBoxes(container, fourCCs, boxes);
            }
        }

        return boxes;
    }

    /**
     * Adds diff to every 32-bit and 64-bit chunk offset in each track and swaps the box for a
     * new box of the same width. If udta grows from 100 to 350 bytes, diff is 250 and offset 4000
     * becomes 4250. Empty offset tables are left as they are.
     */
    private static void shiftChunkOffsets(IsoFile isoFile, long diff) {
        // Each query takes the first stco, or co64, of every trak.
        List<Box> chunkOffsetBoxes = Path.getPaths(isoFile, "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/stco[0]");
        // The Path result is copied into a new list before the co64 results are appended to it.
        chunkOffsetBoxes = new ArrayList<>(chunkOffsetBoxes);
        chunkOffsetBoxes.addAll(Path.getPaths(isoFile, "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/co64[0]"));

        for (Box co : chunkOffsetBoxes) {
            // The replacement child list excludes the old box, and the new box is appended to its
            // end, so the offset table ends up as the last child of stbl.
            LinkedList<Box> parent = new LinkedList<>(co.getParent().getBoxes());
            parent.remove(co);

            ChunkOffsetBox stco = (ChunkOffsetBox) co;
            long[] chunkOffsets = stco.getChunkOffsets();

            for (int i = 0; i < chunkOffsets.length; i++) {
                chunkOffsets[i] += diff;
            }

            if (chunkOffsets.length > 0) {
                if (co instanceof ChunkOffset64BitBox) {
                    ChunkOffset64BitBox co64 = new ChunkOffset64BitBox();
                    co64.setChunkOffsets(chunkOffsets);
                    parent.add(co64);
                } else {
                    StaticChunkOffsetBox stco64 = new StaticChunkOffsetBox();
                    stco64.setChunkOffsets(chunkOffsets);
                    parent.add(stco64);
                }
                co.getParent().setBoxes(parent);
            }
        }
    }

    /**
     * Throws RuntimeException, after logging, when the file is missing or IsoFile throws
     * IOException, so a constructed editor always holds a parsed tree.
     */
    private void loadFile(String fileName) {
        Logger.debug(TAG, "Load video metadata " + fileName);

        File file = new File(fileName);

        if (!file.exists()) {
            Logger.warn(TAG, "Load video metadata failed. File does not exists " + fileName);
            throw new RuntimeException("File " + fileName + " not exists");
        }

        try {
            isoFile = new IsoFile(file.getAbsolutePath());
        } catch (IOException e) {
            Logger.error(TAG, "Load video metadata failed. Error parsing metadata", e);
            throw new RuntimeException("Error parsing data from file " + fileName);
        }

        Logger.debug(TAG, "Video metadata loaded");
    }

    /**
     * Chunk offsets are absolute file positions. If moov comes first among the top-level boxes,
     * growing udta inside it pushes mdat later and the offsets must move, so this returns true. If
     * mdat comes first, moov's growth moves no sample data, so it returns false. Throws when there
     * is more than one mdat, any moof, or neither box at the top level.
     */
    public static boolean needsOffsetCorrection(IsoFile isoFile) {
        List<Box> mdatBoxes = Path.getPaths(isoFile, "mdat");
        if (mdatBoxes.size() > 1) {
            throw new RuntimeException("There might be the weird case that a file has two mdats. One before moov and one after moov. That would need special handling therefore I just throw an exception here. ");
        }

        if (Path.getPaths(isoFile, "moof").size() > 0) {
            throw new RuntimeException("Fragmented MP4 files need correction, too. (But I would need to look where)");
        }

        List<Box> boxes = isoFile.getBoxes();

        for (Box box : boxes) {
            if ("mdat".equals(box.getType())) {
                return false;
            } else if ("moov".equals(box.getType())) {
                return true;
            }
        }

        throw new RuntimeException("Could not determine whether offset correction is needed or not");
    }

    /**
     * Returns null when generateBitmap yields null or toPngBytes throws IOException, and
     * updateMetadata then leaves the cover unchanged.
     */
    private byte[] createThumbnailPng(RealTimesGroup realTimesGroup) {
        Theme theme = realTimesGroup.getTheme();
        StoryThumbnail thumbnail = new StoryThumbnail(theme.getDescriptor(), theme);

        try {

            if (thumbnail.generateBitmap() != null) {
                return thumbnail.toPngBytes();
            }

        } catch (IOException ignored) {
        }

        return null;
    }

    private AppleItemListBox getOrCreateItemListBox() {
        UserDataBox uuid = getUserDataBox();
        // meta is looked up directly instead of through getOrCreateMetaBox, so the code can tell
        // whether it existed before.
        MetaBox meta = (MetaBox) findBox(uuid, MetaBox.TYPE);

        AppleItemListBox ilst = null;

        // With no meta, a new one is built with an mdir handler followed by an empty ilst.
        if (meta == null) {
            MetaBox metaBox = getOrCreateMetaBox();

            HandlerBox handlerBox = new HandlerBox();
            handlerBox.setHandlerType("mdir");
            metaBox.addBox(handlerBox);

            ilst = new AppleItemListBox();
            metaBox.addBox(ilst);
        } else {
            HandlerBox handlerBox = (HandlerBox) findBox(meta, HandlerBox.TYPE);

            // An existing ilst is used only when the handler type is mdir and the handler box is
            // exactly 33 bytes. Otherwise this returns null and updateMetadata skips the title and
            // cover.
            if ("mdir".equals(handlerBox.getHandlerType()) && handlerBox.getSize() == 33) {
                ilst = (AppleItemListBox) findBox(meta, AppleItemListBox.TYPE);
            }
        }

        return ilst;
    }

    private UserDataBox getUserDataBox() {
        BasicContainer movieBox = isoFile.getMovieBox();

        if (userDataBox == null) {
            // Only direct children of moov are searched, and the first UserDataBox wins.
            for (Box box : movieBox.getBoxes()) {
                if (box instanceof UserDataBox) {
                    userDataBox = (UserDataBox) box;
                    break;
                }
            }
        }

        // A newly appended udta sets userDataSize to 0, so all of its eventual size is counted as
        // growth.
        if (userDataBox == null) {
            userDataSize = 0;
            userDataBox = new UserDataBox();
            movieBox.addBox(userDataBox);
        } else {
            // The original size is recorded only once, so later calls after edits do not overwrite
            // it.
            if (userDataSize == -1) {
                userDataSize = userDataBox.getSize();
            }
        }

        return userDataBox;
    }

    public void updateMetadata(RealTimesGroup realTimesGroup, Date timeStamp, String fileName) {
        Logger.info(TAG, "Update video metadata");

        boolean modified = false;

        // Called before anything changes, because it creates or caches udta and records its
        // original size for save.
        AppleItemListBox ilst = getOrCreateItemListBox();

        // Every mdhd, mvhd and tkhd anywhere in the tree gets the timestamp, and modified becomes
        // true if at least one exists.
        List<Box> boxes = findBoxes(isoFile, new String[]{MediaHeaderBox.TYPE, MovieHeaderBox.TYPE, TrackHeaderBox.TYPE});

        for (Box box : boxes) {

            if (box instanceof MediaHeaderBox) {
                ((MediaHeaderBox) box).setCreationTime(timeStamp);
            } else if (box instanceof MovieHeaderBox) {
                ((MovieHeaderBox) box).setCreationTime(timeStamp);
            } else if (box instanceof TrackHeaderBox) {
                ((TrackHeaderBox) box).setCreationTime(timeStamp);
            } else {
                continue;
            }

            modified = true;
        }

        Logger.info(TAG, "Video date updated");

        if (ilst != null) {
            Logger.debug(TAG, "Update video metadata - title");

            // update title
            String title = realTimesGroup.getTitle();
            // The ©nam item is searched anywhere under ilst and appended if absent.
            AppleNameBox nam = (AppleNameBox) findBox(ilst, "\u00a9nam");

            if (nam == null) {
                nam = new AppleNameBox();
                ilst.addBox(nam);
            }

            nam.setDataCountry(0);
            nam.setDataLanguage(0);
            nam.setValue(title);

            if (AppSettings.getInstance().isEmbedThumbnailEnabled()) {
                Logger.info(TAG, "Update video metadata - thumbnail");

                byte[] png = createThumbnailPng(realTimesGroup);

                // An existing covr item is overwritten, and a new one is appended only when PNG
                // bytes were produced.
                if (png != null) {
                    AppleCoverBox coverBox = (AppleCoverBox) findBox(ilst, "covr");

                    if (coverBox == null) {
                        coverBox = new AppleCoverBox();
                        ilst.addBox(coverBox);
                    }

                    coverBox.setPng(png);
                }
            }

            Logger.info(TAG, "Update video metadata - done");

            // Any usable ilst marks the file modified, because the title is always rewritten.
            modified = true;
        }

        if (modified) {
            try {
                // Writes to fileName and closes the IsoFile. IOException is logged and not
                // rethrown, but RuntimeException from needsOffsetCorrection still propagates.
                save(fileName, true);
                Logger.warn(TAG, "Update video metadata - changes saved");
            } catch (IOException e) {
                Logger.error(TAG, "Update video metadata - saving changes failed", e);
                e.printStackTrace();
            }
        } else {
            Logger.warn(TAG, "Update video metadata - no changes to save");
        }
    }

    /**
     * diff is the current udta size, and the shift is diff minus the size recorded before editing.
     * Example: an existing 100-byte udta grows to 350, so offsets move by 250; a udta created here
     * at 350 bytes moves them by 350.
     */
    public void save(String fileName, boolean closeFile) throws IOException {
        long diff = userDataBox != null ? userDataBox.getSize() : 0;

        FileOutputStream fos = null;

        try {
            if (needsOffsetCorrection(isoFile)) {
                shiftChunkOffsets(isoFile, diff - userDataSize);
            }

            fos = new FileOutputStream(fileName);
            // getBox serializes the whole box tree, including the moved chunk offset boxes, into
            // the output channel.
            isoFile.getBox(fos.getChannel());

        } finally {
            // The IsoFile is closed only when closeFile is set, while the output stream is closed
            // whenever it was opened, including after an exception.
            if (closeFile) {
                if (isoFile != null) {
                    isoFile.close();
                }
            }

            if (fos != null) {
                fos.close();
            }
        }
    }
}
