package com.altarel.IMP.medialibrary;

/**
 * The share event of a media item shared with the user by someone else ("shared to me"); it is
 * read as the user's own share event (StoryFactory).
 */
public class ShareToMeEvent extends StoryFactory {
}
