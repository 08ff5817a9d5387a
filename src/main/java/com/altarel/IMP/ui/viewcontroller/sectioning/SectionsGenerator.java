package com.altarel.IMP.ui.viewcontroller.sectioning;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.ui.viewcontroller.SectionSpec;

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
     * The properties a query must read for the spec's sections. The media library reads every
     * property of the entities it answers, so none need adding.
     */
    public static PropertySet getRequiredProperties(SectionSpec spec) {
        return new PropertySet();
    }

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
