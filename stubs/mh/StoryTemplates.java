/*
 * Stand-in for the RealTimes SDK's catalogue of AI story templates (its obfuscated package "mh";
 * the SDK can't be had): the kinds of story recognised from photo tags, tried in this order, each
 * with the titles its stories take in turn. These hold all year round.
 */
package mh;

import com.altarel.IMP.realtimes.aistories.TagsEnhancedStoryTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class StoryTemplates {

    private static final Date ALWAYS_FROM = new Date(0);
    private static final Date ALWAYS_UNTIL = new Date(Long.MAX_VALUE);

    private StoryTemplates() {
    }

    public static List<TagsEnhancedStoryTemplate> getTemplates() {
        List<TagsEnhancedStoryTemplate> templates = new ArrayList<>();
        templates.add(template("beach", Arrays.asList("Beach Day", "Sun and Sand"),
                Arrays.asList("beach"), Arrays.asList("sea", "sand", "ocean", "summer", "water")));
        templates.add(template("snow", Arrays.asList("Snow Days", "Winter Fun"),
                Arrays.asList("snow"), Arrays.asList("winter", "ice", "mountain", "ski", "cold")));
        templates.add(template("party", Arrays.asList("Party Time", "Celebration"),
                Arrays.asList("party", "birthday"), Arrays.asList("cake", "balloon", "people", "fun", "candle")));
        templates.add(template("pets", Arrays.asList("Furry Friends", "Pet Moments"),
                Arrays.asList("dog", "cat"), Arrays.asList("pet", "animal", "cute", "puppy", "kitten")));
        return templates;
    }

    private static TagsEnhancedStoryTemplate template(String name, List<String> titles, List<String> important,
                                                      List<String> optional) {
        return new TagsEnhancedStoryTemplate(name, titles, important, optional, ALWAYS_FROM, ALWAYS_UNTIL);
    }
}
