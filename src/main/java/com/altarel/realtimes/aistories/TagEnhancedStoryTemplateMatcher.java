/*
 * Decides whether a story's photos fit a tag-enhanced template. matches first requires the story
 * dates to lie strictly inside the template dates, then scores only the first
 * MAX_TAGGED_ITEMS_COUNT items: one point per item with any qualifying important tag, and 0.4 per
 * qualifying optional tag, capped at 2 per item. Tags come from the shared TagsCache, and a tag
 * qualifies only when its confidence exceeds MIN_CONFIDENCE, unless ignoreConfidence is set.
 */
package com.altarel.realtimes.aistories;

import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;
import com.altarel.realtimes.MediaItem;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mh.ScorePair;

import logging.Logger;

/** Scores items against story template based on tags matching template criteria */
public class TagEnhancedStoryTemplateMatcher {
    /** The most number of photos that should be tagged. */
    public static int MAX_TAGGED_ITEMS_COUNT = 10;

    public static int INITIAL_SCORE_COUNT = 4;
    public static float MIN_CONFIDENCE = 75.0f; // minimum confidence for a tag to count, unless confidence is ignored
    public static String TAG = "EnhancedStory";

    private final boolean ignoreConfidence;
    private final TagsCache cache;

    public TagEnhancedStoryTemplateMatcher(TagsCache cache, boolean ignoreConfidence) {
        this.cache = cache;
        this.ignoreConfidence = ignoreConfidence;
    }

    // Give each item up to 0.4 points for each optional tag.
    // allow a maximum of 2 points per item.
    private float sumOptionalTagScores(int itemCount, List<MediaItem> items, List<String> tags) {
        int limit = Math.min(itemCount, items.size());
        float allItemScores = 0;

        for (int i = 0; i < limit; i++) {
            MediaItem item = items.get(i);
            float itemScore;
            try {
                int n = countMatchingTags(item, tags);
                float maxOptionalBonus = 2.0f;
                float optionalBonusWeighting = 4.0f / 10;    // 0.4
                // Example: 3 matching optional tags score 1.2; 6 would score 2.4 and are capped at
                // 2.0.
                itemScore = Math.min(maxOptionalBonus, optionalBonusWeighting * n);  // 0.4*n
            } catch (Exception exc) {
                itemScore = 0;
                Logger.warn(TAG, "Error getting tag " + exc);
            }
            allItemScores += itemScore;
        }
        return allItemScores;
    }


    private boolean isWithinTemplateDates(TagsEnhancedStoryTemplate entry, Date startDate, Date endDate) {
        // Strict comparisons: a story starting exactly on the template's start date, or ending on
        // its end date, does not match.
        return startDate.after(entry.getStartDate()) && endDate.before(entry.getEndDate());
    }

    private float countItemsWithImportantTags(int itemCount, List<MediaItem> items, List<String> tags) {
        int limit = Math.min(itemCount, items.size());
        float allItemScores = 0;

        for (int i = 0; i < limit; i++) {
            MediaItem item = items.get(i);
            float itemScore;
            try {
                int n = countMatchingTags(item, tags);
                if (n > 0) {
                    itemScore = 1.0f;
                } else {
                    itemScore = 0.0f;
                }
            } catch (Exception exc) {
                itemScore = 0;
                Logger.warn(TAG, "Error getting tag " + exc);
            }
            allItemScores += itemScore;
        }
        return allItemScores;
    }

    ScorePair scoreItems(List<MediaItem> items, TagsEnhancedStoryTemplate entry) {
        float importantTagsScore = countItemsWithImportantTags(MAX_TAGGED_ITEMS_COUNT, items, entry.getImportantTags());
        float optionalTagsScore = sumOptionalTagScores(MAX_TAGGED_ITEMS_COUNT, items, entry.getOptionalTags());
        return new ScorePair(importantTagsScore, optionalTagsScore);
    }

    public int countMatchingTags(MediaItem item, List<String> preferredTags) {
        HashMap<String, Tag> itemTags = cache.getHashMapCache(item);

        int count = 0;
        for (String tagName : preferredTags) {
            // Lowercased with the English locale to match the keys TagsCache builds the same way.
            Tag tag = itemTags.get(tagName.toLowerCase(Locale.ENGLISH));
            // Confidence must be strictly above 75 unless ignored.
            if (tag != null && (ignoreConfidence || tag.confidence > MIN_CONFIDENCE)) {
                count++;
            }
        }
        return count;
    }

    public boolean matches(TagsEnhancedStoryTemplate entry, List<MediaItem> heroItems, Date startDate,
                           Date endDate) {
        if (!isWithinTemplateDates(entry, startDate, endDate)) {
            return false;
        }
        Logger.debug(TAG, "story date matches template " + entry.getTemplateName());
        ScorePair scores = scoreItems(heroItems, entry);
        int limit = Math.min(MAX_TAGGED_ITEMS_COUNT, heroItems.size());
        // Integer division before max. Example: 10 items need at least 2 items with important tags
        // and an optional score of at least 5.0; 5 items need 1 and 2.5.
        float minimumHighScoringImportantTags = Math.max(1, limit / 4);
        float minimumHighScoringOptionalTags = 0.5f;
        return (scores.optionalScore >= minimumHighScoringOptionalTags * limit &&
                scores.importantCount >= minimumHighScoringImportantTags);
    }
}
