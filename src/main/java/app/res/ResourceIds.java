/*
 * Holds int view ids in two forms: fields whose names spell out their own hexadecimal literal, and
 * readable aliases that copy a generated R.id value under a short name grouped by screen. There
 * are no methods and no mutable state, so nothing depends on call order; the only outside link is
 * the imported R class, which must define every id named below for this class to compile. Several
 * aliases resolve to the same R.id entry under different names, and some names differ only in
 * letter case or in camelCase versus snake_case while pointing at different entries. A lookup by
 * name therefore has to match the exact spelling.
 */
package app.res;

import com.gallavio.zefiro.R;

/**
 * Android resource ids used by the app, each named after its value.
 */
public final class ResourceIds {

    /**
     * Fields set from int literals are constant variables in Java terms. The compiler copies the
     * value into each class that reads it, and such a field may be used as a switch case label.
     * Changing a value therefore needs the reading classes rebuilt as well, and the name must
     * change with it because the name carries the value. Every literal here starts with 0x7f,
     * which keeps it below 0x80000000, so it is a positive int with no cast. For example,
     * 0x7f0a0144 is 2131362116.
     */
    public static final int ID_7F0A0144 = 0x7f0a0144;
    public static final int ID_7F0A02E6 = 0x7f0a02e6;
    public static final int ID_7F0A0567 = 0x7f0a0567;
    public static final int ID_7F0A0670 = 0x7f0a0670;

    /**
     * Within this block the values rise line by line, from 0x7f0a0145 to 0x7f0a0671, but the
     * blocks are not sorted against each other. A new id cannot be placed by scanning one region,
     * so search the whole class before adding one. Because each name is derived from its value,
     * adding an existing value again produces a duplicate field name, which Java rejects at
     * compile time.
     */
    public static final int ID_7F0A0145 = 0x7f0a0145;
    public static final int ID_7F0A02EA = 0x7f0a02ea;
    public static final int ID_7F0A0568 = 0x7f0a0568;
    public static final int ID_7F0A0671 = 0x7f0a0671;

    public static final int ID_7F0A0146 = 0x7f0a0146;
    public static final int ID_7F0A0302 = 0x7f0a0302;
    public static final int ID_7F0A0569 = 0x7f0a0569;
    public static final int ID_7F0A0672 = 0x7f0a0672;

    public static final int ID_7F0A014B = 0x7f0a014b;
    public static final int ID_7F0A030A = 0x7f0a030a;
    public static final int ID_7F0A056A = 0x7f0a056a;
    public static final int ID_7F0A0673 = 0x7f0a0673;

    public static final int ID_7F0A0151 = 0x7f0a0151;
    public static final int ID_7F0A0325 = 0x7f0a0325;
    public static final int ID_7F0A056C = 0x7f0a056c;
    public static final int ID_7F0A0674 = 0x7f0a0674;

    public static final int ID_7F0A0160 = 0x7f0a0160;
    public static final int ID_7F0A032C = 0x7f0a032c;
    public static final int ID_7F0A056D = 0x7f0a056d;
    public static final int ID_7F0A0675 = 0x7f0a0675;

    public static final int ID_7F0A0161 = 0x7f0a0161;
    public static final int ID_7F0A033B = 0x7f0a033b;
    public static final int ID_7F0A056E = 0x7f0a056e;
    public static final int ID_7F0A0676 = 0x7f0a0676;

    public static final int ID_7F0A0168 = 0x7f0a0168;
    public static final int ID_7F0A0342 = 0x7f0a0342;
    public static final int ID_7F0A0570 = 0x7f0a0570;
    public static final int ID_7F0A0677 = 0x7f0a0677;

    public static final int ID_7F0A016B = 0x7f0a016b;
    public static final int ID_7F0A0353 = 0x7f0a0353;
    public static final int ID_7F0A0571 = 0x7f0a0571;
    public static final int ID_7F0A0678 = 0x7f0a0678;

