/*
 * Saves email lists into the profile model held by a Configuration, then rewrites the stored
 * profile JSON and notifies configuration listeners.
 */
package email

import com.gallavio.client.configuration.Configuration
import com.gallavio.domain.profile.ProfileData
import org.json.JSONException
import com.gallavio.profile.model.Email

class ConfigEmailStore(private val configuration: Configuration) : EmailStore {
    @Throws(JSONException::class)
    override fun saveEmails(emails: List<Email>) {
        // With no profile model loaded, saving does nothing and get returns an empty list.
        configuration.getProfileModel()?.apply {
            setEmails(emails)
            configuration.setProfileJson(ProfileData.toJson(this).toString())
            configuration.notifyConfigurationChanged()
        }
    }

    override fun get(): List<Email> = configuration.getProfileModel()?.getEmails() ?: emptyList()
}
