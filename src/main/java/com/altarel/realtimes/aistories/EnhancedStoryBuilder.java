/*
 * Chooses a tag-based template for a story's photo hero items and, when one fits, rewrites the
 * story's hero items, title and template name. The constructor keeps only photo items and loads a
 * persisted map of the last title index used per template. enhanceWithTags checks preconditions,
 * sorts by curation score, then asks a TagEnhancedStoryTemplateMatcher backed by a request-capped
 * TagsCache to test each template in turn. The first match is applied: undesirable and unmatched
 * photos are dropped, the rest are sorted by creation date and stored on the story, and a title is
 * picked by rotating through the template's titles, saving the rotation to file.
 */
package com.altarel.realtimes.aistories;

import android.content.Context;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;
import com.altarel.IMP.realtimes.aistories.TagsProviderServiceLocator;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryLocations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import mh.StoryTemplates;

import mh.UndesirableItemFilter;

import app.media4.PhotoCurator;

import logging.Logger;

import settings.AppSettings;

/**
 * This class is responsible for applying a story template to story hero items.
 *
 */

public class EnhancedStoryBuilder {
    private final Story story;
    private final List<MediaItem> heroItems;
    /**
     * Template name to the index of the title last used for it; replaced by the file contents in
     * loadTitleUsage and written back after every pick.
     */
    private HashMap<String, Integer> titleUsage;
    /**
     * Budget of tagging-service lookups handed to TagsCache; 0 when there is no provider.
     */
    private final int maxTaggingRequests;
    private final TagsProvider tagsProvider;

    final static String TAG = EnhancedStoryBuilder.class.getSimpleName();

    public EnhancedStoryBuilder(Story story) {
        this.story = story;
        this.tagsProvider = TagsProviderServiceLocator.getTagsProvider();
        maxTaggingRequests = (tagsProvider == null) ? 0 : tagsProvider.getMaxTaggingServiceRequestsPerStory();
        // keepPhotoItems builds a new list, so the removals and sorts below leave the story's own
        // list alone until applyTemplate calls setHeroItems.
        heroItems = keepPhotoItems(story.getHeroItems());
        getTitleUsageFile();
        loadTitleUsage();
    }

    /**
     * Cycle through titles to avoid repeats. Remember title usage across user's sessions.
     */
    private int nextTitleIndex(TagsEnhancedStoryTemplate entry) {
        List<String> titles = entry.getTitles();
        Integer lastTitleIndex = titleUsage.get(entry.getTemplateName());
        // Example: with 3 titles and a stored index of 2, the next index is (2+1)%3 = 0; with no
        // stored entry it starts at 0. The titles list must be non-empty, or the modulo or the
        // later get fails.
        int titleIndex = (lastTitleIndex != null) ? (lastTitleIndex + 1) % titles.size() : 0;
        titleUsage.put(entry.getTemplateName(), titleIndex);
        // Saved on every pick so the rotation carries over to the next session.
        saveTitleUsage();
        return titleIndex;
    }

    /**
     * remove items that don't match tag preferences in the story template.
     * keep a minimum number of items for valid story.
     */
    private int removeUnmatchedPhotos(TagsEnhancedStoryTemplate entry, TagEnhancedStoryTemplateMatcher scorer) {
        int minItems = 5;   // minimum photos for a valid story
        int minShouldRemove = 2;    // remove as many photos as possible up to this limit
        // Never removes enough to drop below minItems. Example: 6 items gives min(2, 1) = 1
        // removal, 10 items gives 2, and 5 or fewer gives a limit of 0 or less so the loop never
        // runs.
        int removeLimit = Math.min(minShouldRemove, heroItems.size() - minItems);
        int removeCount = 0;

        // Walks backwards so remove(i) does not shift indices still to be visited; the last items
        // in the current order are checked first.
        for (int i = heroItems.size() - 1; i >= 0 && removeLimit > 0; i--) {
            MediaItem item = heroItems.get(i);
            if (hasNoMatchingTags(item, entry, scorer)) {
                heroItems.remove(i);
                removeCount++;
                removeLimit--;
            }
        }
        if (removeCount > 0) {
            Logger.debug(TAG, "Enhanced story - removed " + removeCount + " photos.");
        }
        return removeCount;
    }

    /**
     * Unlike removeUnmatchedPhotos, there is no floor here, so this can leave fewer than five
     * items.
     */
    private int removeUndesirablePhotos(TagsCache tagsCache) {
        UndesirableItemFilter filter = new UndesirableItemFilter(tagsCache);
        int removeCount = 0;

        for (int i = heroItems.size() - 1; i >= 0 ; i--) {
            MediaItem item = heroItems.get(i);
            if (filter.isUndesirable(item)) {
                heroItems.remove(i);
                removeCount++;
            }
        }
        if (removeCount > 0) {
            Logger.warn(TAG, "Enhanced story - removed " + removeCount + " undesirable photos.");
        }
        return removeCount;
    }

    /**
     * Returns null when app state, config or context is missing or anything throws; both load and
     * save treat null as "do not persist".
     */
    private File getTitleUsageFile() {
        try {
            AppState app = AppState.getInstance();
            AppConfig appConfig = AppSettings.getConfig();
            if (app == null || appConfig == null) {
                return null;
            }
            Context context = app.getApplicationContext();
            if (context == null) {
                return null;
            }
            return appConfig.getTemplateUsageFile(context);
        } catch (Exception exc) {
            Logger.warn(TAG, "Error getting title usage file.");
            return null;
        }
    }