    public static final int ID_7F0A0174 = 0x7f0a0174;
    public static final int ID_7F0A036C = 0x7f0a036c;
    public static final int ID_7F0A0575 = 0x7f0a0575;
    public static final int ID_7F0A0679 = 0x7f0a0679;

    public static final int ID_7F0A0177 = 0x7f0a0177;
    public static final int ID_7F0A0370 = 0x7f0a0370;
    public static final int ID_7F0A0576 = 0x7f0a0576;
    public static final int ID_7F0A0689 = 0x7f0a0689;

    public static final int ID_7F0A0178 = 0x7f0a0178;
    public static final int ID_7F0A0372 = 0x7f0a0372;
    public static final int ID_7F0A057A = 0x7f0a057a;
    public static final int ID_7F0A0697 = 0x7f0a0697;

    public static final int ID_7F0A0179 = 0x7f0a0179;
    public static final int ID_7F0A0376 = 0x7f0a0376;
    public static final int ID_7F0A057B = 0x7f0a057b;
    public static final int ID_7F0A06B1 = 0x7f0a06b1;

    public static final int ID_7F0A017A = 0x7f0a017a;
    public static final int ID_7F0A037D = 0x7f0a037d;
    public static final int ID_7F0A0588 = 0x7f0a0588;
    public static final int ID_7F0A06B5 = 0x7f0a06b5;

    public static final int ID_7F0A017B = 0x7f0a017b;
    public static final int ID_7F0A040F = 0x7f0a040f;
    public static final int ID_7F0A0589 = 0x7f0a0589;
    public static final int ID_7F0A06C0 = 0x7f0a06c0;

    public static final int ID_7F0A017C = 0x7f0a017c;
    public static final int ID_7F0A0478 = 0x7f0a0478;
    public static final int ID_7F0A058A = 0x7f0a058a;
    public static final int ID_7F0A06C1 = 0x7f0a06c1;

    public static final int ID_7F0A017D = 0x7f0a017d;
    public static final int ID_7F0A0494 = 0x7f0a0494;
    public static final int ID_7F0A058B = 0x7f0a058b;
    public static final int ID_7F0A06CC = 0x7f0a06cc;

    public static final int ID_7F0A0180 = 0x7f0a0180;
    public static final int ID_7F0A0499 = 0x7f0a0499;
    public static final int ID_7F0A058C = 0x7f0a058c;
    public static final int ID_7F0A06CD = 0x7f0a06cd;

    public static final int ID_7F0A0184 = 0x7f0a0184;
    public static final int ID_7F0A04A8 = 0x7f0a04a8;
    public static final int ID_7F0A058D = 0x7f0a058d;
    public static final int ID_7F0A06F4 = 0x7f0a06f4;

    public static final int ID_7F0A018C = 0x7f0a018c;
    public static final int ID_7F0A04F6 = 0x7f0a04f6;
    public static final int ID_7F0A058E = 0x7f0a058e;
    public static final int ID_7F0A06F7 = 0x7f0a06f7;

    public static final int ID_7F0A018D = 0x7f0a018d;
    public static final int ID_7F0A04F9 = 0x7f0a04f9;
    public static final int ID_7F0A058F = 0x7f0a058f;
    public static final int ID_7F0A06FB = 0x7f0a06fb;

    public static final int ID_7F0A0195 = 0x7f0a0195;
    public static final int ID_7F0A04FA = 0x7f0a04fa;
    public static final int ID_7F0A0591 = 0x7f0a0591;
    public static final int ID_7F0A06FD = 0x7f0a06fd;

    public static final int ID_7F0A0196 = 0x7f0a0196;
    public static final int ID_7F0A0500 = 0x7f0a0500;
    public static final int ID_7F0A0592 = 0x7f0a0592;
    public static final int ID_7F0A0702 = 0x7f0a0702;

    public static final int ID_7F0A0197 = 0x7f0a0197;
    public static final int ID_7F0A050C = 0x7f0a050c;
    public static final int ID_7F0A0594 = 0x7f0a0594;
    public static final int ID_7F0A0703 = 0x7f0a0703;

