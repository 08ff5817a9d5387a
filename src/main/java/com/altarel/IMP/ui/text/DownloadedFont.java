/*
 * Holds one downloadable font: the provider query, resource id and family name given at
 * construction, plus a Typeface and status that a loader fills in later. applyStyle takes its bold
 * and italic style from the family name and stores the styled face. isLoaded needs both a stored
 * typeface and a status of 0, so any nonzero reason recorded by setLoadStatus makes it false.
 */
package com.altarel.IMP.ui.text;

import android.graphics.Typeface;

public class DownloadedFont {
    private final int resId;
    private final String familyName;
    private Typeface typeface;
    private int loadStatus;
    private String query;

    public DownloadedFont(String query, int resId, String familyName) {
        this.resId = resId;
        this.familyName = familyName;
        this.query = query;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setLoadStatus(int status) {
        this.loadStatus = status;
    }

    /**
     * The checks are case sensitive; "Roboto Bold Italic" contains both words, so the face is
     * recreated as BOLD_ITALIC, while "Roboto" matches neither and keeps the face unchanged.
     */
    public void applyStyle(Typeface face) {
        if (isBold() && isItalic()) {
            typeface = Typeface.create(face, Typeface.BOLD_ITALIC);
            return;
        }
        if (isBold()) {
            typeface = Typeface.create(face, Typeface.BOLD);
            return;
        }
        if (isItalic()) {
            typeface = Typeface.create(face, Typeface.ITALIC);
            return;
        }
        typeface = face;
    }

    public String getQuery() {
        return query;
    }

    public int getResId() {
        return resId;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isBold() {
        return familyName.contains("Bold");
    }

    public boolean isLoaded() {
        return typeface != null && loadStatus == 0;
    }

    public boolean isItalic() {
        return familyName.contains("Italic");
    }
}
