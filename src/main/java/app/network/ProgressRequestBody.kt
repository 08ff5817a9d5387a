/*
 * Wraps a RequestBody so that each chunk written to the network reports a running byte count to
 * the listener. writeTo routes the delegate's output through a buffered ProgressSink, whose
 * counter starts at totalBytes instead of zero, so the reported numbers continue on from a count
 * given by the caller.
 */
package app.network

import functions.ValueMapper
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.Okio
import java.io.IOException

/** Request body that reports the running byte count, counting on from [totalBytes], as it is written. */
class ProgressRequestBody(
        private val delegate: RequestBody,
        private val totalBytes: Long,
        private val listener: ValueMapper<in Long, Unit>
) : RequestBody() {

    override fun contentLength() = try {
        delegate.contentLength()
    } catch (e: IOException) {
        // A failed length lookup is printed and turned into -1, the value OkHttp reads as unknown
        // length.
        e.printStackTrace()
        -1L
    }

    override fun contentType() = delegate.contentType()

    override fun writeTo(sink: BufferedSink) {
        // A new ProgressSink is made on each writeTo, so every write starts its count again from
        // totalBytes.
        val buffer = Okio.buffer(ProgressSink(sink))
        delegate.writeTo(buffer)
        // Flushing pushes bytes still held in the buffer through ProgressSink, so the final count
        // reaches the listener.
        buffer.flush()
    }

    inner class ProgressSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten = totalBytes

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            listener.invoke(bytesWritten)
        }
    }
}
