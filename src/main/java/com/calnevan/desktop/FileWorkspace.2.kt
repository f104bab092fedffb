package com.calnevan.desktop

import com.calnevan.shared.ChunkFingerprint
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Clock
import java.util.concurrent.Semaphore
import kotlin.text.Charsets

class FileWorkspace(
    private val backupClock: Clock = Clock.systemDefaultZone(),
    private val pngPreviews: Boolean = System.getProperty("os.name", "").equals("Linux", ignoreCase = true),
) {
    @Volatile private var root: Path? = null
    @Volatile private var volumes: Map<String, Path>? = null
    private val slots = Semaphore(2)

    fun getSharedPaths(): List<Path> = volumes?.values?.toList() ?: listOfNotNull(root)

    fun share(path: Path) {
        val real = path.toRealPath()
        require(Files.isDirectory(real))
        volumes = null
        root = real
    }

    fun shareComputer(mounts: List<Path> = computerVolumes()) {
        require(mounts.isNotEmpty())
        // These keys are positional, so reordering mounts changes which key names which disk.
        volumes = mounts.mapIndexed { index, mount -> "@drive-$index" to mount.toRealPath() }.toMap()
        root = null
    }

    fun shareFolders(paths: List<Path>) {
        // The key comes from the SHA-256 of the real path, so it does not depend on list order.
        // The same folder listed twice collapses to one entry.
        volumes = paths.map { it.toRealPath() }.associateBy { path ->
            val digest = MessageDigest.getInstance("SHA-256").digest(path.toString().toByteArray(Charsets.UTF_8))
            "@drive-" + hex(digest).take(16)
        }
        root = null
    }

    fun unshare() {
        volumes = null
        root = null
    }

    fun getWholeComputer(): Boolean = volumes != null

    fun getFolder(): String? = if (volumes != null) "Tutto il PC · unità e dischi" else root?.toString()

    private fun base(): Path = root ?: throw IllegalStateException("Scegli una cartella condivisa sul PC")

    private fun location(relative: String): Pair<Path, String> {
        volumes?.let { mounts ->
            val key = relative.substringBefore('/')
            // The first segment selects the mount and the rest is the path inside it:
            // "@drive-0/docs/a.txt" gives the mount for "@drive-0" and "docs/a.txt". A bare key
            // gives "".
            return mounts[key]?.to(relative.substringAfter('/', "")) ?: throw IllegalStateException("Scegli un disco")
        }
        return base() to relative
    }

    // The base must be the very path object that is still shared right now.
    internal fun stillShared(base: Path): Boolean = root === base || volumes?.values?.any { it === base } == true

    /**
     * Rejects backslashes, colons, absolute paths, "." and "..", and any ".synch-part-" segment.
     * Each step must not be a symbolic link, and the result's real path must still lie under base.
     */
    internal fun resolve(base: Path, relative: String): Path {
        require(relative.length <= 2_000 && !relative.contains('\\') && !relative.contains(':'))
        val parts = relative.split('/').filter { it.isNotEmpty() }
        require(!relative.startsWith('/') && parts.none { it == "." || it == ".." || it.startsWith(".synch-part-") })
        var path = base
        parts.forEach {
            path = path.resolve(it)
            require(!Files.isSymbolicLink(path))
        }
        // Base comes from toRealPath, so comparing the real path with it catches escapes through
        // links that the per-step check cannot see.
        require(path.normalize().startsWith(base) && path.toRealPath().startsWith(base))
        return path
    }

    fun list(relative: String, offset: Int): Map<String, Any> {
        require(offset in 0..1_000_000)
        volumes?.let { mounts ->
            if (relative.isBlank()) {
                return mapOf(
                    "label" to "Questo PC · unità e dischi", "virtualRoot" to true,
                    "entries" to mounts.map { (key, path) ->
                        mapOf("name" to path.toString(), "path" to key, "directory" to true, "size" to 0L, "modified" to 0L)
                    },
                    "nextOffset" to -1,
                )
            }
        }
        val (base, inside) = location(relative)
        val directory = resolve(base, inside)
        require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
        val entries = mutableListOf<Map<String, Any>>()
        var index = 0
        var hasMore = false
        Files.newDirectoryStream(directory).use { stream ->
            for (path in stream) {
                if (Files.isSymbolicLink(path) || path.fileName.toString().startsWith(".synch-part-")) continue
                if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue
                // Only listed entries advance index. Links, ".synch-part-" files and special files
                // never count toward offset.
                if (index++ < offset) continue
                if (entries.size >= 100) { hasMore = true; break }
                runCatching {
                    entries += mapOf(
                        "name" to path.fileName.toString(), "path" to ((if (volumes != null) relative.substringBefore('/') + "/" else "") + base.relativize(path).toString().replace('\\', '/')),
                        "modified" to Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis(),
                        "version" to Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toString(),
                        "directory" to Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS),
                        "size" to (if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) Files.size(path) else 0L),
                    )
                }
            }
        }
        // Offset 200 with a full page of 100 and more left gives 300, and -1 when none remain.
        return mapOf("label" to directory.toString(), "virtualRoot" to false, "entries" to entries, "nextOffset" to if (hasMore) offset + entries.size else -1)
    }

    fun stat(relative: String, authorize: () -> Unit): Map<String, Any> {
        authorize()
        val (base, inside) = location(relative)
        val path = resolve(base, inside)
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        // Identity check: a share, shareComputer or unshare between authorize calls replaces the
        // path objects and fails this.
        check(stillShared(base))
        authorize()
        return mapOf(
            "size" to Files.size(path),
            "modified" to Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis(),
            "scope" to base.toString(),
        )
    }

    /**
     * Any failure, including a failed scope check, yields null instead of throwing.
     */
    fun sample(relative: String, size: Long, modified: Long, authorize: () -> Unit): String? = runCatching {
        val (base, inside) = location(relative)
        val path = resolve(base, inside)
        checkScope(authorize, this, base, inside, path, size, modified)
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        ChunkFingerprint.file(path.toFile(), size) { checkScope(authorize, this, base, inside, path, size, modified) }.also {
            checkScope(authorize, this, base, inside, path, size, modified)
        }
    }.getOrNull()

}
