/*
 * Converts Joda DateTime values to and from ISO-8601 JSON strings for Gson; parsing accepts looser
 * ISO forms than printing writes.
 */
package com.gallavio.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import java.lang.reflect.Type

class DateTimeTypeConverter : JsonDeserializer<DateTime>, JsonSerializer<DateTime> {

    /**
     * A null or empty string becomes null instead of failing; any other text must match an ISO
     * date or date-time, or the Joda parser throws.
     */
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DateTime? =
        if (json.asString.isNullOrEmpty()) null
        else ISODateTimeFormat.dateTimeParser().parseDateTime(json.asString)

    override fun serialize(src: DateTime, typeOfSrc: Type, context: JsonSerializationContext):
            JsonElement {
        // Always writes the full form with milliseconds and zone offset, pattern
        // yyyy-MM-dd'T'HH:mm:ss.SSSZZ.
        val fmt = ISODateTimeFormat.dateTime()
        return JsonPrimitive(fmt.print(src))
    }
}
