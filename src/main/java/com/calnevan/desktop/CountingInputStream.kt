/*
 * Wraps an input stream so that every byte read adds to a counter and reports the running total as
 * progress for one transfer on the service's incoming tracker. The counter is a Ref supplied by
 * the caller, so the caller can still read the total after the stream is done.
 */
package com.calnevan.desktop

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

import kotlin.jvm.internal.Ref

private class CountingInputStream(
    private val received: Ref.LongRef,
    private val service: PairingService,
    private val transfer: String,
    input: InputStream
) : FilterInputStream(input) {
    /**
     * Only positive counts are added and reported, so end of stream (-1) or a zero-length read
     * leaves the total unchanged and sends no progress.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = `in`.read(buffer, offset, length).also { count ->
        if (count > 0) received.element += count
        if (count > 0) service.incoming.progress(transfer, received.element)
    }
    @Throws(IOException::class)
    override fun read(): Int = `in`.read().also { value ->
        if (value >= 0) service.incoming.progress(transfer, ++received.element)
    }
}