    public static final int ID_7F0A01A2 = 0x7f0a01a2;
    public static final int ID_7F0A050D = 0x7f0a050d;
    public static final int ID_7F0A0595 = 0x7f0a0595;
    public static final int ID_7F0A070C = 0x7f0a070c;

    public static final int ID_7F0A01AA = 0x7f0a01aa;
    public static final int ID_7F0A0510 = 0x7f0a0510;
    public static final int ID_7F0A0596 = 0x7f0a0596;
    public static final int ID_7F0A070E = 0x7f0a070e;

    /**
     * From here to the block ending 0x7f0a0769 the groups hold five ids instead of four. Grouping
     * and blank lines mean nothing to the compiler, so regrouping these lines changes no value.
     */
    public static final int ID_7F0A0065 = 0x7f0a0065;
    public static final int ID_7F0A01C5 = 0x7f0a01c5;
    public static final int ID_7F0A0511 = 0x7f0a0511;
    public static final int ID_7F0A0597 = 0x7f0a0597;
    public static final int ID_7F0A0712 = 0x7f0a0712;

    public static final int ID_7F0A008B = 0x7f0a008b;
    public static final int ID_7F0A01C6 = 0x7f0a01c6;
    public static final int ID_7F0A0512 = 0x7f0a0512;
    public static final int ID_7F0A0598 = 0x7f0a0598;
    public static final int ID_7F0A0713 = 0x7f0a0713;

    public static final int ID_7F0A009D = 0x7f0a009d;
    public static final int ID_7F0A01D0 = 0x7f0a01d0;
    public static final int ID_7F0A0514 = 0x7f0a0514;
    public static final int ID_7F0A059B = 0x7f0a059b;
    public static final int ID_7F0A0714 = 0x7f0a0714;

    public static final int ID_7F0A009F = 0x7f0a009f;
    public static final int ID_7F0A01D1 = 0x7f0a01d1;
    public static final int ID_7F0A0518 = 0x7f0a0518;
    public static final int ID_7F0A059C = 0x7f0a059c;
    public static final int ID_7F0A072A = 0x7f0a072a;

    public static final int ID_7F0A00A2 = 0x7f0a00a2;
    public static final int ID_7F0A01D3 = 0x7f0a01d3;
    public static final int ID_7F0A0519 = 0x7f0a0519;
    public static final int ID_7F0A059D = 0x7f0a059d;
    public static final int ID_7F0A072D = 0x7f0a072d;

    public static final int ID_7F0A00AA = 0x7f0a00aa;
    public static final int ID_7F0A01D5 = 0x7f0a01d5;
    public static final int ID_7F0A051A = 0x7f0a051a;
    public static final int ID_7F0A05A0 = 0x7f0a05a0;
    public static final int ID_7F0A0739 = 0x7f0a0739;

    public static final int ID_7F0A00AB = 0x7f0a00ab;
    public static final int ID_7F0A01D9 = 0x7f0a01d9;
    public static final int ID_7F0A0529 = 0x7f0a0529;
    public static final int ID_7F0A05A3 = 0x7f0a05a3;
    public static final int ID_7F0A0746 = 0x7f0a0746;

    public static final int ID_7F0A00AD = 0x7f0a00ad;
    public static final int ID_7F0A01F6 = 0x7f0a01f6;
    public static final int ID_7F0A052A = 0x7f0a052a;
    public static final int ID_7F0A05A4 = 0x7f0a05a4;
    public static final int ID_7F0A074A = 0x7f0a074a;

    public static final int ID_7F0A00AE = 0x7f0a00ae;
    public static final int ID_7F0A0201 = 0x7f0a0201;
    public static final int ID_7F0A052B = 0x7f0a052b;
    public static final int ID_7F0A05A5 = 0x7f0a05a5;
    public static final int ID_7F0A074B = 0x7f0a074b;

    public static final int ID_7F0A00B7 = 0x7f0a00b7;
    public static final int ID_7F0A0221 = 0x7f0a0221;
    public static final int ID_7F0A052C = 0x7f0a052c;
    public static final int ID_7F0A05B2 = 0x7f0a05b2;
    public static final int ID_7F0A074C = 0x7f0a074c;

