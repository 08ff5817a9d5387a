package com.gallavio.json

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaItemDeserializer
import com.gallavio.util.LogUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import org.joda.time.DateTime
import functional.Supplier
import java.io.Serializable

/**
 * Parses JSON to Java objects and vice versa.
 */
class JsonParserImpl(private val typeAdapters: Map<Class<*>, Any> = emptyMap()) :
    JsonParser {

    /**
     * Built once on first use. Caller adapters apply to subclasses of their type too.
     */
    private val gson: Lazy<Gson> = lazy {
        val builder = GsonBuilder()
        typeAdapters.forEach { (k, v) -> builder.registerTypeHierarchyAdapter(k, v) }
        builder.registerTypeAdapter(DateTime::class.java, DateTimeTypeConverter())
        builder.registerTypeAdapter(Item::class.java, MediaItemDeserializer())
        builder.create()
    }

    /**
     * Parses a Json String to a Java object.
     *
     * @param json the json String to parse
     * @param clazz the class to convert the json into
     * @return the converted object, or null if the json could not be parsed
     */
    override fun <T : Serializable> fromJson(json: String, clazz: Class<T>): T? {
        var result: T? = null
        try {
            // An empty json string yields null from Gson without an exception; only syntax errors
            // are caught and logged.
            result = gson.value.fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            LogUtils.error(TAG, ParseErrorMessage(json), e)
        }
        return result
    }

    /**
     * Parses a Java object to a Json String.
     *
     * @param serializable the object to serialize
     * @return the parsed Json string
     */
    override fun <T : Serializable> toJson(serializable: T?): String? {
        // Returns before touching gson, so a null never forces the lazy build.
        if (serializable == null) return null
        var result: String? = null
        try {
            result = gson.value.toJson(serializable)
        } catch (e: JsonIOException) {
            LogUtils.error(TAG, EncodeErrorMessage, e)
        }
        return result
    }

    /**
     * Keeps the raw json so the logged message shows the failing input.
     */
    private class ParseErrorMessage constructor(val json: String) : Supplier<String> {

        override fun get(): String {
            return "Error parsing this json: $json"
        }
    }

    private object EncodeErrorMessage : Supplier<String> {

        override fun get(): String {
            return "Error converting an object to json"
        }
    }

    companion object {

        private const val TAG = "JsonParserImpl"

        @JvmStatic
        fun createDefault(): JsonParser {
            return JsonParserImpl()
        }

        @JvmStatic
        fun createWithTypeAdapter(type: Class<*>, typeAdapter: Any): JsonParserImpl =
            JsonParserImpl(mapOf(Pair(type, typeAdapter)))
    }
}
