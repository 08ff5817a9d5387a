package com.altarel.IMP.realtimes.aistories;

import com.altarel.realtimes.aistories.TagsProvider;

/**
 * The photo tagging service the AI stories use, as the host app registers it (none: no story is
 * enhanced), and whether tags count whatever the confidence the service gives them.
 */
public final class TagsProviderServiceLocator {

    private static TagsProvider tagsProvider;

    private TagsProviderServiceLocator() {
    }

    public static synchronized void setTagsProvider(TagsProvider provider) {
        tagsProvider = provider;
    }

    public static synchronized TagsProvider getTagsProvider() {
        return tagsProvider;
    }

    public static boolean getIgnoreConfidence() {
        return false;
    }
}