    public static final int ID_7F0A00BF = 0x7f0a00bf;
    public static final int ID_7F0A025D = 0x7f0a025d;
    public static final int ID_7F0A052D = 0x7f0a052d;
    public static final int ID_7F0A05B3 = 0x7f0a05b3;
    public static final int ID_7F0A075D = 0x7f0a075d;

    public static final int ID_7F0A00C1 = 0x7f0a00c1;
    public static final int ID_7F0A0261 = 0x7f0a0261;
    public static final int ID_7F0A052F = 0x7f0a052f;
    public static final int ID_7F0A05CD = 0x7f0a05cd;
    public static final int ID_7F0A075E = 0x7f0a075e;

    public static final int ID_7F0A00E7 = 0x7f0a00e7;
    public static final int ID_7F0A0285 = 0x7f0a0285;
    public static final int ID_7F0A0533 = 0x7f0a0533;
    public static final int ID_7F0A05D7 = 0x7f0a05d7;
    public static final int ID_7F0A0761 = 0x7f0a0761;

    public static final int ID_7F0A00E9 = 0x7f0a00e9;
    public static final int ID_7F0A0286 = 0x7f0a0286;
    public static final int ID_7F0A0536 = 0x7f0a0536;
    public static final int ID_7F0A05D8 = 0x7f0a05d8;
    public static final int ID_7F0A0768 = 0x7f0a0768;

    public static final int ID_7F0A00EE = 0x7f0a00ee;
    public static final int ID_7F0A0292 = 0x7f0a0292;
    public static final int ID_7F0A0540 = 0x7f0a0540;
    public static final int ID_7F0A05DA = 0x7f0a05da;
    public static final int ID_7F0A0769 = 0x7f0a0769;

    /**
     * The groups drop back to four ids here. These fields follow the same rules as those above:
     * literal initialisers, names that mirror values, and no ordering between blocks.
     */
    public static final int ID_7F0A0104 = 0x7f0a0104;
    public static final int ID_7F0A029E = 0x7f0a029e;
    public static final int ID_7F0A0541 = 0x7f0a0541;
    public static final int ID_7F0A05DB = 0x7f0a05db;

    public static final int ID_7F0A0105 = 0x7f0a0105;
    public static final int ID_7F0A02B2 = 0x7f0a02b2;
    public static final int ID_7F0A0543 = 0x7f0a0543;
    public static final int ID_7F0A05DC = 0x7f0a05dc;

    public static final int ID_7F0A0108 = 0x7f0a0108;
    public static final int ID_7F0A02D2 = 0x7f0a02d2;
    public static final int ID_7F0A0547 = 0x7f0a0547;
    public static final int ID_7F0A0607 = 0x7f0a0607;

    public static final int ID_7F0A0109 = 0x7f0a0109;
    public static final int ID_7F0A02D3 = 0x7f0a02d3;
    public static final int ID_7F0A0549 = 0x7f0a0549;
    public static final int ID_7F0A060C = 0x7f0a060c;

    public static final int ID_7F0A010E = 0x7f0a010e;
    public static final int ID_7F0A02D4 = 0x7f0a02d4;
    public static final int ID_7F0A055F = 0x7f0a055f;
    public static final int ID_7F0A060E = 0x7f0a060e;

    public static final int ID_7F0A010F = 0x7f0a010f;
    public static final int ID_7F0A02D5 = 0x7f0a02d5;
    public static final int ID_7F0A0561 = 0x7f0a0561;
    public static final int ID_7F0A0617 = 0x7f0a0617;

    public static final int ID_7F0A0110 = 0x7f0a0110;
    public static final int ID_7F0A02D6 = 0x7f0a02d6;
    public static final int ID_7F0A0562 = 0x7f0a0562;
    public static final int ID_7F0A0629 = 0x7f0a0629;

