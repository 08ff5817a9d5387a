/*
 * Describes a fixed set of downloadable fonts and loads them through FontsContractCompat.
 * createFontList builds new DownloadedFont objects on every call, and its order defines the
 * indexes used by findFontIndex and getResIdAt. Lookups go through findFontOrDefault, which falls
 * back to the Roboto entry from getDefaultResId when an id is unknown. loadFont fetches
 * synchronously and returns the styled font or null. loadFontAsync requests on its own background
 * thread and reports to a listener on both success and failure.
 */
package com.altarel.IMP.ui.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import res.ArrayIds;
import res.FontIds;

public class DownloadedFontCatalog {

    public interface DownloadedFontListener {
        void onFontLoaded(DownloadedFont font);
    }

    /**
     * Linear scan over a newly built list; FontIds.montserrat sits at index 4, while an unknown id
     * also yields 0, the same index as Roboto.
     */
    public static int findFontIndex(int resId) {
        List<DownloadedFont> fonts = createFontList();
        int i = 0;
        for (DownloadedFont font : fonts) {
            if (font.getResId() == resId) {
                return i;
            }
            i++;
        }
        return 0;
    }

    public static DownloadedFont loadFont(Context context, int resId) {
        // An unknown resId resolves to the default font, so a request is made even for ids not in
        // the list.
        DownloadedFont font = findFont(createFontList(), resId);
        try {
            // fetchFonts blocks the calling thread until the provider answers; no cancellation
            // signal is passed.
            FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, buildRequest(font));
            FontsContractCompat.FontInfo[] fontInfos = result.getFonts();
            // A missing or empty result returns null without recording a load status on the font.
            if (fontInfos == null || fontInfos.length <= 0) {
                return null;
            }
            Typeface face = FontsContractCompat.buildTypeface(context, null, result.getFonts());
            // loadStatus is never set on this path, so it stays 0 and the returned font reports
            // isLoaded once a non-null face is stored.
            font.applyStyle(face);

            return font;
        } catch (PackageManager.NameNotFoundException e) {
            // A provider package that cannot be found also ends in null, after the stack trace is
            // printed.
            e.printStackTrace();
            return null;
        }
    }

    public static DownloadedFont getDefaultFontFromList(List<DownloadedFont> list) {
        // A null list throws NullPointerException and an empty one IllegalArgumentException;
        // otherwise the entry with getDefaultResId is returned, or the first element if none has
        // it.
        Objects.requireNonNull(list);
        List<?> fonts = list;
        if(fonts.size() == 0) throw new IllegalArgumentException("List of fonts is empty!");
        return findFontOrDefault(list, getDefaultResId(), list.get(0));
    }

    public static DownloadedFont findFont(List<DownloadedFont> list, int resId) {
        // The fallback is resolved before searching, so a null or empty list throws through
        // getDefaultFontFromList.
        return findFontOrDefault(list, resId, getDefaultFontFromList(list));
    }

    public static DownloadedFont findFontOrDefault(List<DownloadedFont> list, int resId, DownloadedFont defaultFont) {
        Stream<DownloadedFont> fontStream = list.stream();
        // The first match in list order wins, so a duplicated id resolves to its earliest entry;
        // with no match defaultFont is returned as given, even if null.
        return fontStream
                .filter(
                        font -> DownloadedFontCatalog.matchesResId(resId, font)
                ).findFirst()
         .orElse(defaultFont);
    }

    static FontRequest buildRequest(DownloadedFont font) {
        // Queries name the family and optionally add weight=700 and italic=1, as in
        // "name=Roboto&weight=700&italic=1"; the last argument is the certificate array resource
        // used to verify the provider.
        return new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                font.getQuery(),
                ArrayIds.font_certificates
        );
    }

    static ArrayList<DownloadedFont> createFontList() {
        ArrayList<DownloadedFont> fonts = new ArrayList<>();
        // Entry order is the index space for findFontIndex and getResIdAt, so inserting or
        // reordering shifts every later index. A family name containing Bold or Italic decides the
        // style applied after download.
        fonts.add(new DownloadedFont("name=Roboto", FontIds.roboto, "Roboto"));
        fonts.add(new DownloadedFont("name=Roboto&weight=700", FontIds.roboto_bold, "Roboto Bold"));
        fonts.add(new DownloadedFont("name=Roboto&italic=1", FontIds.roboto_italic, "Roboto Italic"));
        fonts.add(new DownloadedFont("name=Roboto&weight=700&italic=1", FontIds.roboto_bold_italic, "Roboto Bold Italic"));
        fonts.add(new DownloadedFont("name=Montserrat&weight=400", FontIds.montserrat, "Montserrat"));
        fonts.add(new DownloadedFont("name=Montserrat&weight=700", FontIds.montserrat_bold, "Montserrat Bold"));
        fonts.add(new DownloadedFont("name=Open Sans", FontIds.open_sans, "Open Sans"));
        fonts.add(new DownloadedFont("name=Open Sans&weight=700", FontIds.open_sans_bold, "Open Sans Bold"));
        fonts.add(new DownloadedFont("name=Alegreya", FontIds.alegreya, "Alegreya"));
        fonts.add(new DownloadedFont("name=Arima Madurai", FontIds.arima_madurai, "Arima Madurai"));
        fonts.add(new DownloadedFont("name=Atma", FontIds.atma, "Atma"));
        fonts.add(new DownloadedFont("name=Bangers", FontIds.bangers, "Bangers"));
        fonts.add(new DownloadedFont("name=Black Ops One", FontIds.black_ops_one, "Black Ops One"));
        fonts.add(new DownloadedFont("name=Changa", FontIds.changa, "Changa"));
        fonts.add(new DownloadedFont("name=Eater", FontIds.eater, "Eater"));
        fonts.add(new DownloadedFont("name=Hanalei", FontIds.hanalei, "Hanalei"));
        fonts.add(new DownloadedFont("name=Inknut Antiqua", FontIds.inknut_antiqua, "Inknut Antiqua"));
        fonts.add(new DownloadedFont("name=Italianno", FontIds.italianno, "Italianno"));
        fonts.add(new DownloadedFont("name=MedievalSharp", FontIds.medievalsharp, "MedievalSharp"));
        fonts.add(new DownloadedFont("name=Merriweather", FontIds.merriweather, "Merriweather"));
        fonts.add(new DownloadedFont("name=Mitr", FontIds.mitr, "Mitr"));
        fonts.add(new DownloadedFont("name=Montserrat Alternates", FontIds.montserrat_alternates, "Montserrat Alternates"));
        fonts.add(new DownloadedFont("name=Oswald", FontIds.oswald, "Oswald"));
        fonts.add(new DownloadedFont("name=Pridi", FontIds.pridi, "Pridi"));
        fonts.add(new DownloadedFont("name=Princess Sofia", FontIds.princess_sofia, "Princess Sofia"));
        fonts.add(new DownloadedFont("name=Raleway", FontIds.raleway, "Raleway"));
        fonts.add(new DownloadedFont("name=Ribeye", FontIds.ribeye, "Ribeye"));
        fonts.add(new DownloadedFont("name=Ribeye Marrow", FontIds.ribeye_marrow, "Ribeye Marrow"));
        fonts.add(new DownloadedFont("name=Roboto Mono", FontIds.roboto_mono, "Roboto Mono"));
        fonts.add(new DownloadedFont("name=Sacramento", FontIds.sacramento, "Sacramento"));
        fonts.add(new DownloadedFont("name=Vollkorn", FontIds.vollkorn, "Vollkorn"));

        return fonts;
    }

    public static void loadFontAsync(Context context, int resId, DownloadedFontListener listener) {
        DownloadedFont font = findFont(createFontList(), resId);
        // Each call starts its own HandlerThread, and whichever callback runs quits it after
        // updating the font.
        HandlerThread fontThread = new HandlerThread("download-font-async");
        fontThread.start();
        Handler fontHandler = new Handler(fontThread.getLooper());
        FontsContractCompat.requestFont(context, buildRequest(font), new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRequestFailed(int reason) {
                // A nonzero reason makes isLoaded false. The listener is called on both paths
                // without a null check, so it must be non-null and should test isLoaded.
                font.setLoadStatus(reason);
                fontThread.quitSafely();
                listener.onFontLoaded(font);
            }

            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                font.applyStyle(typeface);
                fontThread.quitSafely();
                listener.onFontLoaded(font);
            }
        }, fontHandler);
    }

    private static boolean matchesResId(int i, DownloadedFont downloadedFont) {
        return downloadedFont.getResId() == i;
    }

    public static int getDefaultResId() {
        return FontIds.roboto;
    }

    public static int getResIdAt(int index) {
        List<DownloadedFont> list = createFontList();
        // Out of range indexes return 0 rather than a font id; inside the range this is the
        // reverse of findFontIndex.
        if (index < 0 || index >= list.size()) {
            return 0;
        }
        return list.get(index).getResId();
    }
}
