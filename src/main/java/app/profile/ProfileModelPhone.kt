/*
 * Holds one phone entry as nullable strings and converts it to and from an org.json object. Both
 * directions use the same lowercase keys, so fromJson can read what toJson writes.
 */
package app.profile

import org.json.JSONException
import org.json.JSONObject

data class ProfilePhone(
    var phoneNumber: String? = null,
    var deviceId: String? = null,
    val modelId: String? = null,
    val carrierId: String? = null,
    val countryA2: String? = null,
    val active: String? = null,
    val converttmz: String? = null
) {
    companion object {
        @JvmStatic
        fun ofModelAndActive(modelId: String, active: String): ProfilePhone {
            return ProfilePhone(
                modelId = modelId,
                active = active
            )
        }

        /**
         * optString with a null fallback gives null for any missing key, so absent fields stay
         * null.
         */
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): ProfilePhone {
            return ProfilePhone(
                deviceId = jsonObject.optString("deviceid", null),
                modelId = jsonObject.optString("modelid", null),
                carrierId = jsonObject.optString("carrierid", null),
                countryA2 = jsonObject.optString("countrya2", null),
                active = jsonObject.optString("active", null),
                converttmz = jsonObject.optString("converttmz", null),
                phoneNumber = jsonObject.optString("phonenumber", null)
            )
        }

        /**
         * On Android, put with a null value removes the key, so null fields are left out. fromJson
         * reads them back as null.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun toJson(phone: ProfilePhone): JSONObject {
            val o = JSONObject()
            o.put("deviceid", phone.deviceId)
            o.put("modelid", phone.modelId)
            o.put("carrierid", phone.carrierId)
            o.put("countrya2", phone.countryA2)
            o.put("active", phone.active)
            o.put("converttmz", phone.converttmz)
            o.put("phonenumber", phone.phoneNumber)
            return o
        }
    }
}
