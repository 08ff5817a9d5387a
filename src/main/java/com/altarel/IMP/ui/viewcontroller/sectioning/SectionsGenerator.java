package com.altarel.IMP.ui.viewcontroller.sectioning;

import com.altarel.IMP.medialibrary.MediaEntity;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Splits an ordered list of media into sections (by location, by title...). Sections are listed
 * in the order of their titles.
 */
public abstract class SectionsGenerator {

    abstract List<Section> generateSections(List<MediaEntity> mediaItemList);

    /**
     * Orders the sections by title as the user's language sorts words; sections of equal titles
     * keep their order. An empty title sorts first.
     */
    protected void sortSections(List<Section> sections) {
        final Collator collator = Collator.getInstance();
        Collections.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section left, Section right) {
                return collator.compare(left.getTitle(), right.getTitle());
            }
        });
    }
}
