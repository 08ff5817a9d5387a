/*
 * Holds int constants for Android string resource ids, in two kinds: fields whose value is a
 * decimal literal and whose hex suffix spells that same number, and fields that copy an entry of
 * the app's R.string under names grouped by the screen they serve. No field is computed from
 * another, and none changes after class initialization, so callers only read them by name. Several
 * named fields hold the same R.string entry, so two different names can always compare equal.
 * Declaration order has no effect on any value.
 */
package app.res;

import com.gallavio.zefiro.R;

// String resource ids; each field is named after its id in hex.
public final class StringResIds {
    /**
     * Worked check of the naming rule: 0x7f13011e = 0x7f000000 (2130706432) + 0x130000 (1245184) +
     * 0x11e (286) = 2131951902, the literal written here. Editing a literal without its name, or a
     * name without its literal, leaves a field whose name no longer tells its id.
     */
    public static final int string_7f13011e = 2131951902;
    /**
     * Android packs an id as a package byte, a type byte and a 16-bit entry, so every literal in
     * this block shares the base 0x7f130000 = 2131951616 and differs only in entry: 0x352 is 850,
     * and 2131951616 + 850 = 2131952466.
     */
    public static final int string_7f130352 = 2131952466;
    public static final int string_7f130803 = 2131953667;
    /**
     * Each of these is a static final int set from a constant expression, so Java copies the
     * number into every class that reads it at compile time; a caller keeps the old number until
     * that caller is itself recompiled.
     */
    public static final int string_7f130b4d = 2131954509;
    public static final int string_7f130b97 = 2131954583;
    public static final int string_7f130dbb = 2131955131;
    /**
     * Rows of six take entries from different parts of the range, here 0x11f, 0x353, 0x804, 0xb50,
     * 0xb98 and 0xdbc, so the literals are not sorted by id; since lookup is by name, a new field
     * can go anywhere in the block.
     */
    public static final int string_7f13011f = 2131951903;
    public static final int string_7f130353 = 2131952467;
    public static final int string_7f130804 = 2131953668;
    /**
     * Neighbouring entries in a column need not be one apart: the row above holds 0xb4d and this
     * one 0xb50, which is 2896, giving 2131951616 + 2896 = 2131954512.
     */
    public static final int string_7f130b50 = 2131954512;
    public static final int string_7f130b98 = 2131954584;
    public static final int string_7f130dbc = 2131955132;
    public static final int string_7f130120 = 2131951904;
    public static final int string_7f130354 = 2131952468;
    public static final int string_7f130805 = 2131953669;
    public static final int string_7f130b52 = 2131954514;
    public static final int string_7f130b99 = 2131954585;
    public static final int string_7f130dbd = 2131955133;
    public static final int string_7f130121 = 2131951905;
    public static final int string_7f130357 = 2131952471;
    public static final int string_7f130806 = 2131953670;
    public static final int string_7f130b53 = 2131954515;
    public static final int string_7f130b9a = 2131954586;
    public static final int string_7f130dbe = 2131955134;
    public static final int string_7f130122 = 2131951906;
    public static final int string_7f130358 = 2131952472;
    public static final int string_7f130807 = 2131953671;
    public static final int string_7f130b55 = 2131954517;
    public static final int string_7f130b9b = 2131954587;
    public static final int string_7f130dbf = 2131955135;
    public static final int string_7f130123 = 2131951907;
    public static final int string_7f13036d = 2131952493;
    public static final int string_7f130808 = 2131953672;
    public static final int string_7f130b57 = 2131954519;
    public static final int string_7f130b9c = 2131954588;
    public static final int string_7f130dc0 = 2131955136;
    public static final int string_7f130124 = 2131951908;
    public static final int string_7f13036e = 2131952494;
    public static final int string_7f130809 = 2131953673;
    public static final int string_7f130b58 = 2131954520;
    public static final int string_7f130b9d = 2131954589;
    /**
     * The last column jumps from the 0xdb_ entries to 0xe05; 0xe05 = 3589, so the value is
     * 2131951616 + 3589 = 2131955205.
     */
    public static final int string_7f130e05 = 2131955205;
    public static final int string_7f130125 = 2131951909;
    public static final int string_7f13036f = 2131952495;
    public static final int string_7f13080a = 2131953674;
    public static final int string_7f130b59 = 2131954521;
    public static final int string_7f130b9e = 2131954590;
    public static final int string_7f130e06 = 2131955206;
    public static final int string_7f130126 = 2131951910;
    public static final int string_7f130370 = 2131952496;
    /**
     * Decimal differences match entry differences: 2131953747 minus 2131953674 (string_7f13080a,
     * one row up) is 73, which is 0x853 - 0x80a = 2131 - 2058.
     */
    public static final int string_7f130853 = 2131953747;
    public static final int string_7f130b5a = 2131954522;
    public static final int string_7f130b9f = 2131954591;
    public static final int string_7f130e07 = 2131955207;
    public static final int string_7f130127 = 2131951911;
    public static final int string_7f130371 = 2131952497;
    public static final int string_7f130854 = 2131953748;
    public static final int string_7f130b5b = 2131954523;
    public static final int string_7f130ba0 = 2131954592;
    public static final int string_7f130e08 = 2131955208;
    public static final int string_7f130128 = 2131951912;
    public static final int string_7f130372 = 2131952498;
    public static final int string_7f130855 = 2131953749;
    public static final int string_7f130b5d = 2131954525;
    public static final int string_7f130ba1 = 2131954593;
    public static final int string_7f130e09 = 2131955209;
    public static final int string_7f130129 = 2131951913;
    public static final int string_7f130373 = 2131952499;
    public static final int string_7f130874 = 2131953780;
    public static final int string_7f130b5e = 2131954526;
    public static final int string_7f130ba2 = 2131954594;
    public static final int string_7f130e0a = 2131955210;
    public static final int string_7f13012a = 2131951914;
    public static final int string_7f130374 = 2131952500;
    public static final int string_7f130876 = 2131953782;
    public static final int string_7f130b5f = 2131954527;
    public static final int string_7f130ba4 = 2131954596;
    public static final int string_7f130e0b = 2131955211;
    public static final int string_7f13012b = 2131951915;
    public static final int string_7f130375 = 2131952501;
    public static final int string_7f1308b7 = 2131953847;
    public static final int string_7f130b60 = 2131954528;
    public static final int string_7f130ba7 = 2131954599;
    public static final int string_7f130e0c = 2131955212;
    public static final int string_7f13012c = 2131951916;
    public static final int string_7f130376 = 2131952502;
    public static final int string_7f130a55 = 2131954261;
    public static final int string_7f130b61 = 2131954529;
    public static final int string_7f130bad = 2131954605;
    public static final int string_7f130e0d = 2131955213;
    public static final int string_7f13012d = 2131951917;
    public static final int string_7f130377 = 2131952503;
    public static final int string_7f130a59 = 2131954265;
    public static final int string_7f130b62 = 2131954530;
    public static final int string_7f130bae = 2131954606;
    public static final int string_7f130e0e = 2131955214;
    /**
     * 0x131 = 305, so 2131951616 + 305 = 2131951921; the first column steps from 0x12d to here by
     * 4 in both the hex name and the decimal value (2131951917 to 2131951921).
     */
    public static final int string_7f130131 = 2131951921;
    public static final int string_7f130378 = 2131952504;
    public static final int string_7f130a5a = 2131954266;
    public static final int string_7f130b63 = 2131954531;
    public static final int string_7f130baf = 2131954607;
    public static final int string_7f130e11 = 2131955217;
    public static final int string_7f130152 = 2131951954;
    public static final int string_7f130379 = 2131952505;
    public static final int string_7f130a5b = 2131954267;
    public static final int string_7f130b64 = 2131954532;
    public static final int string_7f130bda = 2131954650;
    public static final int string_7f130e12 = 2131955218;
    public static final int string_7f130153 = 2131951955;
    public static final int string_7f13037a = 2131952506;
    public static final int string_7f130a5c = 2131954268;
    public static final int string_7f130b66 = 2131954534;
    public static final int string_7f130be5 = 2131954661;
    public static final int string_7f130e5c = 2131955292;
    public static final int string_7f130154 = 2131951956;
    public static final int string_7f13037b = 2131952507;
    public static final int string_7f130a8a = 2131954314;
    public static final int string_7f130b67 = 2131954535;
    public static final int string_7f130be7 = 2131954663;
    public static final int string_7f130e5f = 2131955295;
    public static final int string_7f130155 = 2131951957;
    public static final int string_7f1303b9 = 2131952569;
    public static final int string_7f130a8e = 2131954318;
    public static final int string_7f130b68 = 2131954536;
    public static final int string_7f130c54 = 2131954772;
    public static final int string_7f130e61 = 2131955297;
    public static final int string_7f130156 = 2131951958;
    public static final int string_7f1303ba = 2131952570;
    public static final int string_7f130a8f = 2131954319;
    public static final int string_7f130b69 = 2131954537;
    public static final int string_7f130c76 = 2131954806;
    public static final int string_7f130e62 = 2131955298;
    public static final int string_7f130157 = 2131951959;
    public static final int string_7f1303c9 = 2131952585;
    public static final int string_7f130a90 = 2131954320;
    public static final int string_7f130b6a = 2131954538;
    public static final int string_7f130d34 = 2131954996;
    public static final int string_7f130e63 = 2131955299;
    public static final int string_7f13015d = 2131951965;
    public static final int string_7f1303ca = 2131952586;
    public static final int string_7f130acf = 2131954383;
    public static final int string_7f130b6b = 2131954539;
    public static final int string_7f130d35 = 2131954997;
    public static final int string_7f130e64 = 2131955300;
    public static final int string_7f13015e = 2131951966;
    public static final int string_7f1303cb = 2131952587;
    public static final int string_7f130ad0 = 2131954384;
    public static final int string_7f130b6c = 2131954540;
    public static final int string_7f130d36 = 2131954998;
    public static final int string_7f130e65 = 2131955301;
    public static final int string_7f1301b5 = 2131952053;
    public static final int string_7f1303cc = 2131952588;
    public static final int string_7f130ad1 = 2131954385;
    public static final int string_7f130b6d = 2131954541;
    public static final int string_7f130d37 = 2131954999;
    public static final int string_7f130e66 = 2131955302;
    /**
     * 0x76 = 118 gives 2131951734, the smallest literal in the block; from here several rows carry
     * a seventh field, with the first column taking entries below 0x100.
     */
    public static final int string_7f130076 = 2131951734;
    public static final int string_7f1301f5 = 2131952117;
    public static final int string_7f1303cd = 2131952589;
    public static final int string_7f130ad2 = 2131954386;
    public static final int string_7f130b6e = 2131954542;
    public static final int string_7f130d38 = 2131955000;
    public static final int string_7f130e67 = 2131955303;
    public static final int string_7f130077 = 2131951735;
    public static final int string_7f1301f7 = 2131952119;
    public static final int string_7f1303ce = 2131952590;
    public static final int string_7f130ad3 = 2131954387;
    public static final int string_7f130b6f = 2131954543;
    public static final int string_7f130d39 = 2131955001;
    public static final int string_7f130e68 = 2131955304;
    public static final int string_7f130078 = 2131951736;
    public static final int string_7f1301fa = 2131952122;
    public static final int string_7f1303cf = 2131952591;
    public static final int string_7f130ad8 = 2131954392;
    public static final int string_7f130b70 = 2131954544;
    public static final int string_7f130d47 = 2131955015;
    public static final int string_7f130e69 = 2131955305;
    public static final int string_7f13007a = 2131951738;
    public static final int string_7f1301fb = 2131952123;
    public static final int string_7f1303d0 = 2131952592;
    public static final int string_7f130ad9 = 2131954393;
    public static final int string_7f130b71 = 2131954545;
    public static final int string_7f130d49 = 2131955017;
    public static final int string_7f130e6a = 2131955306;
    public static final int string_7f13007b = 2131951739;
    public static final int string_7f1301fc = 2131952124;
    public static final int string_7f1303d1 = 2131952593;
    public static final int string_7f130ada = 2131954394;
    public static final int string_7f130b72 = 2131954546;
    public static final int string_7f130d4b = 2131955019;
    public static final int string_7f130e6b = 2131955307;
    public static final int string_7f13007c = 2131951740;
    public static final int string_7f1301fd = 2131952125;
    public static final int string_7f130411 = 2131952657;
    public static final int string_7f130adb = 2131954395;
    public static final int string_7f130b73 = 2131954547;
    public static final int string_7f130d4c = 2131955020;
    public static final int string_7f130e6c = 2131955308;
    public static final int string_7f13007d = 2131951741;
    public static final int string_7f1301fe = 2131952126;
    public static final int string_7f13065c = 2131953244;
    public static final int string_7f130adc = 2131954396;
    public static final int string_7f130b74 = 2131954548;
    public static final int string_7f130d60 = 2131955040;
    public static final int string_7f130e6d = 2131955309;
    public static final int string_7f13007e = 2131951742;
    public static final int string_7f130202 = 2131952130;
    public static final int string_7f13065d = 2131953245;
    public static final int string_7f130add = 2131954397;
    public static final int string_7f130b75 = 2131954549;
    public static final int string_7f130d61 = 2131955041;
    public static final int string_7f13007f = 2131951743;
    public static final int string_7f130203 = 2131952131;
    public static final int string_7f13065e = 2131953246;
    public static final int string_7f130ade = 2131954398;
    public static final int string_7f130b76 = 2131954550;
    public static final int string_7f130d90 = 2131955088;
    /**
     * Names use lower-case hex with all eight digits, leading 7f included, so the field for
     * 2131951785 (entry 0xa9 = 169) is string_7f1300a9; a new field must follow the same spelling
     * for its name to tell its id.
     */
    public static final int string_7f1300a9 = 2131951785;
    public static final int string_7f130204 = 2131952132;
    public static final int string_7f13065f = 2131953247;
    public static final int string_7f130adf = 2131954399;
    public static final int string_7f130b77 = 2131954551;
    public static final int string_7f130da2 = 2131955106;
    public static final int string_7f1300aa = 2131951786;
    public static final int string_7f130205 = 2131952133;
    public static final int string_7f130660 = 2131953248;
    public static final int string_7f130ae0 = 2131954400;
    public static final int string_7f130b78 = 2131954552;
    public static final int string_7f130da3 = 2131955107;
    public static final int string_7f1300b0 = 2131951792;
    public static final int string_7f130206 = 2131952134;
    public static final int string_7f1307f4 = 2131953652;
    public static final int string_7f130ae1 = 2131954401;
    public static final int string_7f130b79 = 2131954553;
    public static final int string_7f130da4 = 2131955108;
    /**
     * 0x110 = 272 gives 2131951888; from here the first column climbs by one per row up to 0x11d,
     * and the block's opening row continues that run at 0x11e.
     */
    public static final int string_7f130110 = 2131951888;
    public static final int string_7f130207 = 2131952135;
    public static final int string_7f1307f5 = 2131953653;
    public static final int string_7f130ae2 = 2131954402;
    public static final int string_7f130b7b = 2131954555;
    public static final int string_7f130da5 = 2131955109;
    public static final int string_7f130111 = 2131951889;
    public static final int string_7f130208 = 2131952136;
    public static final int string_7f1307f6 = 2131953654;
    public static final int string_7f130ae3 = 2131954403;
    public static final int string_7f130b7c = 2131954556;
    public static final int string_7f130da6 = 2131955110;
    public static final int string_7f130112 = 2131951890;
    public static final int string_7f13020c = 2131952140;
    public static final int string_7f1307f7 = 2131953655;
    public static final int string_7f130ae4 = 2131954404;
    public static final int string_7f130b7d = 2131954557;
    public static final int string_7f130da7 = 2131955111;
    public static final int string_7f130113 = 2131951891;
    public static final int string_7f13020d = 2131952141;
    public static final int string_7f1307f8 = 2131953656;
    public static final int string_7f130ae5 = 2131954405;
    public static final int string_7f130b81 = 2131954561;
    public static final int string_7f130da8 = 2131955112;
    public static final int string_7f130114 = 2131951892;
    public static final int string_7f130212 = 2131952146;
    public static final int string_7f1307f9 = 2131953657;
    public static final int string_7f130ae7 = 2131954407;
    public static final int string_7f130b83 = 2131954563;
    public static final int string_7f130da9 = 2131955113;
    public static final int string_7f130115 = 2131951893;
    public static final int string_7f130213 = 2131952147;
    public static final int string_7f1307fa = 2131953658;
    public static final int string_7f130ae8 = 2131954408;
    public static final int string_7f130b84 = 2131954564;
    public static final int string_7f130daa = 2131955114;
    public static final int string_7f130116 = 2131951894;
    public static final int string_7f130214 = 2131952148;
    public static final int string_7f1307fb = 2131953659;
    public static final int string_7f130ae9 = 2131954409;
    public static final int string_7f130b8a = 2131954570;
    public static final int string_7f130dab = 2131955115;
    public static final int string_7f130117 = 2131951895;
    public static final int string_7f13021c = 2131952156;
    public static final int string_7f1307fc = 2131953660;
    public static final int string_7f130af2 = 2131954418;
    public static final int string_7f130b8b = 2131954571;
    public static final int string_7f130dac = 2131955116;
    public static final int string_7f130118 = 2131951896;
    /**
     * 0x348 = 840, and 2131951616 + 840 = 2131952456; only the full value minus the base gives the
     * entry, the leading decimal digits do not.
     */
    public static final int string_7f130348 = 2131952456;
    public static final int string_7f1307fd = 2131953661;
    public static final int string_7f130b23 = 2131954467;
    public static final int string_7f130b8c = 2131954572;
    public static final int string_7f130dad = 2131955117;
    public static final int string_7f130119 = 2131951897;
    public static final int string_7f13034d = 2131952461;
    public static final int string_7f1307fe = 2131953662;
    public static final int string_7f130b24 = 2131954468;
    public static final int string_7f130b92 = 2131954578;
    public static final int string_7f130dae = 2131955118;
    public static final int string_7f13011a = 2131951898;
    public static final int string_7f13034e = 2131952462;
    public static final int string_7f1307ff = 2131953663;
    public static final int string_7f130b32 = 2131954482;
    public static final int string_7f130b93 = 2131954579;
    public static final int string_7f130daf = 2131955119;
    public static final int string_7f13011b = 2131951899;
    public static final int string_7f13034f = 2131952463;
    public static final int string_7f130800 = 2131953664;
    public static final int string_7f130b33 = 2131954483;
    public static final int string_7f130b94 = 2131954580;
    public static final int string_7f130db8 = 2131955128;
    public static final int string_7f13011c = 2131951900;
    public static final int string_7f130350 = 2131952464;
    public static final int string_7f130801 = 2131953665;
    public static final int string_7f130b3d = 2131954493;
    public static final int string_7f130b95 = 2131954581;
    public static final int string_7f130db9 = 2131955129;
    public static final int string_7f13011d = 2131951901;
    public static final int string_7f130351 = 2131952465;
    public static final int string_7f130802 = 2131953666;
    public static final int string_7f130b49 = 2131954505;
    public static final int string_7f130b96 = 2131954582;
    /**
     * Last literal: 0xdba = 3514, and 2131951616 + 3514 = 2131955130; it and string_7f130dbb at
     * the head of the block differ by one in both forms.
     */
    public static final int string_7f130dba = 2131955130;

