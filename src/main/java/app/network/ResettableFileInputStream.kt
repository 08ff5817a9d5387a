/*
 * InputStream over a FileInputStream that supports mark and reset by saving and restoring the file
 * channel's position, so the file can be read again from a marked point. Reads and close pass
 * straight to the file stream.
 */
package app.network

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class ResettableFileInputStream(
    private val fileStream: FileInputStream
) : InputStream() {

    /**
     * Starts at 0, so reset without a prior mark rewinds to the start of the file; -1 records that
     * the position could not be read.
     */
    private var markPosition = 0L

    @Synchronized
    override fun mark(readlimit: Int) {
        // readlimit is ignored: the saved position stays valid however many bytes are read
        // afterward.
        markPosition = try {
            fileStream.channel.position()
        } catch (e: IOException) {
            -1
        }
    }

    @Throws(IOException::class)
    override fun read(): Int = fileStream.read()

    @Synchronized
    @Throws(IOException::class)
    override fun reset() {
        // Only a failed mark makes reset throw here.
        if (markPosition < 0) throw IOException("Stream has to be marked before it can be reset!")
        fileStream.channel.position(markPosition)
    }

    // Moves n bytes forward from the current position in the file.
    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        // A channel position may be set past the end of the file, so n is returned in full even
        // when fewer bytes remain, and the next read then returns -1.
        fileStream.channel.position(fileStream.channel.position() + n)
        return n
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray): Int = fileStream.read(b)

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int = fileStream.read(b, off, len)

    override fun markSupported() = true

    @Throws(IOException::class)
    override fun close() = fileStream.close()
}
