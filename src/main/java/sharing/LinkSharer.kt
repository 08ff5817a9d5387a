package sharing

import android.app.Activity
import androidx.core.app.r_2

class LinkSharer {
    /**
     * A null activity is ignored and nothing is shared.
     */
    fun shareLink(activity: Activity?, link: String) {
        activity?.let {
            r_2.c(it)
                .f("text/plain")
                .e(link)
                .g()
        }
    }
}
