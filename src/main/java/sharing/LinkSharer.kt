/*
 * Opens the system share chooser with the link as plain text. A null activity makes the call do
 * nothing.
 */
package sharing

import android.app.Activity
import androidx.core.app.ShareCompat

class LinkSharer {
    fun shareLink(activity: Activity?, link: String) {
        activity?.let {
            ShareCompat.IntentBuilder(it)
                .setType("text/plain")
                .setText(link)
                .startChooser()
        }
    }
}
