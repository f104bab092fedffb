/*
 * Keeps generated previews on disk under the user's home folder, one file per key, with the
 * extension taken from the media type. single runs work for the same key one caller at a time
 * within the process. read serves a cached file and updates its modification time, and write
 * replaces files atomically when it can. About every 30 seconds a write also schedules a
 * background trim that deletes the files untouched the longest until the cache fits in 512 MiB.
 */
package com.calnevan.desktop

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object GeneratedImageCache {
    val generations = AtomicLong()
    private val root = Path.of(System.getProperty("user.home"), ".synchmyfiles", "image-cache-v3")
    private val flights = ConcurrentHashMap<String, ReentrantLock>()
    private val cleaner = Executors.newSingleThreadExecutor { Thread(it, "image-cache-trim").apply { isDaemon = true } }
    /**
     * Only read and written inside the synchronized write.
     */
    private var lastTrim = 0L

    // Intra-process single-flight: callers with the same key run one at a time.
    fun <T> single(key: String, block: () -> T): T {
        val lock = flights.computeIfAbsent(key) { ReentrantLock() }
        // isLocked is only a hint for the log line; the lock below is what orders callers.
        if (lock.isLocked) println("[MEDIA] DUPLICATE_JOIN id=${key.take(12)}")
        lock.withLock { return block() }
    }

    fun read(key: String): Pair<ByteArray, String>? = runCatching {
        // Extensions are tried in order, webp, then png, then jpg, and the first valid file wins;
        // any error gives null.
        listOf("webp" to "image/webp", "png" to "image/png", "jpg" to "image/jpeg").firstNotNullOfOrNull { (ext, mime) ->
            val path = root.resolve("$key.$ext")
            // Only non-empty files up to 8 MiB are served from the cache.
            if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path).let { it in 1L..8_388_608L }) {
                // Updating the time marks the file as recently used, so the trim, which sorts by
                // modification time, keeps it longer.
                Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()))
                Files.readAllBytes(path) to mime
            } else null
        }
    }.getOrNull()

    @Synchronized
    fun write(key: String, image: Pair<ByteArray, String>) {
        runCatching {
            Files.createDirectories(root)
            // Best effort: on filesystems without POSIX permissions this fails silently.
            runCatching { Files.setPosixFilePermissions(root, PosixFilePermissions.fromString("rwx------")) }
            val ext = when (image.second) { "image/webp" -> "webp"; "image/png" -> "png"; else -> "jpg" }
            val temp = Files.createTempFile(root, "part-", ".tmp")
            try {
                Files.write(temp, image.first)
                try {
                    Files.move(temp, root.resolve("$key.$ext"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (_: AtomicMoveNotSupportedException) {
                    // Without atomic move support a plain replacing move is used.
                    Files.move(temp, root.resolve("$key.$ext"), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                Files.deleteIfExists(temp)
            }
            // Trims start at most once every 30 seconds and run on a single daemon thread, so
            // write never waits for one.
            if (System.currentTimeMillis() - lastTrim > 30_000) {
                lastTrim = System.currentTimeMillis()
                // Evict the least recently used files while the cache exceeds 512 MiB.
                cleaner.execute { runCatching {
                    var size = 0L
                    val entries = Files.list(root).use { s -> s.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }.toList() }
                        .sortedBy { Files.getLastModifiedTime(it).toMillis() }
                    entries.forEach { size += Files.size(it) }
                    // Oldest files go first, and deletion stops once the running total is 512 MiB
                    // or less.
                    entries.forEach { if (size > 512 * 1024 * 1024) { size -= Files.size(it); Files.deleteIfExists(it) } }
                }}
            }
        }
    }
}
