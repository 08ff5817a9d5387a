package com.altarel.realtimes;

/**
 * The host app's hook for a story's custom action; CustomActionHolder keeps the registered one.
 */
public interface StoryCustomAction {
}
