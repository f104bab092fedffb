/*
 * Works like ResumableDownloadWriter, but calls authorize before every read, so authorize can
 * interrupt skipping or sending between reads. It only updates an operation already stored in the
 * shared reference and never starts one.
 */
package com.calnevan.desktop

import com.sun.net.httpserver.HttpExchange

import java.io.InputStream

import kotlin.jvm.internal.Ref

private class ResumableStreamWriter(
    private val exchange: HttpExchange,
    private val authorize: () -> Unit,
    private val operation: Ref.ObjectRef<String>,
    private val service: PairingService
) : (Long, String, InputStream) -> Unit {
    override fun invoke(size: Long, hash: String, input: InputStream) {
        val requested = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").matchEntire(it)?.groupValues?.get(1)?.toLongOrNull() }
        // The range 1..<size rules out resuming at or past the end. For example, with size 500,
        // "bytes=500-" and a matching If-Range still start at 0.
        val start = requested?.takeIf { it in 1..<size && exchange.requestHeaders.getFirst("If-Range") == "\"$hash\"" } ?: 0L
        val buffer = ByteArray(64 * 1024)
        var skipped = 0L
        while (skipped < start) {
            authorize()
            val count = input.read(buffer, 0, minOf(buffer.size.toLong(), start - skipped).toInt())
            check(count > 0)
            skipped += count
        }
        exchange.responseHeaders.set("Content-Type", "application/octet-stream")
        exchange.responseHeaders.set("X-Content-SHA256", hash)
        exchange.responseHeaders.set("X-File-Size", size.toString())
        exchange.responseHeaders.set("ETag", "\"$hash\"")
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        if (start > 0) exchange.responseHeaders.set("Content-Range", "bytes $start-${size - 1}/$size")
        // The tracker gets the resume offset before the headers go out. If no operation is stored,
        // progress is never reported.
        operation.element?.let { service.incoming.update(it, start, size, "Invio al telefono in corso") }
        exchange.sendResponseHeaders(if (start > 0) 206 else 200, if (size == 0L) -1 else size - start)
        var sent = start
        while (true) {
            authorize()
            val read = input.read(buffer); if (read < 0) break
            exchange.responseBody.write(buffer, 0, read); sent += read
            operation.element?.let { service.incoming.progress(it, sent) }
        }
        // A stream whose length differs from size fails here, after its bytes have already been
        // written.
        check(sent == size)
    }
}
