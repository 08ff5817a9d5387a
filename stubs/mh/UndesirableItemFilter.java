/*
 * Stand-in for the RealTimes SDK's filter of photos that don't belong in a story (its obfuscated
 * package "mh"; the SDK can't be had): a photo confidently tagged as a screenshot, text, a
 * document, a receipt or a whiteboard.
 */
package mh;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.aistories.Tag;
import com.altarel.realtimes.aistories.TagEnhancedStoryTemplateMatcher;
import com.altarel.realtimes.aistories.TagsCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UndesirableItemFilter {

    private static final List<String> UNDESIRABLE_TAGS =
            Arrays.asList("screenshot", "text", "document", "receipt", "whiteboard");

    private final TagsCache tagsCache;

    public UndesirableItemFilter(TagsCache tagsCache) {
        this.tagsCache = tagsCache;
    }

    public boolean isUndesirable(MediaItem item) {
        HashMap<String, Tag> tags = tagsCache.getHashMapCache(item);
        for (String name : UNDESIRABLE_TAGS) {
            Tag tag = tags.get(name);
            if (tag != null && tag.confidence > TagEnhancedStoryTemplateMatcher.MIN_CONFIDENCE) {
                return true;
            }
        }
        return false;
    }
}
