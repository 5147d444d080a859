/*
 * Streams a file from disk as an OkHttp octet-stream request body in 4096-byte chunks. After each
 * chunk it reports the running byte count against the file length to an optional listener.
 */
package com.quavarix.mianji.framework.retrofit

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream

class ProgressFileRequestBody(
        path: String,
        private var listener: ProgressListener? = null) : RequestBody() {

    private val file: File = File(path)

    override fun writeTo(sink: BufferedSink) {
        // The length is read once before copying, so a 10000-byte file reports 4096, 8192 and
        // 10000 out of 10000.
        val fileLength = file.length()
        val buffer = ByteArray(bufferSize)
        FileInputStream(file).use { fileInputStream ->
            var read: Int
            var total = 0L
            while (true) {
                read = fileInputStream.read(buffer)
                if (read < 0) {
                    break
                }
                sink.write(buffer, 0, read)
                total += read
                listener?.onProgress(total, fileLength)
            }
        }
    }

    override fun contentType(): MediaType {
        return MediaType.parse("application/octet-stream")!!
    }

    interface ProgressListener {
        fun onProgress(bytesWritten: Long, contentLength: Long)
    }

    companion object Defaults {
        private var bufferSize = 4096
    }
}
