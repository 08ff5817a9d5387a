/*
 * Groups a list of media items into sections keyed by the first character of each title,
 * upper-cased, with all digits sharing "#". A new section starts whenever the key of adjacent
 * items changes. After sortSections, an untitled first section is renamed and moved to the end.
 * refineSectionTitles then lengthens titles that repeat an earlier section's title into a longer
 * prefix of that section's first item title. The one-element codePointBuffer and the collator are
 * fields reused on every call.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.res.StringResIds;

public final class TitleSectionsGenerator extends SectionsGenerator {
    private final Context context;

    private final Collator collator;

    private final int[] codePointBuffer;

    public TitleSectionsGenerator(Context context) {
        this.context = context.getApplicationContext();

        collator = Collator.getInstance(Locale.getDefault());
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.TERTIARY);

        codePointBuffer = new int[1];
    }

    private String firstCharacterKey(MediaItem mediaItem) {
        String key;
        String title = mediaItem.getTitle();

        // An untitled item gets key "", which the block after sorting looks for at index 0.
        if (title == null || title.length() <= 0) {
            key = "";
        } else {
            // codePointAt reads a whole surrogate pair, so a title starting outside the Basic
            // Multilingual Plane yields a two-char key rather than half a pair.
            codePointBuffer[0] = title.codePointAt(0);

            // Every digit maps to "#", so "1984" and "7 Days" land in the same section.
            if (Character.isDigit(codePointBuffer[0]))
                key = "#";
            else {
                codePointBuffer[0] = Character.toUpperCase(codePointBuffer[0]);
                key = new String(codePointBuffer, 0, 1);
            }
        }

        return key;
    }

    /**
     * Builds a prefix of at most maxLength code points, the first upper-cased and the rest
     * lower-cased, so "avocado" with maxLength 2 gives "Av". The string must be non-empty, because
     * the first code point is read unconditionally.
     */
    private String capitalizePrefix(String string, int maxLength) {
        String result;
        int length = Math.min(string.codePointCount(0, string.length()), maxLength);
        int[] codePointArray = new int[length];

        codePointArray[0] = Character.toUpperCase(string.codePointAt(0));

        for (int i = 1;i < length;i++)
            codePointArray[i] = Character.toLowerCase(string.codePointAt(string.offsetByCodePoints(0, i)));

        result = new String(codePointArray, 0, codePointArray.length);

        return result;
    }

    /**
     * Walks the sections after startIndex, up to endIndex, and retitles each one whose title
     * exactly equals the current regularTitle. Equal titles arise when items with the same key are
     * not adjacent in mediaItemList.
     */
    private void refineSectionTitles(List<Section> list, int startIndex, int endIndex, List<MediaEntity> mediaItemList) {
        String regularTitle = list.get(startIndex).getTitle();

        for (int i = startIndex + 1;i < endIndex;i++) {
            Section section = list.get(i);

            if (section.getTitle().equals(regularTitle)) {
                // For two sections titled "A" whose first items are "apple" and "avocado", the
                // second becomes "Av" as title, key and index title.
                int length = regularTitle.codePointCount(0, regularTitle.length());

                // later sections are compared against the lengthened prefix
                regularTitle = capitalizePrefix(mediaItemList.get(section.getStartIndex()).getTitle(), length + 1);

                section.setTitle(regularTitle);
                section.setKey(regularTitle);
                section.setIndexTitle(regularTitle);
            }
        }
    }

    private boolean isSameCollated(String string1, String string2) {
        boolean result;

        if (string1 == string2)
            result = true;
        else if (string1 == null || string2 == null)
            result = false;
        else
            result = collator.compare(string1, string2) == 0;

        return result;
    }

    @Override
    List<Section> generateSections(List<MediaEntity> mediaItemList) {
        int itemIndex = 0;
        int sectionItemCount = 0;
        Section section = null;
        String previousKey = null;
        List<Section> sectionList = new ArrayList<Section>();

        for (MediaEntity mediaEntity : mediaItemList) {
            MediaItem mediaItem = (MediaItem)mediaEntity;
            String key = firstCharacterKey(mediaItem);

            // Both keys are already upper-cased, so neighbours "apple" and "Art" share section
            // "A".
            if (!isSameCollated(key, previousKey)) {
                if (section != null)
                    section.setItemCount(sectionItemCount);

                section = new Section(itemIndex, key, key);
                section.setKey(key);
                section.setIndexTitle(key);

                sectionList.add(section);
                previousKey = key;
                sectionItemCount = 0;
            }

            itemIndex++;
            sectionItemCount++;
        }

        // Closes the final section. An empty input leaves nothing to sort, move or refine.
        if (section != null)
            section.setItemCount(sectionItemCount);

        sortSections(sectionList);

        // make No Title section have last position
        boolean hasNoTitleSection = false;

        if (!sectionList.isEmpty()) {
            section = sectionList.get(0);

            if (section.getTitle().isEmpty()) {
                hasNoTitleSection = true;

                section.setTitle(context.getString(StringResIds.noTitle));
                section.setIndexTitle("\u2423");                                     // Unicode Open Box character
                section.setDisplayName(section.getTitle());

                sectionList.add(sectionList.remove(0));
            }
        }

        // Refinement stops before the moved untitled section, so its localized label is never
        // compared or rewritten.
        int endIndex = sectionList.size() - (hasNoTitleSection ? 1 : 0);

        // refine section and section index titles
        for (int i = 0;i < endIndex;i++)
            refineSectionTitles(sectionList, i, endIndex, mediaItemList);

        return sectionList;
    }
}
