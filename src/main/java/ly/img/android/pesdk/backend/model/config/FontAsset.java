/*
 * Resolves a font, given either by name or by a local file, into an Android Typeface, and falls
 * back to Typeface.DEFAULT when loading fails. A pending URI that is not a local resource keeps
 * the asset not ready until cacheExternalAsset2 copies it into a local file. getTypeface starts
 * that copy itself: inline when called off the UI thread, or as a queued worker task when called
 * on it. The lock guards pendingUri and localFile during caching, readiness checks and parceling.
 */
package ly.img.android.pesdk.backend.model.config;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.utils.DataUtils;
import ly.img.android.pesdk.utils.FontLoader;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * This asset holds a font name or a link to a font file and creates a typeface from it.
 */
@SuppressWarnings("unused")
public class FontAsset extends AbstractAsset {
    public static String defaultFontName = null;

    /**
     * Overrides getTypeface to return the system default directly, so its empty font name is never
     * looked up.
     */
    public static FontAsset DEFAULT = new FontAsset("DEFAULT", "") {
        @Override
        public Typeface getTypeface() {
            return Typeface.DEFAULT;
        }
    };

    private final String fontName;
    protected boolean cached;
    private float leading = 0.0f;
    private float scale = 1;
    private Lock lock = new ReentrantLock();
    private Uri pendingUri = null;
    private File localFile = null;

    /**
     * This creates a new Asset with a font name
     *
     * @param id   the assetID
     * @param name the font name
     */
    public FontAsset(String id, String name) {
        super(id);
        fontName = name;
    }

    @Override
    public final Class<? extends AbstractAsset> getAssetClass() {
        return FontAsset.class;
    }

    /**
     * Returns true only when a copy was attempted. It returns false if nothing is pending or if
     * the pending source is already local. Clearing pendingUri afterwards makes isReady return
     * true.
     */
    public boolean cacheExternalAsset2() {
        if (pendingUri != null && !this.isReady()) {
            lock.lock();
            try {
                localFile = DataUtils.cacheToFile(pendingUri);
                pendingUri = null;
            } finally {
                lock.unlock();
            }
            return true;
        }
        return false;
    }

    /**
     * Use this method to create a typeface
     *
     * @return returns a FontTypeface and always a Typeface.DEFAULT if there are any errors
     */
    public Typeface getTypeface() {
        // Snapshot taken before any caching, so the file-scheme branch below sees the value held
        // on entry.
        Uri localUri = pendingUri;

        if (!isReady()) {
            // On the UI thread the copy is queued as a worker task named per instance, and the
            // default typeface is returned at once. The real font becomes available on a later
            // call.
            if (ThreadUtils.thisIsUiThread()) {
                Log.e("ImgLySdk", "Please call FontAsset cacheExternalAsset() before you use external asset in main thread.");
                ThreadUtils.getWorker().addTask(new ThreadUtils.NamedTask2("font_loader" + System.identityHashCode(FontAsset.this)) {
                    @Override
                    public void run() {
                        Log.e("ImgLySdk", "Preload FontAsset");
                        cacheExternalAsset2();
                    }
                });
                return Typeface.DEFAULT;
            } else {
                // Off the UI thread the copy runs synchronously, so loading below can use the
                // cached file.
                cacheExternalAsset2();
            }
        } else if (localUri != null && "file".equals(localUri.getScheme())) {
            String path = localUri.getPath();
            if (path != null)
                this.localFile = new File(path);
        }

        Typeface tf = null;
        // A non-null font name takes precedence over any local file.
        if (fontName != null)
            tf = FontLoader.loadByName(fontName);
        else if (localFile != null)
            tf = FontLoader.loadFromFile(localFile);

        if (tf == null) {
            tf = Typeface.DEFAULT;
            Log.e("IMGLY", "Font loading error for asset with id: " + getVersionedId());
        }

        return tf;
    }

    /**
     * returns false if the uses external Asset are not arrived and therefore not ready to use
     *
     * @return boolean
     */
    public boolean isReady() {
        lock.lock();
        try {
            // Local resources count as ready even while pendingUri is still set; only non-local
            // ones block.
            if (pendingUri != null && !DataUtils.isLocalResource(pendingUri))
                return false;
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.fontName);

        lock.lock();
        try {
            // Both are written under one lock hold, so a concurrent cacheExternalAsset2 cannot
            // leave them as a mismatched pair.
            dest.writeSerializable(this.localFile);
            dest.writeParcelable(this.pendingUri, flags);
        } finally {
            lock.unlock();
        }

        dest.writeByte(this.cached ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.leading);
        dest.writeFloat(this.scale);
    }

    /**
     * The read order must mirror writeToParcel exactly. The lock is not parceled; the restored
     * object gets a fresh one from its field initializer.
     */
    protected FontAsset(Parcel in) {
        super(in);
        this.fontName = in.readString();
        this.localFile = (File) in.readSerializable();
        this.pendingUri = in.readParcelable(Uri.class.getClassLoader());
        this.cached = in.readByte() != 0;
        this.leading = in.readFloat();
        this.scale = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FontAsset> CREATOR = new Creator<FontAsset>() {
        @Override
        public FontAsset createFromParcel(Parcel source) {
            return new FontAsset(source);
        }

        @Override
        public FontAsset[] newArray(int size) {
            return new FontAsset[size];
        }
    };
}
