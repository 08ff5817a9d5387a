package com.altarel.util;

import android.content.pm.PackageManager;

import com.altarel.IMP.ui.application.AppState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Collection;
import java.util.Locale;

import logging.Logger;

/**
 * Small helpers of the story, collage and sticker code: text checks, file names and copies,
 * version comparison.
 */
public final class IMPUtil {

    private IMPUtil() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean hasContent(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    /**
     * Lower case without accents, for searching: "Café" gives "cafe". Null stays null.
     */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Compares dotted version numbers part by part: "3.7.2" is before "3.7.11". A missing part
     * counts as 0.
     */
    public static Integer compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The first index from 1 for which baseName + index + suffix does not exist in dir.
     */
    public static int nextFileIndex(String baseName, String suffix, File dir) {
        int index = 1;
        while (new File(dir, baseName + index + suffix).exists()) {
            index++;
        }
        return index;
    }

    /**
     * prefix.extension, or prefix-2.extension and up when that name is taken in folder.
     */
    public static String makeUniqueName(String prefix, String extension, File folder) {
        String name = prefix + "." + extension;
        for (int n = 2; new File(folder, name).exists(); n++) {
            name = prefix + "-" + n + "." + extension;
        }
        return name;
    }

    /**
     * Returns false, after logging, when the copy fails.
     */
    public static boolean copyFile(String sourcePath, String targetPath) {
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(targetPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.error("RP-Application", "Copy of " + sourcePath + " failed", e);
            return false;
        }
    }

    /**
     * Deletes file and, for a folder, everything in it. Returns whether it is gone.
     */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    public static boolean isTouchDevice() {
        return AppState.getInstance().getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * Exports carry the watermark unless a licence removes it; this build has none.
     */
    public static boolean isWatermarkEnabledByDefault() {
        return true;
    }
}
