package app.res;

import com.gallavio.zefiro.R;

/**
 * Drawable resource ids under the names the rendering code uses.
 */
public final class DrawableIds {

    private DrawableIds() {
    }

    public static final int comic_transition_texture = R.drawable.stories_comic_transition_texture;
    public static final int comic_scene_texture = R.drawable.stories_comic_scene_texture;
    public static final int comic_shared_texture = R.drawable.stories_comic_shared_texture;
    public static final int comic_effect_texture = R.drawable.stories_comic_effect_texture;
    public static final int comic_scene_second_texture = R.drawable.stories_comic_scene_second_texture;
    public static final int comic_scene_third_texture = R.drawable.stories_comic_scene_third_texture;
    public static final int primaryTransitionTexture = R.drawable.stories_primary_transition_texture;
    public static final int secondaryTransitionTexture = R.drawable.stories_secondary_transition_texture;
    public static final int streamer_texture = R.drawable.stories_streamer_texture;
    public static final int confetti_texture = R.drawable.stories_confetti_texture;
    public static final int texture1 = R.drawable.stories_effect_texture_1;
    public static final int texture2 = R.drawable.stories_effect_texture_2;

    // Drawables of the story screens, by name.
    public static final int checkmark = R.drawable.choice_dialog_checkmark;
    public static final int placeholder = R.drawable.stories_media_placeholder;
}