    public static final int ID_7F0A0116 = 0x7f0a0116;
    public static final int ID_7F0A02D7 = 0x7f0a02d7;
    public static final int ID_7F0A0563 = 0x7f0a0563;
    public static final int ID_7F0A0666 = 0x7f0a0666;

    public static final int ID_7F0A0126 = 0x7f0a0126;
    public static final int ID_7F0A02D8 = 0x7f0a02d8;
    public static final int ID_7F0A0564 = 0x7f0a0564;
    public static final int ID_7F0A066C = 0x7f0a066c;

    public static final int ID_7F0A0129 = 0x7f0a0129;
    public static final int ID_7F0A02DB = 0x7f0a02db;
    public static final int ID_7F0A0565 = 0x7f0a0565;
    public static final int ID_7F0A066D = 0x7f0a066d;

    /**
     * This is the last literal-backed block. The aliases after it are set from R.id fields, not
     * literals. They count as compile-time constants only if the matching R.id field is one;
     * otherwise their values are read when this class is first initialised.
     */
    public static final int ID_7F0A0141 = 0x7f0a0141;
    public static final int ID_7F0A02DD = 0x7f0a02dd;
    public static final int ID_7F0A0566 = 0x7f0a0566;
    public static final int ID_7F0A066F = 0x7f0a066f;

