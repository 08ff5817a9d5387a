/*
 * Retrofit converter factory that wraps the next response-body converter for the same type and
 * annotations. A body whose content length is exactly zero becomes null, and every other body goes
 * to that delegate converter. Because nextResponseBodyConverter skips this factory, the delegate
 * comes from a factory registered after it.
 */
package app.network

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.io.IOException
import java.lang.reflect.Type

/** Returns null for empty response bodies instead of handing them to the next converter. */
class NullableResponseConverterFactory : Converter.Factory() {
    companion object DEFAULT {
        fun create() = NullableResponseConverterFactory()
    }

    override fun responseBodyConverter(
            type: Type,
            annotations: Array<Annotation>,
            retrofit: Retrofit
    ): Converter<ResponseBody, Any?> {
        val delegate = retrofit.nextResponseBodyConverter<Any?>(this, type, annotations)
        return EmptyBodyConverter<ResponseBody, Any>(delegate)
    }

    private class EmptyBodyConverter<F, T>(
            val converter: Converter<ResponseBody, T?>
    ) : Converter<ResponseBody, T?> {
        @Throws(IOException::class)
        override fun convert(value: ResponseBody): T? {
            return when (value.contentLength()) {
                // Only an exact length of 0 counts as empty; an unknown length of -1 still goes to
                // the delegate converter.
                0L -> null
                else -> converter.convert(value)
            }
        }
    }
}
