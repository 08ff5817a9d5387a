package com.gallavio.dorlevan.sapi

import ag.c_2

import java.io.Serializable

/**
 * One request can delete several links; an empty list still builds a request.
 */
data class DeleteMediaLinksRequest(
    @field:c_2("ids") val linkIds: List<Long>
) : Serializable
