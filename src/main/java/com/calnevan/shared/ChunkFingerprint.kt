package com.calnevan.shared

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * The "sample-v1" fingerprint, computed the same way on the phone and on the PC to tell whether
 * two files of equal size hold the same content without reading them whole.
 *
 * SHA-256 over: the size as 8 bytes big-endian, then [CHUNKS] chunks of [CHUNK_BYTES] bytes (the
 * whole file when it is no longer than CHUNKS × CHUNK_BYTES), chunk i starting at
 * (size - CHUNK_BYTES) × i / (CHUNKS - 1), so the first chunk opens the file and the last one
 * ends it. The result is 64 lowercase hex characters.
 */
object ChunkFingerprint {
    const val CHUNKS = 16
    const val CHUNK_BYTES = 64 * 1024

    /** [check] runs before each read, so it can stop the work by throwing. */
    fun file(file: File, size: Long, check: () -> Unit): String {
        require(size >= 0)
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(ByteBuffer.allocate(8).putLong(size).array())
        val buffer = ByteArray(CHUNK_BYTES)
        RandomAccessFile(file, "r").use { input ->
            val whole = size <= CHUNKS.toLong() * CHUNK_BYTES
            val reads = if (whole) ((size + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt() else CHUNKS
            for (index in 0 until reads) {
                val start = if (whole) index.toLong() * CHUNK_BYTES else (size - CHUNK_BYTES) * index / (CHUNKS - 1)
                val length = minOf(CHUNK_BYTES.toLong(), size - start).toInt()
                check()
                input.seek(start)
                // A file shorter than size ends the read early and throws EOFException.
                input.readFully(buffer, 0, length)
                digest.update(buffer, 0, length)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
