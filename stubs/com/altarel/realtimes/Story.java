/*
 * Stand-in for the RealTimes SDK's story (the SDK can't be had): a kind, a title, its items, the
 * scenes made of them and the hero items that lead the story.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Story {
    private final StoryType type;
    private final List<MediaItem> items;
    private final String title;
    private List<Scene> scenes = new ArrayList<>();
    private List<MediaItem> heroItems = new ArrayList<>();

    public Story(StoryType type, List<MediaItem> items, String title) {
        this.type = type;
        this.items = items;
        this.title = title;
    }

    public List<MediaItem> getItems() {
        return items;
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
}
