/*
 * Builds a domain ProfileData from a UserProfile in one static call. The generic section supplies
 * the user id, names, creation date and the email list, and one email address is chosen from that
 * section. Each phone entry is mapped to a ProfilePhone, with most of its fields turned into
 * strings through toString. The companion object keeps no state, so calls need no set order.
 */
package app.profile

import com.gallavio.client.controller.ProfileProperty
import com.gallavio.domain.profile.ProfileData
import com.gallavio.profile.model.Email
import com.gallavio.profile.model.UserProfile

/**
 * This class perform the conversion ProfileModel->ProfileData
 */
class ProfileConverter {

    companion object {
        /**
         * Returns the first email flagged principal, or null when none is flagged or the list is
         * empty.
         */
        private fun findPrincipalEmail(emails: List<Email>): Email? {
            return emails.find { it.principal }
        }

        @JvmStatic
        fun toDomainProfile(userProfile: UserProfile): ProfileData {
            val domainProfile = ProfileData()

            val generic = userProfile.generic
            domainProfile.setProperty(ProfileProperty.Property.USERID, generic.userid)
            domainProfile.setProperty(ProfileProperty.Property.FIRSTNAME, generic.firstname)
            domainProfile.setProperty(ProfileProperty.Property.LASTNAME, generic.lastname)
            // EMAIL is first filled from useremail when it is non-null. The block below may set it
            // again.
            generic.useremail?.let {
                domainProfile.setProperty(ProfileProperty.Property.EMAIL, it)
            }

            // This block runs after the useremail step, so when emails is non-empty its address is
            // the one set last. For example, with [a (not principal), b (principal)] it picks b.
            // With no principal flag it falls back to the first entry, a.
            if (!generic.emails.isNullOrEmpty()) {
                val principalEmail = findPrincipalEmail(generic.emails) ?: generic.emails[0]
                domainProfile.setProperty(ProfileProperty.Property.EMAIL, principalEmail.address)
            }

            domainProfile.creationDate = generic.creationdate

            // This stays null when userProfile.phones is null, and setPhones then receives null
            // rather than an empty array.
            val phones: List<ProfilePhone>? = userProfile.phones?.map { phone ->
                    ProfilePhone(
                        phoneNumber = phone.phonenumber,
                        deviceId = phone.deviceid.toString(),
                        modelId = phone.modelid.toString(),
                        carrierId = phone.carrierid.toString(),
                        countryA2 = phone.countrya2,
                        active = phone.active.toString(),
                        converttmz = phone.converttmz.toString()
                    )
                }

            domainProfile.emails = generic.emails
            domainProfile.setPhones(phones?.toTypedArray())
            return domainProfile
        }
    }
}
