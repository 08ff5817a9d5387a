/*
 * Carries the list of URIs the import screen asks to import.
 */
package app.localimport

import android.net.Uri

internal sealed class ImportIntent {
    data class Import(val uris: List<Uri>) : ImportIntent()
}
