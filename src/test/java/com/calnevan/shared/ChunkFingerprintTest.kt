/*
 * Checks ChunkFingerprint.file against a declared size and a per-chunk callback. A 5-byte file
 * hashes whole, with its length prefixed. A 3 MiB file is sampled in 16 chunks, so changes outside
 * the samples go unseen.
 */
package com.calnevan.shared

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ChunkFingerprintTest {
    @TempDir lateinit var dir: Path

    @Test
    fun smallFilesHashWholeAndLargeOnesSampleSixteenChunks() {
        val small = dir.resolve("small").also { Files.writeString(it, "hello") }.toFile()
        // ByteBuffer writes the length as an 8-byte big-endian long before the content.
        val whole = MessageDigest.getInstance("SHA-256").run { update(ByteBuffer.allocate(8).putLong(5).array()); digest("hello".toByteArray()) }
        assertEquals(whole.joinToString("") { "%02x".format(it) }, ChunkFingerprint.file(small, 5) {})
        // Declaring more bytes than the file holds throws EOFException.
        assertThrows<EOFException> { ChunkFingerprint.file(small, 6) {} }

        val bytes = Random(1).nextBytes(3 * 1024 * 1024); val big = dir.resolve("big"); Files.write(big, bytes)
        var checks = 0
        val original = ChunkFingerprint.file(big.toFile(), bytes.size.toLong()) { checks++ }
        assertEquals(16, checks)
        // Byte 100,000 lies outside every sampled chunk, so the fingerprint stays the same; the
        // last byte lies inside one.
        bytes[100_000]++; Files.write(big, bytes)
        assertEquals(original, ChunkFingerprint.file(big.toFile(), bytes.size.toLong()) {})
        bytes[bytes.size - 1]++; Files.write(big, bytes)
        assertNotEquals(original, ChunkFingerprint.file(big.toFile(), bytes.size.toLong()) {})
        // error() throws IllegalStateException, and the callback's exception propagates out of
        // file.
        assertThrows<IllegalStateException> { ChunkFingerprint.file(big.toFile(), bytes.size.toLong()) { error("revoked") } }
    }
}
