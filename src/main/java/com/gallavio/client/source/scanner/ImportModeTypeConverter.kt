/*
 * Converts an ImportMode to and from a Gson JSON object. The mode is stored as a lowercase name,
 * and the smart budget is stored in a separate size property.
 */
package com.gallavio.client.source.scanner

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Stores an [ImportMode] as JSON: {"mode": "none" | "all" | "smart", "size": budget of smart}.
 */
class ImportModeTypeConverter : JsonSerializer<ImportMode>, JsonDeserializer<ImportMode> {

    override fun serialize(src: ImportMode, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val json = JsonObject()
        when (src) {
            is ImportMode.None -> json.addProperty("mode", "none")
            is ImportMode.All -> json.addProperty("mode", "all")
            is ImportMode.Smart -> {
                json.addProperty("mode", "smart")
                // Only Smart writes size, so deserialize reads size only in the smart branch.
                json.addProperty("size", src.size)
            }
        }
        return json
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ImportMode {
        val obj = json.asJsonObject
        // If mode is missing, or is any text other than all or smart, the result is None. A smart
        // object must carry size, because its value is read with asLong.
        return when (obj.get("mode")?.asString) {
            "all" -> ImportMode.All
            "smart" -> ImportMode.Smart(obj.get("size").asLong)
            else -> ImportMode.None
        }
    }
}
