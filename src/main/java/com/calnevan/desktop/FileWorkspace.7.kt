package com.calnevan.desktop

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Semaphore

class FileWorkspace {
    private val slots: Semaphore

    fun createDirectory(relative: String, name: String, reuse: Boolean = false): Map<String, String> {
        require(name.isNotBlank() && name.length <= 180 && name == name.trim().trimEnd('.') &&
            name !in listOf(".", "..") && name.none { it.isISOControl() || it in "<>:\"/\\|?*" })
        // Windows reserved device names
        val reserved = setOf("CON", "PRN", "AUX", "NUL") + (1..9).map { "COM$it" } + (1..9).map { "LPT$it" }
        // Only the part before the first dot is checked, so "con.txt" is rejected as well.
        require(name.substringBefore('.').uppercase(Locale.ROOT) !in reserved)
        val (base, inside) = location(relative)
        val parent = resolve(base, inside)
        var target = parent.resolve(name)
        if (reuse && Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(target)) {
            check(stillShared(base))
            return mapOf("path" to (if (relative.isBlank()) "" else "$relative/") + name)
        }
        try { Files.createDirectory(target) }
        catch (_: java.nio.file.FileAlreadyExistsException) {
            // On a name clash, 8 random characters are appended. A second clash is not retried and
            // propagates.
            target = parent.resolve("$name-${randomSecret().take(8)}")
            Files.createDirectory(target)
        }
        check(stillShared(base))
        return mapOf("path" to (if (relative.isBlank()) "" else "$relative/") + target.fileName)
    }

    fun upload(
        relative: String, name: String, hash: String, input: InputStream,
        authorize: () -> Unit
    ): Map<String, Any> = upload(relative, name, hash, input, authorize, {})

    fun upload(
        relative: String, name: String, hash: String, input: InputStream,
        authorize: () -> Unit, beforeWrite: (Path) -> Unit,
        expectedSize: Long? = null, overwrite: Boolean = false
    ): Map<String, Any> {
        require(hash.matches(Regex("[a-f0-9]{64}")))
        // Names with the temp prefix are rejected so an upload cannot collide with or pose as a
        // partial file.
        require(name.isNotBlank() && name.length <= 180 && name == name.trim().trimEnd('.') &&
            name.none { it.isISOControl() || it in "<>:\"/\\|?*" } && name != "." && name != ".." &&
            !name.startsWith(".synch-part-"))
        // Windows reserved device names
        val reserved = setOf("CON", "PRN", "AUX", "NUL") + (1..9).map { "COM$it" } + (1..9).map { "LPT$it" }
        require(name.substringBefore('.').uppercase(Locale.ROOT) !in reserved)
        // Extra concurrent transfers fail at once with WorkspaceBusyException instead of waiting
        // for a slot.
        if (!slots.tryAcquire()) throw WorkspaceBusyException()
        try {
            val (base, inside) = location(relative)
            val directory = resolve(base, inside)
            require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
            beforeWrite(directory)
            authorize(); check(stillShared(base))
            // The temp file sits in the target directory, so the final move stays on one
            // filesystem. The finally block removes it on any failure and does nothing once it has
            // been moved.
            val temp = Files.createTempFile(directory, ".synch-part-", ".tmp")
            try {
                val digest = MessageDigest.getInstance("SHA-256"); var streamed = 0L
                val written = Files.newOutputStream(temp).use { output ->
                    copy(input, output) { buffer, read ->
                        streamed += read
                        // The cap is 4,294,967,296 bytes (2^32, 4 GiB), checked as each buffer
                        // arrives.
                        check(streamed <= 4_294_967_296)
                        check(expectedSize == null || streamed <= expectedSize)
                        authorize(); check(stillShared(base))
                        digest.update(buffer, 0, read)
                    }
                }
                check(expectedSize == null || written == expectedSize)
                authorize(); check(stillShared(base))
                // Resolving the path again detects a directory that was swapped or replaced while
                // the stream was being written.
                check(resolve(base, inside) == directory)
                // The checksum is only compared after the whole stream is written, and before the
                // file appears under its real name.
                require(hex(digest.digest()).sameSecret(hash)) { "Checksum mismatch" }
                val target = directory.resolve(name)
                // Overwrite may replace only a regular file, never a symbolic link or a directory.
                if (overwrite) check(!Files.isSymbolicLink(target) && (!Files.exists(target, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)))
                check(overwrite || !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) { "File già presente: confermare la sostituzione" }
                if (overwrite) Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING) else Files.move(temp, target)
                return mapOf("name" to target.fileName.toString(), "size" to written, "sha256" to hash)
            } finally { Files.deleteIfExists(temp) }
        }
        finally { slots.release() }
    }

    fun stream(
        relative: String, authorize: () -> Unit,
        respond: (Long, java.nio.channels.SeekableByteChannel, () -> Unit) -> Unit
    ) {
        if (!slots.tryAcquire()) throw WorkspaceBusyException()
        try {
            val (base, inside) = location(relative)
            val file = resolve(base, inside)
            require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            val size = Files.size(file)
            val modified = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS)
            // Empty files are refused, as are files over 4 GiB.
            require(size in 1..4_294_967_296)
            // Re-checks that the file is still shared and unchanged since it was opened
            val guard = {
                authorize()
                check(stillShared(base) && resolve(base, inside) == file && Files.size(file) == size &&
                    Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS) == modified)
            }
            // The guard runs once before opening and is also handed to the responder for later
            // re-checks.
            guard()
            Files.newByteChannel(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                respond(size, channel, guard)
            }
        } finally { slots.release() }
    }
}
