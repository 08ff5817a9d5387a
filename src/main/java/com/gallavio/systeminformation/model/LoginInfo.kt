/*
 * Gson-mapped model holding the list of login field names from system information.
 */
package com.gallavio.systeminformation.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class LoginInfo : Serializable {
    @SerializedName("loginfields")
    var loginFields: List<String> = listOf()
}
