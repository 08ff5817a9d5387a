package com.gallavio.systeminformation.model

import ag.c_2

import java.io.Serializable

class LoginInfo : Serializable {
    /**
     * Starts as an empty list until a value is assigned.
     */
    @c_2("loginfields")
    var loginFields: List<String> = listOf()
}
