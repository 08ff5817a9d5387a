/*
 * Builds OkHttp request bodies that copy an InputStream to the sink, with a length and media type
 * given by the caller. When the stream supports mark, each writeTo first calls reset, so a body
 * over a ResettableFileInputStream starts again from the marked position, or from position 0 if no
 * mark was made.
 */
package app.network

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Source
import okio.Okio
import util.IoUtils
import java.io.InputStream

class StreamRequestBodyFactory {
    companion object DEFAULT {
        fun create(
                mediaType: MediaType?,
                inputStream: InputStream,
                length: Long
        ): RequestBody = InputStreamRequestBody(mediaType, length, inputStream)

        private class InputStreamRequestBody(
                private val mediaType: MediaType?,
                private val length: Long,
                private val stream: InputStream
        ) : RequestBody() {
            // A negative length is reported as -1, which OkHttp treats as unknown length.
            override fun contentLength(): Long = if (length < 0) -1 else length

            override fun contentType() = mediaType

            override fun writeTo(sink: BufferedSink) {
                var source: Source? = null
                try {
                    // Streams without mark support are copied from wherever they currently stand.
                    if (stream.markSupported()) {
                        stream.reset()
                    }
                    source = Okio.source(stream)
                    sink.writeAll(source)
                } finally {
                    // Closing the Okio source also closes the wrapped InputStream; doing it
                    // quietly keeps a close failure from replacing an error thrown by writeAll.
                    source?.let { IoUtils.closeQuietly(it) }
                }
            }

        }
    }
}
