/*
 * Wraps another OkHttp request body to report upload progress: writeTo sends the delegate's output
 * through a counting sink. After each chunk, that sink gives the listener the running byte total
 * and the full length.
 */
package com.alsalio.checkid.models

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

class ProgressRequestBody(
    private val delegate: RequestBody,
    private val listener: Listener
) : RequestBody() {

    private var countingSink: CountingSink? = null

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    override fun contentLength(): Long {
        return try {
            delegate.contentLength()
        } catch (e: IOException) {
            // -1 is OkHttp's marker for an unknown length, and the listener then receives it as
            // the content length.
            e.printStackTrace()
            -1
        }
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // Each write gets a new counting sink starting at zero, so a repeated write reports
        // progress from the start again.
        countingSink = CountingSink(sink)

        val bufferedSink: BufferedSink = countingSink!!.buffer()
        delegate.writeTo(bufferedSink)
        // Flushing pushes the bytes still buffered through the counting sink, so the final chunk
        // also reaches the listener.
        bufferedSink.flush()
    }

    private inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten: Long = 0

        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            listener.onRequestProgress(bytesWritten, contentLength())
        }
    }

    interface Listener {
        fun onRequestProgress(bytesWritten: Long, contentLength: Long)
    }
}
