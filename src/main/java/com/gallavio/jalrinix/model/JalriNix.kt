/*
 * Describes a named feature window from startDate to endDate and maps the name to a
 * NotificationTriggerFactory type each time it is read.
 */
package com.gallavio.jalrinix.model

import com.google.gson.annotations.SerializedName

import com.gallavio.client.controller.NotificationTriggerFactory

import java.io.Serializable
import java.util.Date

import org.joda.time.DateTime

class JalriNix(@SerializedName("startDate") val startDate: Date,
                  @SerializedName("endDate") val endDate: Date,
                  @SerializedName("name") val name: String
): Serializable {
    val featureType: NotificationTriggerFactory.Type get() = NotificationTriggerFactory.fromName(name)
    val isActive: Boolean
        get() {
            val currentDate = DateTime.now().toDate()
            // Both bounds are inclusive, so a current time exactly equal to endDate still counts
            // as active.
            return currentDate >= startDate && currentDate <= endDate
        }
}
