/*
 * Gives each story font resource a constant holding the id the build generates for it.
 */
package res;

import com.gallavio.zefiro.R;

/**
 * The downloadable fonts of the story text editor (DownloadedFontCatalog), by name.
 */
public final class FontIds {
    /**
     * Each constant's name matches its resource's name. The list is sorted by that name, and
     * nothing in this class depends on the order.
     */
    public static final int alegreya = R.font.alegreya;
    public static final int arima_madurai = R.font.arima_madurai;
    public static final int atma = R.font.atma;
    public static final int bangers = R.font.bangers;
    public static final int black_ops_one = R.font.black_ops_one;
    public static final int changa = R.font.changa;
    public static final int eater = R.font.eater;
    public static final int hanalei = R.font.hanalei;
    public static final int inknut_antiqua = R.font.inknut_antiqua;
    public static final int italianno = R.font.italianno;
    public static final int medievalsharp = R.font.medievalsharp;
    public static final int merriweather = R.font.merriweather;
    public static final int mitr = R.font.mitr;
    public static final int montserrat = R.font.montserrat;
    public static final int montserrat_alternates = R.font.montserrat_alternates;
    /**
     * Bold is a separate resource with its own id, not a style applied to montserrat, so choosing
     * bold means choosing this constant.
     */
    public static final int montserrat_bold = R.font.montserrat_bold;
    public static final int open_sans = R.font.open_sans;
    public static final int open_sans_bold = R.font.open_sans_bold;
    public static final int oswald = R.font.oswald;
    public static final int pridi = R.font.pridi;
    public static final int princess_sofia = R.font.princess_sofia;
    public static final int raleway = R.font.raleway;
    public static final int ribeye = R.font.ribeye;
    public static final int ribeye_marrow = R.font.ribeye_marrow;
    /**
     * Roboto comes as five resources (plain, bold, bold italic, italic and mono), each with its
     * own constant.
     */
    public static final int roboto = R.font.roboto;
    public static final int roboto_bold = R.font.roboto_bold;
    public static final int roboto_bold_italic = R.font.roboto_bold_italic;
    public static final int roboto_italic = R.font.roboto_italic;
    public static final int roboto_mono = R.font.roboto_mono;
    public static final int sacramento = R.font.sacramento;
    public static final int vollkorn = R.font.vollkorn;
}
