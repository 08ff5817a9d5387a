/*
 * Base for Storage Access Framework documents, each holding a parent link fixed at construction.
 * The static helpers act only on KitKat or later and return false or null on older releases.
 */
package documents;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

/**
 * Wrapper class for the Document used in the Storage Access Framework.
 */
public abstract class DocumentFile {
    private final DocumentFile parent;

    /**
     * The parent is null for a root, which is what fromTreeUri creates.
     */
    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    public static boolean isDocumentUri(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return DocumentsContract.isDocumentUri(context, uri);
        }
        return false;
    }

    public abstract String getName();

    public DocumentFile getParent() {
        return parent;
    }

    public static DocumentFile fromTreeUri(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The tree root is built with no parent, so getParent on it returns null.
            return new TreeDocumentFile(null, context, uri);
        }
        return null;
    }
}
