package icons

import com.gallavio.zefiro.R

/**
 * Drawable resource ids of the email state icons.
 */
object IconResources {
    val emailIcon = R.drawable.ic_email_address
    val validatingIcon = R.drawable.ic_email_pending
    val pendingIcon = R.drawable.ic_email_pending
    val validIcon = R.drawable.ic_email_valid
    val invalidIcon = R.drawable.ic_email_invalid
}
