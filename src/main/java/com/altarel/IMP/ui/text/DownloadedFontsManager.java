/*
 * Keeps one font list for its lifetime and, when constructed, requests every entry on a single
 * background thread. Each callback updates its own DownloadedFont in place, so objects handed out
 * by getFont or getFonts gain a typeface or a failure status later, and callers should check
 * isLoaded. shutdown drops queued work and stops that thread.
 */
package com.altarel.IMP.ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.provider.FontsContractCompat;

import java.util.ArrayList;

public class DownloadedFontsManager {

    private final ArrayList<DownloadedFont> fonts;
    private final DownloadedFont defaultFont;
    private HandlerThread fontThread;
    private Handler fontHandler;

    public DownloadedFontsManager(Context context) {
        fonts = DownloadedFontCatalog.createFontList();
        defaultFont = DownloadedFontCatalog.getDefaultFontFromList(fonts);

        fontThread = new HandlerThread("download-fonts");
        fontThread.start();
        fontHandler = new Handler(fontThread.getLooper());
        for (DownloadedFont font : fonts) {
            FontsContractCompat.requestFont(context, DownloadedFontCatalog.buildRequest(font), createCallback(font), fontHandler);
        }
    }

    private FontsContractCompat.FontRequestCallback createCallback(DownloadedFont downloadedFont) {
        return new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRequestFailed(int reason) {
                downloadedFont.setLoadStatus(reason);
            }

            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                downloadedFont.applyStyle(typeface);
            }
        };
    }

    public DownloadedFont getFont(int resId) {
        // An unknown id returns the shared default Roboto object rather than null.
        return DownloadedFontCatalog.findFontOrDefault(fonts, resId, this.defaultFont);
    }

    public void shutdown() {
        // Pending messages are removed before the looper quits, and the fields are nulled so that
        // a second call does nothing.
        if (fontHandler != null) {
            fontHandler.removeCallbacksAndMessages(null);
            fontHandler.getLooper().quitSafely();
            fontHandler = null;
            fontThread = null;
        }
    }

    public DownloadedFont getDefaultFont() {
        return defaultFont;
    }

    public ArrayList<DownloadedFont> getFonts() {
        // Returns the internal list itself, so changes a caller makes alter what getFont searches.
        return fonts;
    }
}
