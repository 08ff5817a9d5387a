/*
 * Stand-in for the RealTimes SDK's story (the SDK can't be had): a kind, a title, its items, the
 * scenes made of them and the hero items that lead the story.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Story {
    private final StoryType type;
    private final List<MediaItem> items;
    private String title;
    private final StoryLocations locations = new StoryLocations();
    private List<Scene> scenes = new ArrayList<>();
    private List<MediaItem> heroItems = new ArrayList<>();
    private String templateTitle;
    private String templateName;

    public Story(StoryType type, List<MediaItem> items, String title) {
        this.type = type;
        this.items = items;
        this.title = title;
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public StoryType getStoryType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return items.size();
    }

    public void addMediaItem(MediaItem item) {
        items.add(item);
    }

    public void removeMediaItem(MediaItem item) {
        items.remove(item);
    }

    public MediaItem getLastItem() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /**
     * The item's place counts toward the story's locations (an item without one adds nothing).
     */
    public void addItemToLocation(MediaItem item) {
        if (item.getLocation() != null) {
            locations.add(item.getLocation());
        }
    }

    public StoryLocations getLocations() {
        return locations;
    }

    /**
     * The earliest creation date of the items, or null when none has one.
     */
    public Date getStartDate() {
        Date start = null;
        for (MediaItem item : items) {
            Date date = item.getCreationDate();
            if (date != null && (start == null || date.before(start))) {
                start = date;
            }
        }
        return start;
    }

    public Date getEndDate() {
        Date end = null;
        for (MediaItem item : items) {
            Date date = item.getCreationDate();
            if (date != null && (end == null || date.after(end))) {
                end = date;
            }
        }
        return end;
    }

    public void setScenes(List<Scene> scenes) {
        this.scenes = scenes;
    }

    /**
     * The hero items are the best-scored items by curation score, at most maxCount of them;
     * items without curation info score 0.
     */
    public void autoSelectHeroItems(int maxCount) {
        List<MediaItem> ranked = new ArrayList<>(items);
        Collections.sort(ranked, (left, right) -> Float.compare(scoreOf(right), scoreOf(left)));
        heroItems = new ArrayList<>(ranked.subList(0, Math.min(maxCount, ranked.size())));
    }

    private static float scoreOf(MediaItem item) {
        return item.getCurationInfo() == null ? 0f : item.getCurationInfo().getScore();
    }

    /**
     * The story as the SDK hands it to its screens: the title and each item's proxy, in order.
     */
    public StoryProxy toStoryProxy() {
        List<MediaItemProxy> proxies = new ArrayList<>();
        for (MediaItem item : items) {
            proxies.add(new MediaItemProxy(item.getIdentifier(), item.getTitle(), item.getAssetUri(),
                    item.getThumbnailUri(), item.getCreationDate(), null, new MediaTypeProxy(item.getMediaType()),
                    item.getCurationInfo() == null ? null : item.getCurationInfo().toProxy(), item.getDuration(),
                    item.getWidth(), item.getHeight(), null));
        }
        return new StoryProxy(title, proxies);
    }

    public List<MediaItem> getHeroItems() {
        return heroItems;
    }

    public void setHeroItems(List<MediaItem> heroItems) {
        this.heroItems = heroItems;
    }

    /** The AI story template's title the story took (its title adds the place). */
    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    /** The AI story template the story matched. */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
