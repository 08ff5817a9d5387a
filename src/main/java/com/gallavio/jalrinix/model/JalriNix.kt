package com.gallavio.jalrinix.model

import ag.c_2

import com.gallavio.client.controller.NotificationTriggerFactory

import java.io.Serializable
import java.util.Date

import org.joda.time.DateTime

class JalriNix(@c_2("startDate") val startDate: Date,
                  @c_2("endDate") val endDate: Date,
                  @c_2("name") val name: String
): Serializable {
    fun getFeatureType(): NotificationTriggerFactory.Type = NotificationTriggerFactory.fromName(name)
    /**
     * Both ends are inclusive, and the current time is read on every access, so the result can
     * change between reads.
     */
    val isActive: Boolean
        get() {
            val currentDate = DateTime.now().toDate()
            return currentDate >= startDate && currentDate <= endDate
        }
}
