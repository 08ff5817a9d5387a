/*
 * Maps each collage background pattern number to its drawable id through one constant per pattern,
 * where presetN holds drawable stories_collage_preset_N.
 */
package res;

import com.gallavio.zefiro.R;

/**
 * The collage background patterns, one drawable each (CollageLayoutPreset names them ipa1 to
 * ipa33).
 */
public final class PresetIds {

    /**
     * Private, so the class only holds static constants and is never instantiated.
     */
    private PresetIds() {
    }

    /**
     * Numbering starts at 1 and there is no preset0. Code holding a pattern number must map it by
     * hand: 7 becomes preset7, which is stories_collage_preset_7.
     */
    public static final int preset1 = R.drawable.stories_collage_preset_1;
    public static final int preset2 = R.drawable.stories_collage_preset_2;
    public static final int preset3 = R.drawable.stories_collage_preset_3;
    public static final int preset4 = R.drawable.stories_collage_preset_4;
    public static final int preset5 = R.drawable.stories_collage_preset_5;
    public static final int preset6 = R.drawable.stories_collage_preset_6;
    public static final int preset7 = R.drawable.stories_collage_preset_7;
    public static final int preset8 = R.drawable.stories_collage_preset_8;
    public static final int preset9 = R.drawable.stories_collage_preset_9;
    /**
     * From preset10 on the suffix has two digits and is not zero-padded, so sorting the names as
     * text puts preset10 before preset2.
     */
    public static final int preset10 = R.drawable.stories_collage_preset_10;
    public static final int preset11 = R.drawable.stories_collage_preset_11;
    public static final int preset12 = R.drawable.stories_collage_preset_12;
    public static final int preset13 = R.drawable.stories_collage_preset_13;
    public static final int preset14 = R.drawable.stories_collage_preset_14;
    public static final int preset15 = R.drawable.stories_collage_preset_15;
    public static final int preset16 = R.drawable.stories_collage_preset_16;
    public static final int preset17 = R.drawable.stories_collage_preset_17;
    public static final int preset18 = R.drawable.stories_collage_preset_18;
    public static final int preset19 = R.drawable.stories_collage_preset_19;
    public static final int preset20 = R.drawable.stories_collage_preset_20;
    public static final int preset21 = R.drawable.stories_collage_preset_21;
    public static final int preset22 = R.drawable.stories_collage_preset_22;
    public static final int preset23 = R.drawable.stories_collage_preset_23;
    public static final int preset24 = R.drawable.stories_collage_preset_24;
    public static final int preset25 = R.drawable.stories_collage_preset_25;
    public static final int preset26 = R.drawable.stories_collage_preset_26;
    public static final int preset27 = R.drawable.stories_collage_preset_27;
    public static final int preset28 = R.drawable.stories_collage_preset_28;
    public static final int preset29 = R.drawable.stories_collage_preset_29;
    public static final int preset30 = R.drawable.stories_collage_preset_30;
    public static final int preset31 = R.drawable.stories_collage_preset_31;
    public static final int preset32 = R.drawable.stories_collage_preset_32;
    /**
     * Last of 33 consecutive constants. There is no array or count here, so code that walks every
     * pattern must list them itself.
     */
    public static final int preset33 = R.drawable.stories_collage_preset_33;
}