    // Named ids of the story media library and transfer notices (res values/storiesB4.xml).
    public static final int augmented_title = R.string.augmented_title;
    /**
     * From here each value is read from the app's R.string instead of being written out, so it
     * follows whatever id the build gives that string; in this group every field name equals its
     * R.string name exactly.
     */
    public static final int augmented_title_with_date = R.string.augmented_title_with_date;
    /**
     * closeButton in a later group holds this same R.string.close_button, so the two fields always
     * compare equal and either can be used.
     */
    public static final int close_button = R.string.close_button;
    public static final int collection_download_complete_format = R.string.collection_download_complete_format;
    public static final int collection_single_item = R.string.collection_single_item;
    public static final int collection_single_item_downloaded = R.string.collection_single_item_downloaded;
    public static final int collection_single_item_flagged = R.string.collection_single_item_flagged;
    public static final int connection_hint_format = R.string.connection_hint_format;
    /**
     * Camel-case and underscore names sit side by side here, but since each field name equals its
     * R.string name, searching the resources for the field name finds its string.
     */
    public static final int dateRangeFormat = R.string.dateRangeFormat;
    public static final int download_failed_format = R.string.download_failed_format;
    public static final int download_hint = R.string.download_hint;
    public static final int downloads_failed_format = R.string.downloads_failed_format;
    public static final int items_downloaded_format = R.string.items_downloaded_format;
    public static final int locationFormat = R.string.locationFormat;
    public static final int locationPairFormat = R.string.locationPairFormat;
    public static final int retry_button = R.string.retry_button;
    public static final int send_complete_format = R.string.send_complete_format;
    public static final int send_failed_format = R.string.send_failed_format;
    public static final int send_failed_title = R.string.send_failed_title;
    public static final int send_hint = R.string.send_hint;
    public static final int sends_complete_format = R.string.sends_complete_format;
    public static final int sends_failed_format = R.string.sends_failed_format;
    public static final int upload_complete = R.string.upload_complete;
    public static final int upload_failed_format = R.string.upload_failed_format;
    public static final int upload_failed_title = R.string.upload_failed_title;
    public static final int upload_hint = R.string.upload_hint;
    public static final int share_chooser_title = R.string.share_chooser_title;
    public static final int uploads_complete_format = R.string.uploads_complete_format;
    public static final int uploads_failed_format = R.string.uploads_failed_format;
    // storiesA4: the story encoder's error dialog (RealTimesCompositionEncoder).
    public static final int ENCODING_ERROR_TITLE = R.string.stories_encoding_error_title;
    /**
     * In this group and most below, field names differ from their R.string names
     * (ENCODING_ERROR_MESSAGE reads stories_encoding_error_message), so finding a text means
     * searching for the name on the right of the assignment.
     */
    public static final int ENCODING_ERROR_MESSAGE = R.string.stories_encoding_error_message;
    /**
     * RETRY and CANCEL hold the same ids as retryButtonLabel and cancelButtonLabel in the export
     * group, so each pair always compares equal; pointing one field at another string leaves its
     * partner on the old one.
     */
    public static final int RETRY = R.string.stories_retry;
    public static final int CANCEL = R.string.common_cancel;
    // storiesA4: the last section of sectioned media lists (Date/TitleSectionsGenerator).
    public static final int noLocation = R.string.stories_no_location;
    public static final int noTitle = R.string.stories_no_title;
    // pefrag5: the photo editor's texts.
    public static final int brightnessLabel = R.string.pe_brightness_label;
    /**
     * Every photo editor field reads an R.string name with the pe_ prefix: the prefix is dropped
     * and the rest turned to camel case, as in brightnessTitle for pe_brightness_title.
     */
    public static final int brightnessTitle = R.string.pe_brightness_title;
    public static final int colorAdjustTitle = R.string.pe_color_adjust_title;
    public static final int cropTitle = R.string.pe_crop_title;
    public static final int customActionDialogCancel = R.string.pe_custom_action_dialog_cancel;
    public static final int customActionDialogConfirm = R.string.pe_custom_action_dialog_confirm;
    public static final int customActionDialogMessage = R.string.pe_custom_action_dialog_message;
    public static final int customActionDialogTitle = R.string.pe_custom_action_dialog_title;
    public static final int databaseDowngradeButton = R.string.pe_database_downgrade_button;
    public static final int databaseDowngradeMessage = R.string.pe_database_downgrade_message;
    public static final int databaseDowngradeTitle = R.string.pe_database_downgrade_title;
    public static final int discardChangesMessage = R.string.pe_discard_changes_message;
    public static final int discardDialogNegative = R.string.pe_discard_dialog_negative;
    public static final int discardDialogPositive = R.string.pe_discard_dialog_positive;
    public static final int editorTitle = R.string.pe_editor_title;
    public static final int filterTitle = R.string.pe_filter_title;
    public static final int imageSavedToast = R.string.pe_image_saved_toast;
    public static final int photoEditorSubheader = R.string.pe_photo_editor_subheader;
    public static final int saturationLabel = R.string.pe_saturation_label;
    public static final int seekBarLabel = R.string.pe_seek_bar_label;
    public static final int sharpnessLabel = R.string.pe_sharpness_label;
    /**
     * The tool fields run in alphabetical order of their tool names, from toolAdjust to
     * toolVignette; the order has no effect on values, only on where a reader finds them.
     */
    public static final int toolAdjust = R.string.pe_tool_adjust;
    public static final int toolAutoEnhance = R.string.pe_tool_auto_enhance;
    public static final int toolCrop = R.string.pe_tool_crop;
    public static final int toolFilters = R.string.pe_tool_filters;
    public static final int toolMarkup = R.string.pe_tool_markup;
    public static final int toolRotate = R.string.pe_tool_rotate;
    public static final int toolStickers = R.string.pe_tool_stickers;
    public static final int toolText = R.string.pe_tool_text;
    public static final int toolTransform = R.string.pe_tool_transform;
    public static final int toolVignette = R.string.pe_tool_vignette;
    // stories5: the story export (StoryExportController).
    public static final int exportProgressStyle = R.string.stories_export_progress;
    /**
     * Failure and error are separate pairs of strings (stories_export_failed_* and
     * stories_export_error_*), each with its own title id and message id.
     */
    public static final int exportFailedTitle = R.string.stories_export_failed_title;
    public static final int exportFailedMessage = R.string.stories_export_failed_message;
    public static final int exportErrorTitle = R.string.stories_export_error_title;
    public static final int exportErrorMessage = R.string.stories_export_error_message;
    /**
     * retryButtonLabel, cancelButtonLabel and okButtonLabel reuse the ids already held by RETRY,
     * CANCEL and ok, so these fields are always equal to those.
     */
    public static final int retryButtonLabel = R.string.stories_retry;
    public static final int cancelButtonLabel = R.string.common_cancel;
    public static final int okButtonLabel = R.string.common_ok;
    public static final int storageErrorTitle = R.string.stories_storage_error_title;
    public static final int storageLocationFeatureLabel = R.string.stories_storage_location_feature;
    public static final int storageLocationDefaultLabel = R.string.stories_storage_location_default;
    /**
     * The three not-enough-storage fields read three separate entries,
     * stories_not_enough_storage_save, stories_not_enough_storage and
     * stories_not_enough_storage_size, so each message can be changed alone.
     */
    public static final int notEnoughStorageSaveMessage = R.string.stories_not_enough_storage_save;
    public static final int notEnoughStorageMessage = R.string.stories_not_enough_storage;
    public static final int notEnoughStorageSizeMessage = R.string.stories_not_enough_storage_size;
    // pehost5: MediaActionViewController
    public static final int dstr_item_select = R.string.dstr_item_select;
    /**
     * In the dstr_ part of this group field names equal R.string names, suffixes such as _s, _m
     * and _s_s kept as they stand; dstr_delete_generic_request_s and dstr_delete_generic_request_m
     * are separate entries.
     */
    public static final int dstr_item_delete = R.string.dstr_item_delete;
    public static final int dstr_cancel = R.string.dstr_cancel;
    public static final int dstr_delete_s = R.string.dstr_delete_s;
    public static final int dstr_delete_generic_request_s = R.string.dstr_delete_generic_request_s;
    public static final int dstr_delete_generic_request_m = R.string.dstr_delete_generic_request_m;
    public static final int dstr_group_this_real_times_s = R.string.dstr_group_this_real_times_s;
    public static final int dstr_q_1_has_existing_real_times_s = R.string.dstr_q_1_has_existing_real_times_s;
    public static final int dstr_q_1_has_existing_real_times_s_s = R.string.dstr_q_1_has_existing_real_times_s_s;
    public static final int dstr_title_alert_s = R.string.dstr_title_alert_s;
    public static final int dstr_unavailable_feature_video_unsupported_s = R.string.dstr_unavailable_feature_video_unsupported_s;
    public static final int dstr_dialog_button_ok_s = R.string.dstr_dialog_button_ok_s;
    public static final int dstr_cannot_add_to_collage_info_s = R.string.dstr_cannot_add_to_collage_info_s;
    public static final int dstr_item_transfer_pause = R.string.dstr_item_transfer_pause;
    public static final int dstr_item_transfer_resume = R.string.dstr_item_transfer_resume;
    public static final int dstr_info_waiting_to_resume_item = R.string.dstr_info_waiting_to_resume_item;
    public static final int dstr_real_times_create_share_title_s = R.string.dstr_real_times_create_share_title_s;
    public static final int dstr_save_real_times_multi_video_s = R.string.dstr_save_real_times_multi_video_s;
    public static final int dstr_save_real_times_s = R.string.dstr_save_real_times_s;
    public static final int dstr_name_real_times_s = R.string.dstr_name_real_times_s;
    /**
     * lowStorageMessage and the stvc6_ fields after it read entries whose prefixes (storyed5_,
     * stvc6_) and names differ from their field names, unlike the dstr_ fields above in the same
     * group.
     */
    public static final int lowStorageMessage = R.string.storyed5_low_storage_message;
    /**
     * Same id as close_button near the top; Java lets both coexist because field names differ by
     * case and underscore, and any further alias of it needs yet another distinct name.
     */
    public static final int closeButton = R.string.close_button;
    public static final int exitPromptTitle = R.string.stvc6_exit_prompt_title;
    public static final int exitWithSave = R.string.stvc6_exit_with_save;
    public static final int exitWithoutSave = R.string.stvc6_exit_without_save;
    public static final int pickerTitle = R.string.stvc6_picker_title;
    public static final int pickerDone = R.string.stvc6_picker_done;
    // anim6: animation editor
    public static final int ok = R.string.common_ok;
    /**
     * ok holds common_ok like okButtonLabel; the anim6_ fields come as title and message pairs,
     * anim6_not_enough_photos_* and anim6_loading_failed_*.
     */
    public static final int notEnoughPhotosTitle = R.string.anim6_not_enough_photos_title;
    public static final int notEnoughPhotosMessage = R.string.anim6_not_enough_photos_message;
    public static final int animationLoadingFailedTitle = R.string.anim6_loading_failed_title;
    public static final int animationLoadingFailedMessage = R.string.anim6_loading_failed_message;
    // collage6: the photo collage editor
    public static final int photo_edit_failed = R.string.collage6_photo_edit_failed;
    /**
     * Collage fields read collage6_ entries, and their field names often add words such as Text,
     * Label or Dialog that the R.string names lack, as in panZoomTipText for
     * collage6_pan_zoom_tip.
     */
    public static final int optionsMenuTitle = R.string.collage6_options_menu_title;
    public static final int panZoomTipText = R.string.collage6_pan_zoom_tip;
    public static final int savingMessage = R.string.collage6_saving;
    public static final int progressMessage = R.string.collage6_progress;
    public static final int unlockCollageText = R.string.collage6_unlock_collage;
    public static final int unlockPhotoText = R.string.collage6_unlock_photo;
    public static final int unlockMessage = R.string.collage6_unlock_message;
    public static final int unlockDialogTitle = R.string.collage6_unlock_title;
    public static final int continueButton = R.string.collage6_continue;
    public static final int savedCollageText = R.string.collage6_saved_collage;
    public static final int savedPhotoText = R.string.collage6_saved_photo;
    public static final int unavailableTitle = R.string.collage6_unavailable_title;
    public static final int unavailableMessage = R.string.collage6_unavailable_message;
    public static final int mediaEditCollageText = R.string.collage6_media_edit_collage;
    public static final int mediaEditMessage = R.string.collage6_media_edit_message;
    public static final int collageHintText = R.string.collage6_collage_hint;
    public static final int photoHintText = R.string.collage6_photo_hint;
    public static final int exportDialogTitle = R.string.collage6_export_title;
    public static final int exportDialogMessage = R.string.collage6_export_message;
    public static final int exportDialogButton = R.string.collage6_export_button;
    public static final int maxSelectionMessage = R.string.collage6_max_selection;
    public static final int coachMarkTitle = R.string.collage6_coach_title;
    public static final int coachMarkMessage = R.string.collage6_coach_message;
    public static final int coachMarkButton = R.string.collage6_coach_button;
    public static final int titleEditLayout = R.string.collage6_edit_layout_title;
    public static final int noStickersText = R.string.collage6_no_stickers;
    /**
     * cancelButton reads collage6_cancel, a different id from CANCEL and cancelButtonLabel
     * (common_cancel), and doneButton reads collage6_done, not rtcf6_trim_done, so these texts can
     * differ from theirs.
     */
    public static final int cancelButton = R.string.collage6_cancel;
    public static final int doneButton = R.string.collage6_done;
    public static final int borderWidthLabel = R.string.collage6_border_width;
    public static final int borderCornerLabel = R.string.collage6_border_corner;
    public static final int borderSpacingLabel = R.string.collage6_border_spacing;
    // stvc6: transfer status texts (MediaTransferObserver)
    public static final int transferActive = R.string.stvc6_transfer_active;
    /**
     * Transfer texts come mostly as active and inactive pairs (plain, flagged, purpose2 and
     * other), some with a Long variant, and each field points at its own stvc6_ entry.
     */
    public static final int transferInactive = R.string.stvc6_transfer_inactive;
    public static final int flaggedTransferActive = R.string.stvc6_flagged_transfer_active;
    public static final int flaggedTransferInactive = R.string.stvc6_flagged_transfer_inactive;
    public static final int flaggedTransferActiveLong = R.string.stvc6_flagged_transfer_active_long;
    public static final int flaggedTransferInactiveLong = R.string.stvc6_flagged_transfer_inactive_long;
    public static final int purpose2Active = R.string.stvc6_purpose2_active;
    public static final int purpose2Inactive = R.string.stvc6_purpose2_inactive;
    /**
     * purpose16 has plain, Long, Queued and QueuedLong forms, four separate entries with no active
     * or inactive split.
     */
    public static final int purpose16 = R.string.stvc6_purpose16;
    public static final int purpose16Long = R.string.stvc6_purpose16_long;
    public static final int purpose16Queued = R.string.stvc6_purpose16_queued;
    public static final int purpose16QueuedLong = R.string.stvc6_purpose16_queued_long;
    public static final int genericTransfer = R.string.stvc6_generic_transfer;
    public static final int otherTransferActive = R.string.stvc6_other_transfer_active;
    public static final int otherTransferInactive = R.string.stvc6_other_transfer_inactive;
    public static final int slow = R.string.stvc6_slow;
    public static final int slowLong = R.string.stvc6_slow_long;
    public static final int pausedNoConnection = R.string.stvc6_paused_no_connection;
    public static final int pausedWifi = R.string.stvc6_paused_wifi;
    public static final int pausedStreamingLong = R.string.stvc6_paused_streaming_long;
    public static final int paused = R.string.stvc6_paused;
    /**
     * queuedFormat is the only field in this group whose R.string name ends in _format.
     */
    public static final int queuedFormat = R.string.stvc6_queued_format;
    public static final int waiting = R.string.stvc6_waiting;
    // stvc6: featured tracks
    public static final int featuredTracksTitle = R.string.stvc6_featured_tracks_title;
    public static final int playbackErrorTitle = R.string.stvc6_playback_error_title;
    public static final int playbackErrorMessage = R.string.stvc6_playback_error_message;
    public static final int playbackErrorButton = R.string.stvc6_playback_error_button;
    /**
     * Network errors, like playback errors above, take three ids each: title, message and button.
     */
    public static final int networkErrorTitle = R.string.stvc6_network_error_title;
    public static final int networkErrorMessage = R.string.stvc6_network_error_message;
    public static final int networkErrorButton = R.string.stvc6_network_error_button;
    public static final int premiumBadge = R.string.stvc6_premium_badge;
    // rtcf6: the video trimmer
    public static final int trimTitle = R.string.rtcf6_trim_title;
    /**
     * trimDone's entry, rtcf6_trim_done, is also read by done in the next group, so both fields
     * always hold the same id.
     */
    public static final int trimDone = R.string.rtcf6_trim_done;
    // rtcf6: the story's scenes (RealTimesContentFilterViewController)
    public static final int content_filter_title = R.string.rtcf6_content_filter_title;
    /**
     * Each field in this group is its R.string name minus the rtcf6_ prefix, except done, which
     * reads rtcf6_trim_done.
     */
    public static final int done = R.string.rtcf6_trim_done;
    /**
     * scene_count_format and duration_format point at _format entries, while minutes_abbreviation
     * and seconds_abbreviation are separate plain entries.
     */
    public static final int scene_count_format = R.string.rtcf6_scene_count_format;
    public static final int duration_format = R.string.rtcf6_duration_format;
    public static final int minutes_abbreviation = R.string.rtcf6_minutes_abbreviation;
    public static final int seconds_abbreviation = R.string.rtcf6_seconds_abbreviation;
    public static final int trim_video = R.string.rtcf6_trim_video;
    public static final int edit_photo = R.string.rtcf6_edit_photo;
    /**
     * duplicate_video and duplicate_photo, like trim_video and edit_photo, point at separate
     * entries for videos and photos, so each kind can carry its own text.
     */
    public static final int duplicate_video = R.string.rtcf6_duplicate_video;
    public static final int duplicate_photo = R.string.rtcf6_duplicate_photo;
    public static final int remove_scene = R.string.rtcf6_remove_scene;
    public static final int no_content_title = R.string.rtcf6_no_content_title;
    public static final int no_content_message = R.string.rtcf6_no_content_message;
    public static final int alert_dismiss = R.string.rtcf6_alert_dismiss;
    public static final int first_entry_hint = R.string.rtcf6_first_entry_hint;
    public static final int tap_pencil_hint = R.string.rtcf6_tap_pencil_hint;
    public static final int download_video_message = R.string.rtcf6_download_video_message;
}
