/*
 * Maps layout ids from the generated R class to the names that callers use, grouped by screen
 * under short comments. Each constant names one R.layout entry. The constant's name often differs
 * from the resource name, so a search by resource name can miss its callers. The class only holds
 * static fields.
 */
package app.res;

import com.gallavio.zefiro.R;

// Layout ids of the story screens, by name.
public final class LayoutIds {
    /**
     * Unlike most entries, these two carry no screen prefix; their resources start with
     * choice_dialog.
     */
    public static final int choiceDialog = R.layout.choice_dialog;
    public static final int choiceDialogItem = R.layout.choice_dialog_item;
    // storiesA4: the story editors' toast (ToastHelper).
    public static final int toast = R.layout.stories_toast;
    // storiesA4: the text input dialog (TextInputController).
    public static final int textInputDialog = R.layout.stories_text_input_dialog;
    // pefrag5: the photo editor's layouts.
    public static final int activityPhotoEditor = R.layout.pe_activity_photo_editor;
    /**
     * Each photo editor name drops the pe_ prefix. For example, cropEditor is
     * R.layout.pe_crop_editor.
     */
    public static final int brightnessFragment = R.layout.pe_brightness_fragment;
    public static final int colorAdjustFragment = R.layout.pe_color_adjust_fragment;
    public static final int cropEditor = R.layout.pe_crop_editor;
    public static final int editToolItem = R.layout.pe_edit_tool_item;
    public static final int filterEditor = R.layout.pe_filter_editor;
    public static final int photoViewFragment = R.layout.pe_photo_view_fragment;
    public static final int rotateFragment = R.layout.pe_rotate_fragment;
    // pehost5: action menus (ui.menu.Menu/MenuItem)
    public static final int menu_popup = R.layout.pehost5_menu_popup;
    /**
     * menu_popup and menu_list keep snake_case, while the items below mix orders; for example,
     * popup_menu_item differs from menu_popup.
     */
    public static final int menu_list = R.layout.pehost5_menu_list;
    public static final int vertical_menu_item = R.layout.pehost5_vertical_menu_item;
    public static final int popup_menu_item = R.layout.pehost5_popup_menu_item;
    /**
     * Its resource uses the storyed5_ prefix, unlike the pehost5_ entries above it.
     */
    public static final int storyEditorActivity = R.layout.storyed5_story_editor_activity;
    // stvc6: the media item picker
    public static final int mediaPicker = R.layout.stvc6_media_picker;
    /**
     * mediaPicker and mediaPickerItem are two separate layouts from the stvc6_ resources.
     */
    public static final int mediaPickerItem = R.layout.stvc6_media_picker_item;
    // anim6: animation editor
    public static final int activityAnimationEditor = R.layout.anim6_activity_animation_editor;
    /**
     * The anim6 fragment names keep the "fragment" word that the pe_ fragments put at the end.
     */
    public static final int fragmentFilters = R.layout.anim6_fragment_filters;
    public static final int fragmentStickers = R.layout.anim6_fragment_stickers;
    // collage6: the photo collage editor
    public static final int activity_photo_collage = R.layout.collage6_activity_photo_collage;
    /**
     * collageEditor is collage6_collage_editor, while layoutCollageEditor is a different resource,
     * collage6_layout_editor.
     */
    public static final int collageEditor = R.layout.collage6_collage_editor;
    public static final int layoutCollageEditor = R.layout.collage6_layout_editor;
    /**
     * layoutCollagePage and layoutGridItem map to collage6_layout_page and collage6_grid_item.
     */
    public static final int layoutCollagePage = R.layout.collage6_layout_page;
    public static final int layoutGridItem = R.layout.collage6_grid_item;
    // stvc6: the featured tracks list
    public static final int featuredTracks = R.layout.stvc6_featured_tracks;
    /**
     * sectionHeader is a separate resource from featuredTracks, stvc6_section_header.
     */
    public static final int sectionHeader = R.layout.stvc6_section_header;
    // rtcf6: the video trimmer and the download dialog
    public static final int videoTrimmer = R.layout.rtcf6_video_trimmer;
    /**
     * mediaItemDownload maps to rtcf6_media_item_download.
     */
    public static final int mediaItemDownload = R.layout.rtcf6_media_item_download;
    /**
     * The constant's name differs from its resource, rtcf6_content_filter, so a search by constant
     * name will not find the layout file.
     */
    public static final int realtimes_content_filter_content = R.layout.rtcf6_content_filter;
}
