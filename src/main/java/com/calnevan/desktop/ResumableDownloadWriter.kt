/*
 * Sends an input stream as the HTTP response, resuming from an offset only when If-Range matches
 * the hash ETag, and reports progress to the service's incoming tracker. The operation id is
 * stored in the shared reference before the headers are sent.
 */
package com.calnevan.desktop

import com.sun.net.httpserver.HttpExchange

import java.io.InputStream

import kotlin.jvm.internal.Ref

private class ResumableDownloadWriter(
    private val exchange: HttpExchange,
    private val operation: Ref.ObjectRef<String>,
    private val service: PairingService
) : (Long, String, InputStream) -> Unit {
    override fun invoke(size: Long, hash: String, input: InputStream) {
        // Only an open-ended "bytes=N-" range with 0 < N < size and a matching If-Range resumes
        // the transfer; anything else restarts at 0.
        val requested = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").matchEntire(it)?.groupValues?.get(1)?.toLongOrNull() }
            ?.takeIf { it > 0L && it < size && exchange.requestHeaders.getFirst("If-Range") == "\"$hash\"" } ?: 0L
        val buffer = ByteArray(64 * 1024)
        var skipped = 0L
        // The input cannot seek, so the prefix is read and thrown away.
        while (skipped < requested) {
            val count = input.read(buffer, 0, minOf(buffer.size.toLong(), requested - skipped).toInt())
            check(count > 0)
            skipped += count
        }
        exchange.responseHeaders.set("Content-Type", "application/octet-stream")
        exchange.responseHeaders.set("X-Content-SHA256", hash)
        exchange.responseHeaders.set("X-File-Size", size.toString())
        exchange.responseHeaders.set("ETag", "\"$hash\"")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        if (requested > 0) exchange.responseHeaders.set("Content-Range", "bytes $requested-${size - 1}/$size")
        operation.element = service.incoming.start("Invio al telefono", size, "Invio autorizzato dal telefono")
        // Size 0 maps to -1 because sendResponseHeaders treats 0 as chunked. For example, size
        // 1000 resumed at 400 declares 600 bytes.
        exchange.sendResponseHeaders(if (requested > 0) 206 else 200, if (size == 0L) -1 else size - requested)
        var sent = requested
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            exchange.responseBody.write(buffer, 0, read)
            sent += read
            service.incoming.progress(operation.element!!, sent)
        }
        check(sent == size)
    }
}
