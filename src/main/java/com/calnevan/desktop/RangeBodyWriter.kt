/*
 * Streams one byte range of an already opened file channel as the HTTP response, choosing 416, 206
 * or 200 from the parsed Range header. The guard callback runs before every chunk, so it can stop
 * the copy between reads.
 */
package com.calnevan.desktop

import com.sun.net.httpserver.HttpExchange

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.Path

internal class RangeBodyWriter(
    private val exchange: HttpExchange,
    private val relative: String
) : (Long, SeekableByteChannel, () -> Unit) -> Unit {
    override fun invoke(size: Long, channel: SeekableByteChannel, guard: () -> Unit) {
        val range = VideoByteRange.parse(exchange.requestHeaders.getFirst("Range"), size)
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        exchange.responseHeaders.set("Content-Type", Files.probeContentType(Path.of(relative)) ?: "application/octet-stream")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        // A null parse result means the range cannot be served, so the reply has no body and
        // reports only the full size.
        if (range == null) {
            exchange.responseHeaders.set("Content-Range", "bytes */$size")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        if (range.partial) exchange.responseHeaders.set("Content-Range", "bytes ${range.start}-${range.end}/$size")
        // The length is inclusive, so start 0 and end 99 send 100 bytes.
        exchange.sendResponseHeaders(if (range.partial) 206 else 200, range.end - range.start + 1)
        channel.position(range.start)
        val buffer = ByteBuffer.allocate(64 * 1024)
        var remaining = range.end - range.start + 1
        while (remaining > 0) {
            guard()
            buffer.clear()
            // Capping the limit keeps the last read from going past range.end.
            buffer.limit(minOf(remaining, buffer.capacity().toLong()).toInt())
            val count = channel.read(buffer)
            check(count > 0)
            exchange.responseBody.write(buffer.array(), 0, count)
            remaining -= count
        }
    }
}