    private void applyTemplate(TagsCache tagsCache, TagEnhancedStoryTemplateMatcher scorer,
                               TagsEnhancedStoryTemplate entry) {

        // Undesirable photos go first, so the removal limit in removeUnmatchedPhotos is computed
        // on the remaining count.
        removeUndesirablePhotos(tagsCache);
        removeUnmatchedPhotos(entry, scorer);
        // Re-sorted by creation date only after all removals, replacing the curation-score order
        // used for matching.
        Collections.sort(heroItems, PhotoCurator.creationDateComparator);
        story.setHeroItems(heroItems);
        applyTitle(entry);
        story.setTemplateName(entry.getTemplateName());
    }

    private boolean hasNoMatchingTags(MediaItem item, TagsEnhancedStoryTemplate entry, TagEnhancedStoryTemplateMatcher scorer) {
        // An item counts as matched if any important or optional tag passes the matcher's
        // confidence rule.
        return scorer.countMatchingTags(item, entry.getImportantTags()) == 0 &&
                scorer.countMatchingTags(item, entry.getOptionalTags()) == 0;
    }

    /**
     * An empty list yields true; canEnhanceStory rejects fewer than five items before this runs.
     */
    private boolean allPhotosCurated(List<MediaItem> items) {
        for (MediaItem item : items) {
            if (item.getCurationInfo() == null) {
                return false;
            }
        }
        return true;
    }

    private static List<MediaItem> keepPhotoItems(List<MediaItem> items) {
        List<MediaItem> photoItems = new ArrayList<>();
        for (MediaItem item : items) {
            if (item.getMediaType() == MediaType.PHOTO) {
                photoItems.add(item);
            }
        }
        return photoItems;
    }

    /**
     * Starts from an empty map, so a null file, a missing file or a failed read leaves every
     * template's rotation starting at index 0.
     */
    private void loadTitleUsage() {
        titleUsage = new HashMap<>();
        try {
            File usageFile = getTitleUsageFile();
            if (usageFile == null) {
                return;
            }
            if (usageFile.exists()) {
                try (FileInputStream file_in = new FileInputStream(usageFile);
                     ObjectInputStream stream_in = new ObjectInputStream(file_in)) {
                    titleUsage = (HashMap<String, Integer>) stream_in.readObject();
                }
            }
        } catch (Exception exc) {
            Logger.warn(TAG, "Error loading title usage");
        }
    }

    private void applyTitle(TagsEnhancedStoryTemplate entry) {
        List<String> titles = entry.getTitles();
        int titleIndex = nextTitleIndex(entry);
        // Example: title "Summer" with location "Rome" becomes "Summer in Rome"; setTemplateTitle
        // keeps the bare title.
        String location = StoryLocations.getLocationName(story);
        String title = titles.get(titleIndex);
        story.setTemplateTitle(title);
        if (location != null && location.length() > 0) {
            title = String.format("%s in %s", title, location);
        }
        story.setTitle(title);
    }

    /**
     * Rewrites the whole map into the file, replacing its previous contents.
     */
    private void saveTitleUsage() {
        try {
            File usageFile = getTitleUsageFile();
            if (usageFile != null) {
                try (FileOutputStream file_out = new FileOutputStream(usageFile);
                     ObjectOutputStream oobj_out = new ObjectOutputStream(file_out)) {
                    oobj_out.writeObject(titleUsage);
                }
            }
        } catch (Exception exc) {
            Logger.warn(TAG, "Error saving title usage");
        }
    }

    public boolean canEnhanceStory() {
        if (tagsProvider == null || !tagsProvider.isTaggingAvailable()) {
            Logger.debug(TAG, "Tagging not available");
            return false;
        }

        // Same five-item minimum that removeUnmatchedPhotos preserves.
        if (heroItems.size() < 5) {
            Logger.debug(TAG, "Not enough photos to enhance");
            return false;
        }
        if (!allPhotosCurated(heroItems)) {
            Logger.debug(TAG, "Photos not curated. Returning standard story with random item selection");
            return false;
        }
        return true;
    }

    public boolean enhanceWithTags() {
        if (!canEnhanceStory()) {
            return false;
        }
        // Curation order matters because the matcher scores only the first MAX_TAGGED_ITEMS_COUNT
        // items.
        Collections.sort(heroItems, PhotoCurator.mediaItemCurationScoreComparator);
        // One cache for all templates, so each item is fetched from the provider at most once per
        // story, within the maxTaggingRequests budget.
        TagsCache tagsCache = new TagsCache(tagsProvider, maxTaggingRequests);
        TagEnhancedStoryTemplateMatcher scorer = new TagEnhancedStoryTemplateMatcher(tagsCache,
                TagsProviderServiceLocator.getIgnoreConfidence());
        List<TagsEnhancedStoryTemplate> list = StoryTemplates.getTemplates();
        // Templates are tried in list order and the first match wins.
        for (TagsEnhancedStoryTemplate entry : list) {
            if (scorer.matches(entry, heroItems, story.getStartDate(), story.getEndDate())) {
                applyTemplate(tagsCache, scorer, entry);
                return true;
            }
        }
        // No template matched; the story itself is unchanged.
        return false;
    }
}
