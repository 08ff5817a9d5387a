/*
 * Local storage for an email list; saving may throw JSONException.
 */
package email

import org.json.JSONException
import com.gallavio.profile.model.Email

interface EmailStore {
    @Throws(JSONException::class)
    fun saveEmails(emails: List<Email>)
    fun get(): List<Email>
}
