package com.altarel.IMP.activity.gallery;

/**
 * The story's audio options. The music picker it starts answers the story editor under
 * MUSIC_PICKER_REQUEST_CODE.
 */
public class StoryAudioOptionsController {

    public static final int MUSIC_PICKER_REQUEST_CODE = 202;
}
