package com.altarel.IMP.ui.viewcontroller;

import android.text.TextUtils;

/**
 * How entries that name a file are shortened: in the middle, so the start of the name and its
 * extension stay visible.
 */
public final class FileDeleteHandler {

    private FileDeleteHandler() {
    }

    public static TextUtils.TruncateAt getEllipsize() {
        return TextUtils.TruncateAt.MIDDLE;
    }
}