    // View ids of the choice dialog (layouts choice_dialog*.xml), by name.
    public static final int titleContainer = R.id.titleContainer;
    /**
     * Further down, header_title also reads R.id.title, so code that compares a view id against
     * either name gets the same answer. The photo editor's headerTitle is a different id.
     */
    public static final int title = R.id.title;
    public static final int message = R.id.message;
    public static final int neutralButton = R.id.neutralButton;
    public static final int negativeButton = R.id.negativeButton;
    public static final int positiveButton = R.id.positiveButton;
    /**
     * itemContainer and the action-menu alias ItemContainer differ only in the case of their first
     * letter. Java treats them as two separate fields bound to different R.id entries. Both are
     * plain ints, so picking the wrong one from auto-completion compiles without any warning.
     */
    public static final int itemContainer = R.id.itemContainer;
    public static final int detail = R.id.detail;
    public static final int icon = R.id.icon;
    public static final int checkIndicator = R.id.checkIndicator;
    public static final int topShadow = R.id.topShadow;
    public static final int bottomShadow = R.id.bottomShadow;
    public static final int scrollView = R.id.scrollView;
    public static final int scrollContent = R.id.scrollContent;
    // storiesA4: the story editors' toast (ToastHelper).
    public static final int toastMessage = R.id.toast_message;
    // storiesA4: the text input dialog (TextInputController).
    public static final int cancelButton = R.id.cancelButton;
    /**
     * The text input dialog's confirmButton and cancelButton are separate entries from the choice
     * dialog's positiveButton and negativeButton. Code written for one dialog will not find the
     * other dialog's buttons under these names.
     */
    public static final int confirmButton = R.id.confirmButton;
    public static final int textField = R.id.textField;
    // pefrag5: the photo editor's views.
    public static final int adjustmentRow = R.id.pe_adjustment_row;
    /**
     * Each photo editor alias maps a pe_-prefixed snake_case resource name to a camelCase field
     * without the prefix; for example, R.id.pe_apply_button becomes applyButton. The list is in
     * alphabetical order of field name, from adjustmentRow to valueLabel, and keeping that order
     * makes duplicates easy to spot when adding one.
     */
    public static final int applyButton = R.id.pe_apply_button;
    public static final int autoButton = R.id.pe_auto_button;
    public static final int brightnessControl = R.id.pe_brightness_control;
    public static final int compareIndicator = R.id.pe_compare_indicator;
    public static final int controlLabel = R.id.pe_control_label;
    public static final int cropImageView = R.id.pe_crop_image_view;
    public static final int customActionButton = R.id.pe_custom_action_button;
    public static final int customControls = R.id.pe_custom_controls;
    /**
     * The rtcf6 alias done_button further down also reads R.id.pe_done_button, so doneButton and
     * done_button always hold the same value.
     */
    public static final int doneButton = R.id.pe_done_button;
    public static final int extraControl = R.id.pe_extra_control;
    public static final int filterList = R.id.pe_filter_list;
    public static final int fragmentContainer = R.id.pe_fragment_container;
    /**
     * headerTitle reads R.id.pe_header_title, while the similar-looking header_title reads the
     * choice dialog's R.id.title. The two names are not interchangeable.
     */
    public static final int headerTitle = R.id.pe_header_title;
    public static final int imageView = R.id.pe_image_view;
    public static final int loadingOverlay = R.id.pe_loading_overlay;
    public static final int optionList = R.id.pe_option_list;
    public static final int originalLabel = R.id.pe_original_label;
    public static final int originalOverlay = R.id.pe_original_overlay;
    public static final int overlay = R.id.pe_overlay;
    public static final int photoImage = R.id.pe_photo_image;
    public static final int previewImage = R.id.pe_preview_image;
    public static final int progressBar = R.id.pe_progress_bar;
    public static final int progressContainer = R.id.pe_progress_container;
    public static final int ratioList = R.id.pe_ratio_list;
    public static final int saturationControl = R.id.pe_saturation_control;
    public static final int saveButton = R.id.pe_save_button;
    public static final int seekBar = R.id.pe_seek_bar;
    public static final int seekBarLabel = R.id.pe_seek_bar_label;
    public static final int seekLabel = R.id.pe_seek_label;
    public static final int seekPanel = R.id.pe_seek_panel;
    public static final int shareButton = R.id.pe_share_button;
    public static final int sharpnessControl = R.id.pe_sharpness_control;
    public static final int subHeader = R.id.pe_sub_header;
    public static final int toolButton = R.id.pe_tool_button;
    public static final int toolsList = R.id.pe_tools_list;
    public static final int valueLabel = R.id.pe_value_label;
    // pehost5: action menus
    public static final int ItemContainer = R.id.pehost5_item_container;
    /**
     * The action-menu aliases start with a capital letter, unlike the rest. ItemImage and ItemText
     * have no lower-case counterpart, but ItemContainer does, and it holds a different id.
     */
    public static final int ItemImage = R.id.pehost5_item_image;
    public static final int ItemText = R.id.pehost5_item_text;
    // stvc6: the media item picker
    public static final int closeButton = R.id.stvc6_close_button;
    /**
     * closeButton here and close_button further down both read R.id.stvc6_close_button, so they
     * hold the same value. Renaming that resource has to update both lines.
     */
    public static final int artwork = R.id.stvc6_artwork;
    public static final int artist = R.id.stvc6_artist;
    public static final int uncheckedMarker = R.id.stvc6_unchecked_marker;
    public static final int checkedMarker = R.id.stvc6_checked_marker;
    // anim6: animation editor
    public static final int navHostFragment = R.id.anim6_nav_host;
    /**
     * The animation editor's aliases keep their anim6_ prefix only on the resource side. The field
     * names share no prefix, so a name like backButton must stay unique across every screen listed
     * here.
     */
    public static final int bottomNavigation = R.id.anim6_bottom_navigation;
    public static final int backButton = R.id.anim6_back_button;
    public static final int exportButton = R.id.anim6_export_button;
    public static final int animationImage = R.id.anim6_animation_image;
    public static final int aspectRatioLayout = R.id.anim6_aspect_ratio_layout;
    public static final int overlayEditor = R.id.anim6_overlay_editor;
    public static final int stickerHint = R.id.anim6_sticker_hint;
    public static final int addStickerButton = R.id.anim6_add_sticker_button;
    // collage6: the photo collage editor
    public static final int presentation_container = R.id.collage6_presentation_container;
    /**
     * presentation_container, just above, keeps the snake_case form of its resource name, while
     * the other collage aliases use camelCase. Both spellings appear in this class, so search for
     * either when looking for an id.
     */
    public static final int topPanel = R.id.collage6_top_panel;
    public static final int hintView = R.id.collage6_hint_view;
    public static final int hintText = R.id.collage6_hint_text;
    public static final int collageView = R.id.collage6_collage_view;
    public static final int toolbar = R.id.collage6_toolbar;
    public static final int menuButton = R.id.collage6_menu_button;
    public static final int mediaEditorButton = R.id.collage6_media_editor_button;
    public static final int publishButton = R.id.collage6_publish_button;
    public static final int photoPickerButton = R.id.collage6_photo_picker_button;
    public static final int borderButton = R.id.collage6_border_button;
    public static final int stickerButton = R.id.collage6_sticker_button;
    public static final int resetButton = R.id.collage6_reset_button;
    public static final int clearSelectionButton = R.id.collage6_clear_selection_button;
    public static final int titleLabel = R.id.collage6_title_label;
    public static final int previousButton = R.id.collage6_previous_button;
    public static final int nextButton = R.id.collage6_next_button;
    public static final int viewPager = R.id.collage6_view_pager;
    public static final int pageIndicator = R.id.collage6_page_indicator;
    /**
     * gridView reads R.id.collage6_grid_view, while grid_view further down reads
     * R.id.rtcf6_grid_view. The two names differ only in case style and hold different ids.
     */
    public static final int gridView = R.id.collage6_grid_view;
    public static final int photoCollageView = R.id.collage6_photo_collage_view;
    public static final int thumbnail = R.id.collage6_thumbnail;
    public static final int checkButton = R.id.collage6_check_button;
    public static final int selectionOverlay = R.id.collage6_selection_overlay;
    public static final int clickTarget = R.id.collage6_click_target;
    /**
     * tableView sits among the collage aliases but reads R.id.stvc6_table_view, which carries the
     * media item picker's prefix. Its value follows that resource, so changes to the collage6
     * resources leave it untouched.
     */
    public static final int tableView = R.id.stvc6_table_view;
    // rtcf6: the video trimmer (VideoTrimController) and the download dialog (MediaItemDownloadViewController)
    public static final int aspectLayout = R.id.rtcf6_aspect_layout;
    public static final int posterImage = R.id.rtcf6_poster_image;
    public static final int videoView = R.id.rtcf6_video_view;
    public static final int overlayImage = R.id.rtcf6_overlay_image;
    public static final int timeView = R.id.rtcf6_time_view;
    public static final int rangeSelector = R.id.rtcf6_range_selector;
    /**
     * messageText reads R.id.rtcf6_message_text, not the choice dialog's R.id.message. The two
     * stay separate ids even though their names are close.
     */
    public static final int messageText = R.id.rtcf6_message_text;
    public static final int artworkImage = R.id.rtcf6_artwork_image;
    public static final int placeholderImage = R.id.rtcf6_placeholder_image;
    public static final int titleText = R.id.rtcf6_title_text;
    public static final int subtitleText = R.id.rtcf6_subtitle_text;
    /**
     * transferProgress is a separate entry from the photo editor's progressBar and
     * progressContainer, so each screen's progress view is reached only under its own name.
     */
    public static final int transferProgress = R.id.rtcf6_transfer_progress;
    // rtcf6: the story's scenes (RealTimesContentFilterViewController)
    public static final int close_button = R.id.stvc6_close_button;
    /**
     * This scene group reuses ids from other screens. done_button reads the photo editor's
     * pe_done_button, close_button reads the picker's stvc6_close_button, and header_title reads
     * the choice dialog's title. Renaming any of those resources changes these aliases along with
     * the originals.
     */
    public static final int done_button = R.id.pe_done_button;
    /**
     * header_title is an alias for title above, not for the photo editor's headerTitle, even
     * though its name follows the same pattern.
     */
    public static final int header_title = R.id.title;
    public static final int grid_view = R.id.rtcf6_grid_view;
    public static final int scene_count_text = R.id.rtcf6_scene_count_text;
    /**
     * scene_count_text and duration_text are the only aliases in this group with rtcf6_ resource
     * names besides grid_view. They are snake_case fields whose names match their resource names
     * after the prefix.
     */
    public static final int duration_text = R.id.rtcf6_duration_text;
}
