/*
 * Maps drawable ids from the generated R class to the names that callers use. When a resource is
 * renamed, only the line here changes, not the callers. Entries are grouped by screen under short
 * comments.
 */
package app.res;

import com.gallavio.zefiro.R;

/**
 * Drawable resource ids under the names the rendering code uses.
 */
public final class DrawableIds {

    /**
     * No instances; only the static fields are used.
     */
    private DrawableIds() {
    }

    /**
     * Each comic name drops the stories_ prefix of its resource. For example, comic_scene_texture
     * is R.drawable.stories_comic_scene_texture.
     */
    public static final int comic_transition_texture = R.drawable.stories_comic_transition_texture;
    public static final int comic_scene_texture = R.drawable.stories_comic_scene_texture;
    public static final int comic_shared_texture = R.drawable.stories_comic_shared_texture;
    public static final int comic_effect_texture = R.drawable.stories_comic_effect_texture;
    public static final int comic_scene_second_texture = R.drawable.stories_comic_scene_second_texture;
    public static final int comic_scene_third_texture = R.drawable.stories_comic_scene_third_texture;
    /**
     * These are camelCase, unlike the snake_case comic entries, so callers must use each spelling
     * exactly.
     */
    public static final int primaryTransitionTexture = R.drawable.stories_primary_transition_texture;
    public static final int secondaryTransitionTexture = R.drawable.stories_secondary_transition_texture;
    public static final int streamer_texture = R.drawable.stories_streamer_texture;
    public static final int confetti_texture = R.drawable.stories_confetti_texture;
    /**
     * The digit matches the resource suffix: texture1 is stories_effect_texture_1.
     */
    public static final int texture1 = R.drawable.stories_effect_texture_1;
    public static final int texture2 = R.drawable.stories_effect_texture_2;

    // Drawables of the story screens, by name.
    public static final int checkmark = R.drawable.choice_dialog_checkmark;
    /**
     * Taken from the stories_ resources, while checkmark above comes from the choice_dialog
     * resources.
     */
    public static final int placeholder = R.drawable.stories_media_placeholder;
    // pefrag5: the photo editor's tool icons (plain shapes).
    public static final int autoEnhanceOff = R.drawable.pe_auto_enhance_off;
    /**
     * The on and off variants are separate drawables, and both differ from iconAutoEnhance below.
     */
    public static final int autoEnhanceOn = R.drawable.pe_auto_enhance_on;
    public static final int iconAdjust = R.drawable.pe_icon_adjust;
    public static final int iconAutoEnhance = R.drawable.pe_icon_auto_enhance;
    public static final int iconCrop = R.drawable.pe_icon_crop;
    public static final int iconFilters = R.drawable.pe_icon_filters;
    public static final int iconMarkup = R.drawable.pe_icon_markup;
    public static final int iconRotate = R.drawable.pe_icon_rotate;
    public static final int iconStickers = R.drawable.pe_icon_stickers;
    public static final int iconText = R.drawable.pe_icon_text;
    public static final int iconTransform = R.drawable.pe_icon_transform;
    public static final int iconVignette = R.drawable.pe_icon_vignette;
    // pehost5: backgrounds of the action menus
    public static final int PopupMenu = R.drawable.pehost5_popup_menu;
    /**
     * Starts with a capital letter like PopupMenu, so in calls it reads like a type name.
     */
    public static final int ListMenu = R.drawable.pehost5_list_menu;
    // stvc6: the navigation controller's background
    public static final int defaultBackground = R.drawable.stvc6_default_background;
    // stvc6: a media tile's focus frame
    public static final int focusHighlight = R.drawable.stvc6_focus_highlight;
}
