/*
 * Builds a Story from media items. It makes a curated home-event story when every item has
 * curation info, and otherwise a shuffled ad hoc story with scenes built here. The ad hoc path
 * shuffles and sorts the caller's list in place, so callers see it reordered.
 */
package app.media2;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.aistories.EnhancedStoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StoryFactory {

    /**
     * An empty list returns true, so it leads to a home-event story.
     */
    private static boolean allHaveCurationInfo(List<MediaItem> mediaItems) {
        for (MediaItem item : mediaItems) {
            if (item.getCurationInfo() == null) {
                return false;
            }
        }
        return true;
    }

    public static Story createAdHocStory(List<MediaItem> mediaItems, String title) {
        return new Story(StoryType.AD_HOC, mediaItems, title);
    }

    private static List<Scene> createScenes(List<MediaItem> mediaItems) {
        List<Scene> scenes = new ArrayList<>();

        for (MediaItem mediaItem : mediaItems) {
            // Photos get 4000 and videos get their duration capped at 5000, e.g. 3200 stays 3200
            // and 12000 becomes 5000; each scene starts at 0.
            long sceneDuration = MediaType.PHOTO.equals(mediaItem.getMediaType())
                    ? 4000
                    : Math.min(mediaItem.getDuration(), 5000);

            scenes.add(new Scene(mediaItem, 0L, sceneDuration));
        }

        return scenes;
    }

    public static Story createStory(List<MediaItem> mediaItems, String title) {
        if (allHaveCurationInfo(mediaItems)) {
            return createHomeEventStory(mediaItems, title);
        }

        return createShuffledAdHocStory(mediaItems, title);
    }

    private static int compareCreationDate(MediaItem leftItem, MediaItem rightItem) {
        Date left = leftItem.getCreationDate();
        Date right = rightItem.getCreationDate();

        if (left == null || right == null) {
            // Null dates sort first, e.g. null versus any date gives -1, and two nulls are equal.
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        return left.compareTo(right);
    }

    private static Story createHomeEventStory(List<MediaItem> mediaItems, String title) {
        Story story = new Story(StoryType.HOME_EVENT, mediaItems, title);
        story.autoSelectHeroItems(100);
        // An AI story when the hero photos' tags match a story template.
        new EnhancedStoryBuilder(story).enhanceWithTags();
        return story;
    }

    private static Story createShuffledAdHocStory(List<MediaItem> mediaItems, String title) {
        // The result is a subList view of the shuffled caller list, so the sort below reorders the
        // caller's backing list as well.
        mediaItems = pickRandomSubset(mediaItems);
        sortByCreationDate(mediaItems);

        List<Scene> scenes = createScenes(mediaItems);
        // The copy is shuffled instead of scenes, so the story keeps chronological scene order
        // while the selection is random.
        selectRandomScenes(scenes);

        Story story = new Story(StoryType.AD_HOC, mediaItems, title);
        story.setScenes(scenes);
        return story;
    }

    private static List<MediaItem> pickRandomSubset(List<MediaItem> mediaItems) {
        Collections.shuffle(mediaItems);
        // Keeps at most 100 items, e.g. 250 items leave 100 and 30 leave all 30.
        return mediaItems.subList(0, Math.min(100, mediaItems.size()));
    }

    private static void selectRandomScenes(List<Scene> scenes) {
        List<Scene> shuffledScenes = new ArrayList<>(scenes);
        Collections.shuffle(shuffledScenes);

        // Marks up to 20 scenes as selected, e.g. 7 scenes are all selected and 50 scenes give 20.
        for (int i = 0; i < 20 && i < shuffledScenes.size(); i++) {
            shuffledScenes.get(i).setSelected(true);
        }
    }

    private static void sortByCreationDate(List<MediaItem> mediaItems) {
        Collections.sort(mediaItems, (s1, s2) -> compareCreationDate(s1, s2));
    }
}
