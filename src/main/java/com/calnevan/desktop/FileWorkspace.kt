/*
 * Lets callers browse, read, write, preview and back up files under directories the user has
 * chosen to share: either one folder, or a set of drives or folders addressed by "@drive-" keys.
 * Every operation turns a slash-separated relative path into a real path through location and
 * resolve, which reject traversal, symbolic links and ".synch-part-" temporary names. Each
 * operation then repeats authorize and stillShared checks before, during and after its I/O, so
 * losing permission or unsharing stops the work. Upload, stream, download and backup compete for
 * four transfer permits taken without waiting. Previews pass through a chain of WebP, PNG and JPEG
 * encoders, and a backup writes an inventory, a ZIP and a checksum file as ".synch-part-"
 * temporaries before it verifies the archive and moves it into place.
 */
package com.calnevan.desktop

import com.calnevan.shared.ChunkFingerprint
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.SeekableByteChannel
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageReader
import javax.imageio.ImageWriteParam
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Builds the candidate drive list from the file system roots plus every directory under the usual
 * mount containers on macOS and Linux; other systems get only the roots.
 */
fun computerVolumes(): List<Path> {
    val roots = File.listRoots().map(File::toPath).toMutableList()
    // A lowercased os.name containing "mac" or "linux" selects the containers; anything else adds
    // none.
    val system = System.getProperty("os.name").lowercase()
    val containers = when {
        "mac" in system -> listOf("/Volumes")
        "linux" in system -> listOf("/media", "/mnt", "/run/media")
        else -> emptyList()
    }
    containers.forEach { container ->
        val path = Path.of(container)
        // A container that cannot be listed is skipped by runCatching, keeping any mounts already
        // added from it.
        if (Files.isDirectory(path)) runCatching {
            Files.newDirectoryStream(path).use { entries ->
                entries.filter(Files::isDirectory).forEach { mount ->
                    roots.add(mount)
                    // For these two containers the code adds each child directory and also every
                    // directory one level inside it.
                    if (container == "/media" || container == "/run/media") {
                        runCatching {
                            Files.newDirectoryStream(mount).use { nested ->
                                nested.filter(Files::isDirectory).forEach(roots::add)
                            }
                        }
                    }
                }
            }
        }
    }
    // Duplicates are removed in first-seen order and unreadable entries dropped, so the list can
    // be empty, which shareComputer then rejects.
    return roots.distinct().filter(Files::isReadable)
}

/**
 * Holds the current sharing mode and runs every file operation against it. backupClock only stamps
 * backup archive names; pngPreviews defaults to true only when os.name equals Linux ignoring case,
 * and it steers previews toward PNG output.
 */
class FileWorkspace(
    private val backupClock: Clock = Clock.systemDefaultZone(),
    private val pngPreviews: Boolean = System.getProperty("os.name", "").equals("Linux", ignoreCase = true),
) {
    /**
     * Single-folder mode: the shared directory as a real path. After any share call at most one of
     * root and volumes is non-null, and both null means nothing is shared.
     */
    @Volatile private var root: Path? = null
    @Volatile private var volumes: Map<String, Path>? = null
    /**
     * Four fair permits cap concurrent uploads, streams, downloads and backups; callers use
     * tryAcquire and throw WorkspaceBusyException instead of queuing when none is free.
     */
    private val slots = Semaphore(4, true)

    /**
     * The mounted drives, the single root, or an empty list when nothing is shared.
     */
    val sharedPaths: List<Path> get() = volumes?.values?.toList() ?: listOfNotNull(root)

    /**
     * Switches to single-folder mode. toRealPath resolves links and throws for a missing path, and
     * a non-directory fails require before any state changes.
     */
    fun share(path: Path) {
        val real = path.toRealPath()
        require(Files.isDirectory(real))
        // Clearing volumes also invalidates every base captured under the previous mode, because
        // stillShared matches bases by identity.
        volumes = null
        root = real
    }

    fun shareComputer(mounts: List<Path> = computerVolumes()) {
        require(mounts.isNotEmpty())
        volumes = mounts.mapIndexed { index, mount -> "@drive-$index" to mount.toRealPath() }.toMap()
        root = null
    }

    fun shareFolders(paths: List<Path>) {
        volumes = paths.map { it.toRealPath() }.associateBy { path ->
            val digest = MessageDigest.getInstance("SHA-256").digest(path.toString().toByteArray(Charsets.UTF_8))
            "@drive-" + hex(digest).take(16)
        }
        root = null
    }

    /**
     * Leaves neither mode active, so later path operations fail in base() with
     * IllegalStateException.
     */
    fun unshare() {
        volumes = null
        root = null
    }

    /**
     * True for any multi-drive mode, including lists from shareFolders.
     */
    val wholeComputer: Boolean get() = volumes != null

    /**
     * Multi-drive mode always yields a fixed display label, even for shareFolders; otherwise this
     * is the root path or null.
     */
    val folder: String? get() = if (volumes != null) "Tutto il PC · unità e dischi" else root?.toString()

    /**
     * Reached only in single-folder mode; the message asks the user to pick a shared folder.
     */
    private fun base(): Path = root ?: throw IllegalStateException("Scegli una cartella condivisa sul PC")

    private fun location(relative: String): Pair<Path, String> {
        volumes?.let { mounts ->
            val key = relative.substringBefore('/')
            return mounts[key]?.to(relative.substringAfter('/', "")) ?: throw IllegalStateException("Scegli un disco")
        }
        return base() to relative
    }

    // The base must be the very path object that is still shared right now.
    internal fun stillShared(base: Path): Boolean = root === base || volumes?.values?.any { it === base } == true

    /**
     * Walks the inside part one segment at a time from base and returns the path, which must
     * exist. Input is capped at 2000 characters and may not contain backslashes or colons, so
     * Windows separators and drive letters cannot hide inside a segment.
     */
    internal fun resolve(base: Path, relative: String): Path {
        require(relative.length <= 2_000 && !relative.contains('\\') && !relative.contains(':'))
        // Empty segments are dropped, so "a//b" and "a/b/" resolve like "a/b", and an empty string
        // resolves to base itself.
        val parts = relative.split('/').filter { it.isNotEmpty() }
        // Refuses absolute paths, "." and ".." segments, and any segment naming a ".synch-part-"
        // temporary file.
        require(!relative.startsWith('/') && parts.none { it == "." || it == ".." || it.startsWith(".synch-part-") })
        var path = base
        parts.forEach {
            path = path.resolve(it)
            // Every intermediate component is tested, not only the last, so a link anywhere along
            // the path fails.
            require(!Files.isSymbolicLink(path))
        }
        // Both the lexical and the real path must stay under base; toRealPath also throws when the
        // target does not exist.
        require(path.normalize().startsWith(base) && path.toRealPath().startsWith(base))
        return path
    }

    /**
     * Returns one page of at most 100 entries of a shared directory, or, in multi-drive mode with
     * a blank path, the drives as a virtual root. The offset counts only eligible entries, in the
     * order the directory stream yields them.
     */
    fun list(relative: String, offset: Int): Map<String, Any> {
        // Limits how far into a directory a caller can ask the listing to skip.
        require(offset in 0..1_000_000)
        volumes?.let { mounts ->
            if (relative.isBlank()) {
                // Each drive is shown by its real path but addressed by its key, with zero size
                // and time; nextOffset -1 means there is no further page.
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
        // The resolved path must itself be a directory, not a link to one.
        require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
        val entries = mutableListOf<Map<String, Any>>()
        var index = 0
        var hasMore = false
        Files.newDirectoryStream(directory).use { stream ->
            for (path in stream) {
                // Links and the class's own temporary files are hidden and do not count toward the
                // offset.
                if (Files.isSymbolicLink(path) || path.fileName.toString().startsWith(".synch-part-")) continue
                // Anything that is neither a plain directory nor a regular file is hidden as well.
                if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) continue
                // Example: offset 100 skips the first 100 eligible entries, collects the next 100,
                // and a further eligible entry sets hasMore.
                if (index++ < offset) continue
                if (entries.size >= 100) { hasMore = true; break }
                // An entry whose attributes cannot be read is left out without failing the page.
                runCatching {
                    // Paths are rebuilt relative to the base with forward slashes, and in
                    // multi-drive mode the request's drive key is put back in front, so the value
                    // can be passed straight back into these methods. "modified" is milliseconds
                    // while "version" is the full timestamp text.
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
        // nextOffset is offset plus the entries returned, such as 100 + 100 = 200, or -1 on the
        // last page.
        return mapOf("label" to directory.toString(), "virtualRoot" to false, "entries" to entries, "nextOffset" to if (hasMore) offset + entries.size else -1)
    }

    /**
     * Returns size, modification time and the base path string of one regular file. authorize runs
     * before resolution and again after the sharing check, so permission revoked during resolution
     * still fails the call.
     */
    fun stat(relative: String, authorize: () -> Unit): Map<String, Any> {
        authorize()
        val (base, inside) = location(relative)
        val path = resolve(base, inside)
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        check(stillShared(base))
        authorize()
        return mapOf(
            "size" to Files.size(path),
            "modified" to Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis(),
            "scope" to base.toString(),
        )
    }

    /**
     * Computes a ChunkFingerprint of the file, or returns null on any failure, including a failed
     * authorize or a size or millisecond modification time that no longer matches the caller's
     * values.
     */
    fun sample(relative: String, size: Long, modified: Long, authorize: () -> Unit): String? = runCatching {
        val (base, inside) = location(relative)
        val path = resolve(base, inside)
        checkScope(authorize, base, inside, path, size, modified)
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        // checkScope is passed to ChunkFingerprint.file as its callback and is run once more on
        // the result before it is returned.
        ChunkFingerprint.file(path.toFile(), size) { checkScope(authorize, base, inside, path, size, modified) }.also {
            checkScope(authorize, base, inside, path, size, modified)
        }
    }.getOrNull()


    // Halves the image until its PNG encoding fits the preview size limit.
    private fun boundedPng(original: BufferedImage): ByteArray {
        // Each round encodes the current image; a PNG over 2 MiB makes the next round use a
        // bilinear copy at half width and height, never below 1 pixel. Example: 4000x3000 goes to
        // 2000x1500, then 1000x750, until the encoding fits.
        var image = original
        try {
            while (true) {
                val output = ByteArrayOutputStream()
                // Fails when ImageIO has no PNG writer for this image type.
                check(ImageIO.write(image, "png", output))
                val bytes = output.toByteArray()
                if (bytes.size <= 2 * 1024 * 1024) return bytes
                val next = BufferedImage(max(1, image.width / 2), max(1, image.height / 2), BufferedImage.TYPE_INT_ARGB)
                val graphics = next.createGraphics()
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                graphics.drawImage(image, 0, 0, next.width, next.height, null)
                graphics.dispose()
                // Intermediate copies are flushed as soon as they are replaced; the caller's
                // original is never flushed here.
                if (image !== original) image.flush()
                image = next
            }
        } finally {
            // Releases the last intermediate on both return and exception.
            if (image !== original) image.flush()
        }
    }

    /**
     * Renders a WebP through Skia into a PNG at most edge pixels on its longer side. Returns null
     * on any failure, including files over 20 MiB or over 24 million pixels by their header.
     */
    private fun webpAsPng(source: Path, edge: Int): ByteArray? = runCatching {
        check(Files.size(source) <= 20 * 1024 * 1024L)
        val dimensions = imageDimensions(source, "webp")
        // Dimensions come from the WebP header without decoding, so oversized images are turned
        // away before Skia allocates them.
        check(dimensions != null && dimensions.first.toLong() * dimensions.second <= 24_000_000L)
        val (width, height) = dimensions
        // The scale never enlarges: 4000x3000 with edge 1280 gives 0.32 and a 1280x960 output,
        // while 800x600 stays 800x600.
        val scale = min(1.0, edge.toDouble() / max(width, height))
        val w = max(1, (width * scale).toInt())
        val h = max(1, (height * scale).toInt())
        // Skia decodes from the whole file read into memory, which the 20 MiB cap bounds.
        Image.makeFromEncoded(Files.readAllBytes(source)).use { image ->
            Surface.makeRasterN32Premul(w, h).use { output ->
                output.canvas.drawImageRect(image, Rect.makeWH(w.toFloat(), h.toFloat()))
                output.makeImageSnapshot().use { snapshot ->
                    snapshot.encodeToData(EncodedImageFormat.PNG)?.use { data ->
                        val bytes = data.bytes
                        // Skia's PNG is kept when it fits 2 MiB; otherwise it is decoded with
                        // ImageIO and halved by boundedPng.
                        if (bytes.size <= 2 * 1024 * 1024) bytes
                        else {
                            // This return leaves webpAsPng entirely, giving no preview.
                            val decoded = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
                            try { boundedPng(decoded) } finally { decoded.flush() }
                        }
                    }
                }
            }
        }
    }.getOrNull()

    /**
     * Returns preview bytes and media type for a supported image, or null for other extensions.
     * ImagePreviewLoader does the work inside ImageWorkScheduler.run under a key derived from the
     * file version, and the result is returned only after access, sharing, file identity and
     * attributes are checked again.
     */
    fun imagePreview(relative: String, edge: Int, authorize: () -> Unit): Pair<ByteArray, String>? {
        require(edge in 64..2560)
        val (base, inside) = location(relative)
        val source = resolve(base, inside)
        // Extensions are matched case-insensitively after the last dot; a name without a dot gets
        // an empty extension and is rejected.
        val supported = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "arw", "cr2", "cr3", "nef", "dng", "raf", "orf", "rw2")
        val extension = source.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Unsupported names return before authorize runs.
        if (extension !in supported) return null
        authorize()
        check(stillShared(base))
        require(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
        // Attributes read without following links fix the file version the preview must match.
        val attributes = Files.readAttributes(source, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        // Key identifying this file version and preview size
        val descriptor = listOf("v3", base, source, attributes.size(), attributes.lastModifiedTime(), attributes.fileKey(), edge, pngPreviews).joinToString("|").toByteArray(Charsets.UTF_8)
        // The descriptor is hashed to a 64-digit hex key, so any change in size, modification
        // time, file key, edge, pngPreviews or the "v3" tag gives a different key.
        val key = hex(MessageDigest.getInstance("SHA-256").digest(descriptor))
        // The first argument is true for edges of 1280 and up. When the loader returns null the
        // let yields null, and so does the call.
        return ImageWorkScheduler.run(edge >= 1_280, task@{
            ImagePreviewLoader(key, source, attributes, edge, this, relative, authorize, base, inside)()?.let { (bytes, mediaType) ->
                authorize()
                check(stillShared(base))
                val after = resolve(base, inside)
                // The file must still be the same file, with the size, modification time and file
                // key read before the work, so a replaced or rewritten file throws instead of
                // returning a preview of old content.
                require(Files.isSameFile(after, source) && setOf(attributes.size(), attributes.lastModifiedTime(), attributes.fileKey()) == setOf(Files.size(after), Files.getAttribute(after, "lastModifiedTime", LinkOption.NOFOLLOW_LINKS), Files.getAttribute(after, "fileKey", LinkOption.NOFOLLOW_LINKS)))
                return@task bytes to mediaType
            }
        })
    }

    /**
     * Builds a preview directly. It tries a Skia PNG for WebP when PNG previews are on and the
     * WebP setup check fails, then the external WebP encoder, then an ImageIO decode re-encoded as
     * WebP, JPEG or PNG. Returns null when no step gives an acceptable result.
     */
    internal fun generateImagePreview(relative: String, edge: Int, authorize: () -> Unit): Pair<ByteArray, String>? {
        require(edge in 64..2560)
        try {
            val (base, inside) = location(relative)
            val source = resolve(base, inside)
            require(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
            val extension = source.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)
            val supported = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "arw", "cr2", "cr3", "nef", "dng", "raf", "orf", "rw2")
            if (extension !in supported) return null
            authorize()
            check(stillShared(base))
            // Taken only for a .webp source with pngPreviews, on a non-Linux system or when
            // WebpSetup.available() is false. After conversion the checks and resolve run again,
            // so a file moved or unshared meanwhile throws.
            if (pngPreviews && extension == "webp" && (!System.getProperty("os.name", "").equals("Linux", ignoreCase = true) || !WebpSetup.available())) return webpAsPng(source, edge)?.also { authorize(); check(stillShared(base)); resolve(base, inside) }?.let { it to "image/png" }
            if (extension == "webp") {
                // Quality and encoder method by edge: 64 gives (35, 0), 256 gives (65, 2), and any
                // other edge (85, 4).
                val options = when (edge) {
                    64 -> 35 to 0
                    256 -> 65 to 2
                    else -> 85 to 4
                }
                // Output is rejected above 8 MiB for edges of 1280 or more and above 2 MiB
                // otherwise; a failed or rejected WebP source returns null here without trying
                // ImageIO.
                return encodeWebp(source, extension, edge, options.first, options.second)?.takeIf { it.size <= if (edge >= 1_280) 8 * 1024 * 1024 else 2 * 1024 * 1024 }?.also { authorize(); check(stillShared(base)); resolve(base, inside) }?.let { it to "image/webp" }
            }
            // For non-WebP sources the external encoder is tried only for edges 64, 256 and 1280
            // or more, and only with PNG previews off or on Linux with WebpSetup available; &&
            // binds tighter than ||. Edge 64 uses quality 35 and method 0, edge 1600 uses 85 and
            // 2, and a null result falls through to ImageIO.
            if ((!pngPreviews || System.getProperty("os.name", "").equals("Linux", ignoreCase = true) && WebpSetup.available()) && (edge >= 1_280 || edge == 64 || edge == 256)) encodeWebp(source, extension, edge, if (edge >= 1_280) 85 else if (edge == 64) 35 else 65, if (edge == 64) 0 else 2)?.also { authorize(); check(stillShared(base)); resolve(base, inside) }?.let { return it to "image/webp" }
            // The first reader ImageIO finds decides the format; no reader means null.
            return ImageIO.createImageInputStream(Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS))?.use { stream ->
                val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return@use null
                try {
                    reader.setInput(stream)
                    val width = reader.getWidth(0)
                    val height = reader.getHeight(0)
                    // Non-positive sizes and images over one billion pixels are refused before
                    // decoding.
                    if (width <= 0 || height <= 0 || width.toLong() * height > 1_000_000_000L) return@use null
                    // Subsampling reads every n-th pixel, so decode memory follows the preview
                    // size: 6000x4000 with edge 256 gives n = ceil(6000 / 256) = 24 and about
                    // 250x167 pixels.
                    val sample = max(1, ceil(max(width, height).toDouble() / edge).toInt())
                    val read = reader.defaultReadParam
                    read.setSourceSubsampling(sample, sample, 0, 0)
                    reader.read(0, read)?.let { image ->
                        val oriented = ImageOrientation.apply(image, if (extension == "jpg" || extension == "jpeg") ImageOrientation.jpeg(source) else 1)
                        // Decoding can take long, so access, sharing and the path are checked
                        // again before encoding.
                        authorize()
                        check(stillShared(base))
                        resolve(base, inside)
                        // With PNG previews off a Skia WebP is tried first, via an in-memory PNG
                        // because Skia decodes from encoded bytes. It is kept within 8 MiB for
                        // edges of 1280 or more, or 512 KiB otherwise.
                        if (!pngPreviews) {
                            val webp = runCatching {
                                val png = ByteArrayOutputStream().also { ImageIO.write(oriented, "png", it) }.toByteArray()
                                Image.makeFromEncoded(png).use { encoded -> encoded.encodeToData(EncodedImageFormat.WEBP, if (edge >= 1_280) 85 else 65)?.use { it.bytes } }
                            }.getOrNull()
                            if (webp != null && webp.size <= if (edge >= 1_280) 8 * 1024 * 1024 else 512 * 1024) {
                                authorize()
                                check(stillShared(base))
                                oriented.flush()
                                return webp to "image/webp"
                            }
                        }
                        // JPEG is chosen when PNG previews are off, unless the source is a PNG
                        // with alpha; with them on, output is always PNG. An opaque PNG becomes
                        // JPEG, a transparent one stays PNG.
                        val format = when {
                            !pngPreviews && (extension != "png" || !oriented.colorModel.hasAlpha()) -> "jpg"
                            else -> "png"
                        }
                        // With pngPreviews on, the PNG branch shrinks the image through
                        // boundedPng; otherwise ImageIO writes it at its decoded size.
                        val output = ByteArrayOutputStream()
                        if (format == "jpg") {
                            // JPEG has no alpha, so the image is first drawn over a white
                            // background.
                            val flattened = BufferedImage(oriented.width, oriented.height, BufferedImage.TYPE_INT_RGB)
                            val graphics = flattened.createGraphics()
                            graphics.color = Color.WHITE
                            graphics.fillRect(0, 0, flattened.width, flattened.height)
                            graphics.drawImage(oriented, 0, 0, null)
                            graphics.dispose()
                            // The first registered JPEG writer is used; first() throws when there
                            // is none.
                            val writer = ImageIO.getImageWritersByFormatName("jpg").asSequence().first()
                            try {
                                ImageIO.createImageOutputStream(output).use { target ->
                                    writer.output = target
                                    val encodeParam = writer.defaultWriteParam
                                    encodeParam.compressionMode = ImageWriteParam.MODE_EXPLICIT
                                    // Fixed quality 0.82 in explicit compression mode.
                                    encodeParam.compressionQuality = 0.82f
                                    writer.write(null, IIOImage(flattened, null, null), encodeParam)
                                }
                            } finally { writer.dispose(); flattened.flush() }
                        } else if (pngPreviews) output.write(boundedPng(oriented)) else ImageIO.write(oriented, format, output)
                        oriented.flush()
                        val bytes = output.toByteArray()
                        // Whatever the format, output over 2 MiB gives no preview.
                        if (bytes.size > 2 * 1024 * 1024) return null
                        bytes to if (format == "jpg") "image/jpeg" else "image/png"
                    }
                } finally {
                    reader.dispose()
                }
            }
        } finally {
            // Runs on every exit, including early returns and exceptions.
            ImageWorkScheduler.check()
        }
    }


    // Encodes a WebP thumbnail with the external encoder, falling back to Skia when the encoder
    // cannot be started. The temporary files are removed on every path.
    private fun encodeWebp(source: Path, extension: String, edge: Int, quality: Int, method: Int): ByteArray? {
        // Each call gets its own temporary directory, so concurrent encodes never share the
        // intermediate PNG or output names.
        val temporary = Files.createTempDirectory("synchmyfiles-thumb-")
        val png = temporary.resolve("source.png")
        val output = temporary.resolve("thumbnail.webp")
        return try {
            // NativePhotoThumbnail.create gets the source, edge and PNG path; when it returns
            // true, that PNG becomes the encoder input.
            val nativeDecoded = NativePhotoThumbnail.create(source, edge, png)
            val input = when {
                nativeDecoded -> png
                // These formats are passed to the encoder as the source file itself.
                extension in setOf("jpg", "jpeg", "png", "webp") -> source
                else -> {
                    // Other extensions, such as BMP, GIF or the raw formats, are decoded
                    // subsampled to about edge pixels and saved as PNG; a missing reader, invalid
                    // size or failed write returns null.
                    Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS).use { raw ->
                        ImageIO.createImageInputStream(raw)?.use { stream ->
                            val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull()
                                ?: return null
                            try {
                                reader.input = stream
                                val width = reader.getWidth(0)
                                val height = reader.getHeight(0)
                                if (width <= 0 || height <= 0 || width.toLong() * height > 1_000_000_000L) return null
                                val subsampling = max(
                                    1,
                                    ceil(max(width, height).toDouble() / edge).toInt()
                                )
                                reader.read(0, reader.defaultReadParam.apply {
                                    setSourceSubsampling(subsampling, subsampling, 0, 0)
                                })
                            } finally {
                                reader.dispose()
                            }
                        }
                    }?.let { sampled ->
                        try {
                            if (!ImageIO.write(sampled, "png", png.toFile())) return null
                        } finally {
                            sampled.flush()
                        }
                        png
                    } ?: return null
                }
            }
            val encoder = webpEncoderCommand()
            // For a native PNG the format is "png", otherwise the source extension, which only
            // matters for WebP, where the header is parsed directly.
            var imageSize = imageDimensions(input, if (nativeDecoded) "png" else extension) ?: return null
            if (imageSize.first.toLong() * imageSize.second > 1_000_000_000L) return null
            // Large sources are subsampled and turned upright before they reach the encoder.
            val thumbnailInput = if (
                !nativeDecoded && imageSize.first.toLong() * imageSize.second > edge.toLong() * edge * 4L &&
                extension in setOf("jpg", "jpeg", "png", "bmp", "gif")
            ) {
                // Only plain formats larger than four times edge squared are pre-shrunk. A
                // 4000x3000 JPEG with edge 256 exceeds 262,144 pixels, is read with subsampling 16
                // to about 250x188 and oriented, and imageSize is updated so the resize arguments
                // use the smaller size.
                Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS).use { raw ->
                    ImageIO.createImageInputStream(raw).use { stream ->
                        val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull()
                            ?: return null
                        try {
                            reader.input = stream
                            val subsampling = max(
                                1,
                                ceil(max(imageSize.first, imageSize.second).toDouble() / edge).toInt()
                            )
                            val sampled = reader.read(0, reader.defaultReadParam.apply {
                                setSourceSubsampling(subsampling, subsampling, 0, 0)
                            })
                            val oriented = ImageOrientation.apply(
                                sampled,
                                if (extension in setOf("jpg", "jpeg")) ImageOrientation.jpeg(source) else 1
                            )
                            try {
                                check(ImageIO.write(oriented, "png", png.toFile()))
                                imageSize = oriented.width to oriented.height
                            } finally {
                                oriented.flush()
                            }
                            png
                        } finally {
                            reader.dispose()
                        }
                    }
                }
            } else {
                input
            }
            val imageWidth = imageSize.first
            val imageHeight = imageSize.second
            // The longer side gets the edge and the other is passed as 0: 1920x1080 gives "-resize
            // 256 0", 1080x1920 gives "-resize 0 256", and a square image uses width.
            val resizeWidth = if (imageWidth >= imageHeight) edge else 0
            val resizeHeight = if (imageHeight > imageWidth) edge else 0
            // A failure to start, such as a missing encoder command, yields null and leads to the
            // Skia fallback below.
            val process = runCatching {
                ProcessBuilder(
                    encoder, "-quiet", "-metadata", "exif", "-m", method.toString(),
                    "-q", quality.toString(), "-resize", resizeWidth.toString(), resizeHeight.toString(),
                    thumbnailInput.toString(), "-o", output.toString()
                )
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
            }.getOrNull()
            if (process == null) {
                // The fallback only re-encodes a temporary PNG written by this method, never the
                // original source, and only up to 32 MiB; otherwise there is no preview.
                return if (thumbnailInput != source && Files.size(thumbnailInput) <= 33_554_432L) {
                    val decoded = Files.readAllBytes(thumbnailInput)
                    Image.makeFromEncoded(decoded).use { image ->
                        image.encodeToData(EncodedImageFormat.WEBP, quality)?.use { it.bytes }
                    }
                } else {
                    null
                }
            }
            val encodingStarted = System.nanoTime()
            // The running process is registered with ImageWorkScheduler and cleared again in the
            // finally below.
            ImageWorkScheduler.process(process)
            val finished = try {
                // Polls every 50 ms until a 10 second deadline, calling ImageWorkScheduler.check
                // between polls so its exception can end the wait; the finally still destroys the
                // process.
                val deadline = System.nanoTime() + 10_000_000_000L
                var exited = false
                do {
                    exited = process.waitFor(50, TimeUnit.MILLISECONDS)
                    if (!exited) ImageWorkScheduler.check()
                } while (!exited && System.nanoTime() <= deadline)
                // A process still running at the deadline is killed and the method returns null.
                if (!exited) process.destroyForcibly()
                exited
            } finally {
                process.destroy()
                ImageWorkScheduler.process(null)
            }
            if (!finished) return null
            ImageWorkScheduler.check()
            println("[MEDIA] WEBP_ENCODE edge=$edge quality=$quality elapsedMs=${(System.nanoTime() - encodingStarted) / 1_000_000}")
            // A non-zero exit or a missing output file means no preview.
            if (process.exitValue() != 0 || !Files.isRegularFile(output)) return null
            val bytes = Files.readAllBytes(output)
            val limit = if (edge >= 1280) 8 * 1024 * 1024 else 512 * 1024
            // Output is rejected below 12 bytes, above 8 MiB for edges of 1280 or more or 512 KiB
            // otherwise, and unless it starts with "RIFF" and has "WEBP" at offset 8.
            when {
                bytes.size < 12 || bytes.size > limit -> null
                String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                    String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> bytes
                else -> null
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers still see the interruption after the null
            // result.
            Thread.currentThread().interrupt()
            null
        } catch (error: WorkspaceBusyException) {
            // WorkspaceBusyException passes through; every other exception becomes null.
            throw error
        } catch (e: Exception) {
            null
        } finally {
            // Files are deleted before their directory, and each delete runs on its own so one
            // failure doesn't skip the rest.
            runCatching { Files.deleteIfExists(png) }
            runCatching { Files.deleteIfExists(output) }
            runCatching { Files.deleteIfExists(temporary) }
        }
    }


    /**
     * Reads only width and height, without decoding pixels. WebP is parsed from its first 64 bytes
     * by chunk type, with null for unknown chunks or non-positive sizes; other formats ask the
     * first ImageIO reader.
     */
    private fun imageDimensions(image: Path, extension: String): Pair<Int, Int>? {
        if (extension == "webp") {
            // Width and height are read straight from the RIFF/WebP chunk header.
            return runCatching {
                val header = Files.newInputStream(image, LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(64) }
                // Thirty bytes cover the deepest offset read below, 29.
                if (header.size < 30) return null
                if (String(header, 0, 4, Charsets.US_ASCII) != "RIFF" ||
                    String(header, 8, 4, Charsets.US_ASCII) != "WEBP"
                ) return null
                // The four bytes at offset 12 name the first chunk; VP8X stores the canvas size as
                // 24-bit values at offsets 24 and 27, one less than the real size.
                when (String(header, 12, 4, Charsets.US_ASCII)) {
                    "VP8X" -> (1 + u24(header, 24)) to (1 + u24(header, 27))
                    "VP8L" -> {
                        // Lossless streams must carry the expected byte at offset 20; width and
                        // height are 14-bit fields packed across offsets 21 to 24, each stored
                        // minus one. Example: b1 = 0xFF and b2 = 0x03 give width 1 + (255 or 3 shl
                        // 8) = 1024.
                        if (header.size < 25 || header[20].toInt() != 0x2f) return null
                        val b1 = header[21].toInt() and 0xff
                        val b2 = header[22].toInt() and 0xff
                        val b3 = header[23].toInt() and 0xff
                        val b4 = header[24].toInt() and 0xff
                        (1 + (b1 or ((b2 and 0x3f) shl 8))) to
                            (1 + ((b2 shr 6) or (b3 shl 2) or ((b4 and 0x0f) shl 10)))
                    }
                    "VP8 " -> {
                        // Lossy streams must carry the expected three bytes at offsets 23 to 25;
                        // width and height are the low 14 bits of the little-endian values at 26
                        // and 28, with nothing added.
                        if (header.size < 30 ||
                            (header[23].toInt() and 0xff) != 0x9d ||
                            (header[24].toInt() and 0xff) != 0x01 ||
                            (header[25].toInt() and 0xff) != 0x2a
                        ) return null
                        ((header[26].toInt() and 0xff) or
                            ((header[27].toInt() and 0x3f) shl 8)) to
                            ((header[28].toInt() and 0xff) or
                                ((header[29].toInt() and 0x3f) shl 8))
                    }
                    else -> null
                }
            }.getOrNull()?.takeIf { it.first > 0 && it.second > 0 }
        }
        // A file that cannot be opened gives null instead of an exception.
        val stream = runCatching {
            ImageIO.createImageInputStream(Files.newInputStream(image, LinkOption.NOFOLLOW_LINKS))
        }.getOrNull() ?: return null
        return stream.use { input ->
            val reader: ImageReader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
            try {
                reader.setInput(input)
                reader.getWidth(0) to reader.getHeight(0)
            } finally {
                reader.dispose()
            }
        }
    }

    /**
     * Little-endian unsigned 24-bit value: bytes 0x7F, 0x07, 0x00 give 0x077F = 1919, so a VP8X
     * width stored this way is 1920.
     */
    private fun u24(header: ByteArray, offset: Int): Int =
        (header[offset].toInt() and 0xff) or
            ((header[offset + 1].toInt() and 0xff) shl 8) or
            ((header[offset + 2].toInt() and 0xff) shl 16)

    // Explicit setting first, then a bundled encoder, then common install paths, then the bare command name.
    internal fun webpEncoderCommand(): String {
        // A system property first, then an environment variable, each ignored when blank.
        System.getProperty("synchmyfiles.cwebp")?.takeIf { it.isNotBlank() }?.let { return it }
        System.getenv("SYNCHMYFILES_CWEBP")?.takeIf { it.isNotBlank() }?.let { return it }
        // The application directory is a system property or else the parent of the location this
        // class was loaded from; any error there just skips the bundled tools.
        val appDir = System.getProperty("synchmyfiles.appDir")?.takeIf { it.isNotBlank() }?.let(Path::of)
            ?: runCatching {
                Path.of(FileWorkspace::class.java.protectionDomain.codeSource.location.toURI()).parent
            }.getOrNull()
        // The ".exe" name is checked before the plain one, and only existence as a regular file is
        // required.
        appDir?.let { dir ->
            listOf(dir.resolve("tools/cwebp.exe"), dir.resolve("tools/cwebp"))
                .firstOrNull(Files::isRegularFile)?.let { return it.toString() }
        }
        // The fixed install paths must be executable. Otherwise the bare name is returned for
        // process start to find, and if that fails encodeWebp falls back to Skia.
        return listOf("/opt/homebrew/bin/cwebp", "/usr/local/bin/cwebp")
            .firstOrNull { Files.isExecutable(Path.of(it)) } ?: "cwebp"
    }

    /**
     * Writes the selections into a verified ZIP inside the destination folder and returns its path.
     * Partial files are removed when the backup fails.
     */
    fun backupZip(
        paths: List<String>, destination: String,
        authorize: () -> Unit, progress: (Long, Long, String) -> Unit
    ): String {
        // Accepts one to 1000 selections; duplicates are allowed here and merged below.
        require(paths.isNotEmpty() && paths.size <= 1000)
        // Acquired outside the try, so a refused call never reaches the finally that releases the
        // permit. With every transfer slot taken the backup fails at once instead of waiting.
        if (!slots.tryAcquire()) throw WorkspaceBusyException()
        // Temporary files tracked for the finally block; zip is set to null once moved into place,
        // so the finished archive is not deleted.
        var zip: Path? = null; var manifest: Path? = null; var checksums: Path? = null
        var currentPath: Path? = null; val backupStarted = System.nanoTime()
        // These holders are updated by reportBackupProgress, so the failure log can name the last
        // phase and byte counts.
        val diagnosticPhase = Ref.ObjectRef<String?>().apply { element = "Preparazione" }; val diagnosticBytes = Ref.LongRef(); val diagnosticTotal = Ref.LongRef()
        val diagnosticLast = Ref.LongRef()
        BackupDiagnostics.record("START selections=${paths.size} java=${System.getProperty("java.version")}")
        return try {
            // The destination follows the same location and resolve rules as the sources, so it
            // must be an existing directory under a shared base.
            val (destBase, destInside) = location(destination)
            val target = resolve(destBase, destInside)
            // Solo diagnostica: se i metadati non sono leggibili il backup prosegue.
            runCatching {
                val store = Files.getFileStore(target)
                BackupDiagnostics.record(
                    "DESTINATION $target filesystem=${store.type()} usable=${store.usableSpace}"
                )
            }.onFailure { error ->
                BackupDiagnostics.record(
                    "DESTINATION $target metadata unavailable: ${error.javaClass.simpleName}"
                )
            }
            require(Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS))
            // Each selection becomes (base, inside part, resolved path), and selections resolving
            // to the same path are merged. Example: "Docs", "Docs/" and "Docs/2024" leave only
            // "Docs".
            val roots = paths.distinct().map { relative -> location(relative).let { (base, inside) -> Triple(base, inside, resolve(base, inside)) } }
                // Scarta le selezioni contenute in un'altra selezione.
                .distinctBy { it.third }
                .filter { (_, _, candidate) ->
                    paths.none { other ->
                        val (base, inside) = location(other)
                        // Path.startsWith compares whole name components, so "Docs2" is not taken
                        // as inside "Docs".
                        val outside = resolve(base, inside)
                        outside != candidate && candidate.startsWith(outside)
                    }
                }
            // A destination inside a selected directory would put the temporary inventory and
            // archive inside the tree being walked, so it is refused with a user-facing message.
            require(roots.none { (_, _, source) ->
                Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) && target.startsWith(source)
            }) { "Scegli una destinazione esterna alle cartelle selezionate" }
            roots.forEach { (_, _, source) -> BackupDiagnostics.record("SOURCE $source") }
            // Inventario temporaneo delle voci da archiviare.
            manifest = Files.createTempFile(target, ".synch-part-", ".inventory")
            // total sums file sizes for progress; entryCount counts directories and files, so the
            // archive pass reads back exactly that many records.
            var total = 0L; var entryCount = 0L; val lastProgress = Ref.LongRef()
            // Names are compared lowercased, so "Photos" and "photos" collide; the later one, at
            // index 1, becomes "2-Photos". A drive root with no file name is called "Disco".
            val rootNames = LinkedHashSet<String>()
            DataOutputStream(BufferedOutputStream(Files.newOutputStream(manifest), 8192)).use { inventory ->
                roots.forEachIndexed { index, (_, _, source) ->
                    // Radici distinte possono avere lo stesso nome: il prefisso con l'indice
                    // evita voci omonime dentro lo ZIP.
                    var rootName = source.fileName?.toString() ?: "Disco"
                    if (!rootNames.add(rootName.lowercase())) {
                        rootName = "${index + 1}-$rootName"
                        // Fails when the prefixed name is itself taken, as with different folders
                        // named "Photos" at indexes 0 and 2 and a folder named "3-Photos" at index
                        // 1.
                        check(rootNames.add(rootName.lowercase()))
                    }
                    // walkFileTree does not follow links by default, so a link reaches the visitor
                    // as an entry and is refused below; any change during the walk aborts the
                    // backup instead of leaving a partial archive.
                    Files.walkFileTree(source, object : FileVisitor<Path> {
                        override fun preVisitDirectory(d: Path, attrs: BasicFileAttributes): FileVisitResult {
                            // Each visited entry re-runs authorization and checks that the
                            // destination and every source base are still shared; currentPath
                            // feeds the error message.
                            backupGuard(authorize, destBase, roots); currentPath = d
                            if (attrs.isSymbolicLink || !Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS)) {
                                throw IllegalArgumentException("Contenuto modificato durante il backup. Attendi il completamento della scansione e riprova")
                            }
                            entryCount++
                            inventory.writeInt(index); inventory.writeBackupString(d.toString())
                            // The root itself is named by rootName alone; deeper entries get
                            // rootName, a slash and their forward-slash path relative to the root,
                            // such as "Photos/2024/a.jpg".
                            inventory.writeBackupString(if (d == source) rootName else rootName + "/" + source.relativize(d).toString().replace('\\', '/')); inventory.writeLong(0L)
                            inventory.writeBackupString(Files.getLastModifiedTime(d, LinkOption.NOFOLLOW_LINKS).toInstant().toString())
                            inventory.writeBoolean(true); return FileVisitResult.CONTINUE
                        }
                        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                            backupGuard(authorize, destBase, roots); currentPath = file
                            // Links, devices and other non-regular files abort the backup rather
                            // than being skipped.
                            if (attrs.isSymbolicLink || !attrs.isRegularFile) throw IllegalArgumentException("Contenuto non supportato durante il backup. Attendi il completamento della scansione e riprova")
                            total += attrs.size(); entryCount++
                            inventory.writeInt(index); inventory.writeBackupString(file.toString()); inventory.writeBackupString(if (file == source) rootName else rootName + "/" + source.relativize(file).toString().replace('\\', '/')); inventory.writeLong(attrs.size()); inventory.writeBackupString(attrs.lastModifiedTime().toInstant().toString()); inventory.writeBoolean(false); return FileVisitResult.CONTINUE
                        }
                        // An entry that cannot be read during the walk fails the whole backup.
                        override fun visitFileFailed(file: Path, error: IOException) = throw IllegalArgumentException("Contenuto modificato durante il backup. Attendi il completamento della scansione e riprova")
                        override fun postVisitDirectory(d: Path, error: IOException?): FileVisitResult { if (error != null) throw error
                            backupGuard(authorize, destBase, roots); currentPath = d
                            // Passes the last reported byte count, which stays 0 while scanning,
                            // with the running total, mostly to show which directory has been
                            // finished.
                            reportBackupProgress(diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLast, backupStarted, lastProgress, progress, diagnosticBytes.element, total, "Compressione: ${d.fileName}")
                            return FileVisitResult.CONTINUE }
                    })
                }
            }
            // Progress throttling restarts for the archive pass, and after one more guard the ZIP
            // and checksum files are created as ".synch-part-" temporaries in the destination.
            lastProgress.element = 0L; var processed = 0L; backupGuard(authorize, destBase, roots); currentPath = target; zip = Files.createTempFile(target, ".synch-part-", ".zip"); checksums = Files.createTempFile(target, ".synch-part-", ".checksums"); var filesWritten = 0L
            // One 1 MiB buffer serves both copying and verification.
            val buffer = ByteArray(ARCHIVE_BUFFER_SIZE)
            DataInputStream(BufferedInputStream(Files.newInputStream(manifest), 8192)).use { inventory ->
                DataOutputStream(BufferedOutputStream(Files.newOutputStream(checksums), 8192)).use { hashes ->
                    ZipOutputStream(BufferedOutputStream(Files.newOutputStream(zip), ARCHIVE_BUFFER_SIZE)).use { archive ->
                        var remaining = entryCount
                        // Reads exactly entryCount records, matching what the walk wrote.
                        while (remaining-- > 0) {
                            // Arguments are evaluated left to right, matching the order the fields
                            // were written; the index picks the base of the root the entry came
                            // from.
                            val (base, filePath, name, size, modified, isDirectory) = BackupZipEntry(roots[inventory.readInt()].first, Path.of(inventory.readBackupString()), inventory.readBackupString(), inventory.readLong(), FileTime.from(Instant.parse(inventory.readBackupString())), inventory.readBoolean())
                            // resolve runs again on the path relative to its base, so an entry
                            // moved or replaced by a link since the scan fails here.
                            currentPath = filePath; backupGuard(authorize, destBase, roots); resolve(base, base.relativize(filePath).toString().replace('\\', '/'))
                            // Directory entries get a trailing slash, which marks them as
                            // directories in the ZIP.
                            archive.putNextEntry(ZipEntry(name + if (isDirectory) "/" else ""))
                            if (!isDirectory) {
                                // Bytes are hashed as they are written, so verification can
                                // compare them with what is read back from the finished archive.
                                val digest = MessageDigest.getInstance("SHA-256"); var actual = 0L
                                Files.newInputStream(filePath, LinkOption.NOFOLLOW_LINKS).use { input ->
                                    while (true) {
                                        // The guard runs before every 1 MiB read.
                                        backupGuard(authorize, destBase, roots); val count = input.read(buffer); if (count < 0) break
                                        archive.write(buffer, 0, count); digest.update(buffer, 0, count); actual += count; processed += count
                                        reportBackupProgress(diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLast, backupStarted, lastProgress, progress, processed, total, "Compressione: ${filePath.fileName}")
                                    }
                                }
                                // Dimensione o data diverse dall'inventario: il file è cambiato durante la lettura.
                                if (actual != size || Files.getLastModifiedTime(filePath, LinkOption.NOFOLLOW_LINKS) != modified) throw IllegalArgumentException("File modificato durante il backup. Chiudi Unity e gli altri programmi che usano la cartella e riprova")
                                // Appends the entry name and its 32-byte SHA-256, one record per
                                // file in archive order; directories get none.
                                hashes.writeBackupString(name); hashes.write(digest.digest()); filesWritten++
                            }
                            archive.closeEntry()
                        }
                    }
                }
            }
            // The ZipOutputStream is closed at this point, so the archive is complete before it is
            // reopened.
            currentPath = zip
            // force makes this message reach both the callback and the diagnostics at once.
            reportBackupProgress(diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLast, backupStarted, lastProgress, progress, 0L, total, "Verifica integrità ZIP…", true)
            DataInputStream(BufferedInputStream(Files.newInputStream(checksums), 8192)).use { hashes ->
                ZipFile(zip.toFile()).use { reopened ->
                    var verified = 0L
                    // Each file entry is looked up by name and hashed again from the archive; a
                    // digest differing from the one taken while writing fails the backup.
                    for (index in 0L until filesWritten) {
                        val expectedName = hashes.readBackupString()
                        val expected = ByteArray(32); hashes.readFully(expected)
                        val digest = MessageDigest.getInstance("SHA-256")
                        reopened.getInputStream(reopened.getEntry(expectedName)).use { reader ->
                            while (true) {
                                backupGuard(authorize, destBase, roots); val count = reader.read(buffer); if (count < 0) break
                                digest.update(buffer, 0, count); verified += count
                                reportBackupProgress(
                                    diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLast,
                                    backupStarted, lastProgress, progress, verified, total,
                                    "Verifica ZIP: ${index + 1}/$filesWritten · $expectedName"
                                )
                            }
                        }
                        // Compares all 32 bytes of both digests.
                        if (!MessageDigest.isEqual(digest.digest(), expected)) error("Verifica ZIP fallita: $expectedName")
                    }
                    reportBackupProgress(
                        diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLast,
                        backupStarted, lastProgress, progress, verified, total, "Verifica ZIP completata", true
                    )
                }
            }
            // Before naming the archive, access and sharing are checked again and the destination
            // must still resolve to the same path.
            backupGuard(authorize, destBase, roots); check(resolve(destBase, destInside) == target)
            // With one selected folder "Photos" the name is
            // "Photos_backup_yyyy-MM-dd_HH-mm-ss.zip"; several selections, or a single file, give
            // "Backup_" plus the timestamp.
            val time = LocalDateTime.now(backupClock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
            // Con una sola cartella selezionata l'archivio prende il suo nome, altrimenti "Backup_".
            val singleRoot = roots.singleOrNull()?.third?.takeIf { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) }
            val base = if (singleRoot != null) "${singleRoot.fileName ?: "Disco"}_backup_$time" else "Backup_$time"; val temporary = zip
            var final = target.resolve("$base.zip"); var replica = 1
            // Files.move without REPLACE_EXISTING never overwrites; on a clash the name gets "
            // (2)", then " (3)", until one is free.
            while (true) {
                try { Files.move(temporary, final); zip = null; break }
                catch (e: FileAlreadyExistsException) { replica++; final = target.resolve("$base ($replica).zip") }
            }
            // The final callback reports total of total, bypassing the throttle.
            progress(total, total, "Backup verificato: $final")
            BackupDiagnostics.record("SUCCESS seconds=${(System.nanoTime() - backupStarted) / 1_000_000_000} bytes=$total path=$final")
            final.toString()
        } catch (error: Exception) {
            // Logs the last phase, byte counts and path, then rethrows as an IOException whose
            // message adds " · " and the current path.
            BackupDiagnostics.record("FAILED phase=${diagnosticPhase.element} bytes=${diagnosticBytes.element} total=${diagnosticTotal.element} path=$currentPath", error)
            throw IOException(when (error) {
                is AccessDeniedException -> "Accesso negato o file in uso. Chiudi i programmi che usano la cartella"
                is NoSuchFileException -> "File non più disponibile durante il backup"
                else -> error.message ?: error.javaClass.simpleName
            } + (currentPath?.let { " · $it" } ?: ""), error)
        } catch (error: Error) {
            // JVM errors such as OutOfMemoryError are logged and rethrown unchanged.
            BackupDiagnostics.record("JVM ERROR phase=${diagnosticPhase.element} bytes=${diagnosticBytes.element} total=${diagnosticTotal.element} path=$currentPath", error)
            throw error
        } finally {
            // Removes whichever temporary files remain; the permit is released even if cleanup
            // throws.
            try { listOfNotNull(zip, manifest, checksums).forEach { runCatching { Files.deleteIfExists(it) } } }
            finally { slots.release() }
        }
    }

    /**
     * Creates a subfolder and returns its relative path in the notation callers use. Names are
     * limited to 180 characters, may not have surrounding spaces or trailing dots, and exclude
     * control characters and characters Windows forbids in file names.
     */
    fun createDirectory(relative: String, name: String, reuse: Boolean = false): Map<String, String> {
        require(name.isNotBlank() && name.length <= 180 && name == name.trim().trimEnd('.') &&
            name !in listOf(".", "..") && name.none { it.isISOControl() || it in "<>:\"/\\|?*" })
        // Windows reserved device names
        val reserved = setOf("CON", "PRN", "AUX", "NUL") + (1..9).map { "COM$it" } + (1..9).map { "LPT$it" }
        // Only the part before the first dot is checked: "con.txt" and "Com1.log" are refused,
        // "COM10" is allowed.
        require(name.substringBefore('.').uppercase(Locale.ROOT) !in reserved)
        val (base, inside) = location(relative)
        val parent = resolve(base, inside)
        var target = parent.resolve(name)
        // With reuse, an existing real directory of that name is returned as is.
        if (reuse && Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(target)) {
            check(stillShared(base))
            // Relative "@drive-0/Docs" and name "New" give "@drive-0/Docs/New"; an empty relative
            // gives "New".
            return mapOf("path" to (if (relative.isBlank()) "" else "$relative/") + name)
        }
        try { Files.createDirectory(target) }
        catch (_: FileAlreadyExistsException) {
            // A clash, including with a file, appends a dash and the first eight characters of
            // randomSecret(); a second clash throws.
            target = parent.resolve("$name-${randomSecret().take(8)}")
            Files.createDirectory(target)
        }
        check(stillShared(base))
        // The returned path uses the name actually created, which may carry that suffix.
        return mapOf("path" to (if (relative.isBlank()) "" else "$relative/") + target.fileName)
    }

    /**
     * The full upload with no pre-write hook, no expected size and no overwrite.
     */
    fun upload(
        relative: String, name: String, hash: String, input: InputStream,
        authorize: () -> Unit
    ): Map<String, Any> = upload(relative, name, hash, input, authorize, {})

    /**
     * Stores an uploaded stream as name in the directory at relative, only if its SHA-256 equals
     * hash. Data goes to a ".synch-part-" temporary file in that directory and is moved into place
     * only after the size, access, directory and checksum checks pass.
     */
    fun upload(
        relative: String, name: String, hash: String, input: InputStream,
        authorize: () -> Unit, beforeWrite: (Path) -> Unit,
        expectedSize: Long? = null, overwrite: Boolean = false
    ): Map<String, Any> {
        // Requires 64 lowercase hex digits, the form hex produces.
        require(hash.matches(Regex("[a-f0-9]{64}")))
        // Beyond the createDirectory rules, names may not start with ".synch-part-", so uploads
        // cannot collide with temporary files.
        require(name.isNotBlank() && name.length <= 180 && name == name.trim().trimEnd('.') &&
            name.none { it.isISOControl() || it in "<>:\"/\\|?*" } && name != "." && name != ".." &&
            !name.startsWith(".synch-part-"))
        // Windows reserved device names
        val reserved = setOf("CON", "PRN", "AUX", "NUL") + (1..9).map { "COM$it" } + (1..9).map { "LPT$it" }
        require(name.substringBefore('.').uppercase(Locale.ROOT) !in reserved)
        // Validation runs before the permit is taken, so malformed requests never occupy a slot.
        if (!slots.tryAcquire()) throw WorkspaceBusyException()
        try {
            val (base, inside) = location(relative)
            val directory = resolve(base, inside)
            require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
            // beforeWrite sees the resolved directory before any access check or file creation.
            beforeWrite(directory)
            authorize(); check(stillShared(base))
            // Created in the target directory, so the final move stays on one file system.
            val temp = Files.createTempFile(directory, ".synch-part-", ".tmp")
            try {
                val digest = MessageDigest.getInstance("SHA-256"); var streamed = 0L
                val written = Files.newOutputStream(temp).use { output ->
                    copy(input, output) { buffer, read ->
                        streamed += read
                        // Every chunk is checked before copy writes it: passing 4 GiB or
                        // expectedSize, losing access or unsharing stops the upload with only
                        // earlier chunks on disk, which the finally deletes.
                        check(streamed <= MAX_FILE_BYTES)
                        check(expectedSize == null || streamed <= expectedSize)
                        authorize(); check(stillShared(base))
                        digest.update(buffer, 0, read)
                    }
                }
                // A stream ending short of expectedSize is rejected as well.
                check(expectedSize == null || written == expectedSize)
                authorize(); check(stillShared(base))
                // The directory must still resolve to the same path, so a directory replaced by a
                // link meanwhile is not written into.
                check(resolve(base, inside) == directory)
                // sameSecret compares the computed hex digest with the caller's hash.
                require(sameSecret(hex(digest.digest()), hash)) { "Checksum mismatch" }
                val target = directory.resolve(name)
                // With overwrite, only a missing file or a regular file may be replaced; a link or
                // directory at the target fails.
                if (overwrite) check(!Files.isSymbolicLink(target) && (!Files.exists(target, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)))
                // Without overwrite, an existing entry of any type refuses the upload with a
                // message asking to confirm replacement.
                check(overwrite || !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) { "File già presente: confermare la sostituzione" }
                // After a successful move the temporary file is gone, so the deleteIfExists in
                // finally only removes it on failure.
                if (overwrite) Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING) else Files.move(temp, target)
                return mapOf("name" to target.fileName.toString(), "size" to written, "sha256" to hash)
            } finally { Files.deleteIfExists(temp) }
        }
        finally { slots.release() }
    }

    /**
     * Opens a shared regular file for random-access reading and gives respond its size, the open
     * channel and a guard; the channel is closed and the permit released when respond returns.
     */
    fun stream(
        relative: String, authorize: () -> Unit,
        respond: (Long, SeekableByteChannel, () -> Unit) -> Unit
    ) {
        if (!slots.tryAcquire()) throw WorkspaceBusyException()
        try {
            val (base, inside) = location(relative)
            val file = resolve(base, inside)
            require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            val size = Files.size(file)
            val modified = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS)
            // Empty files are refused, as are files over 4 GiB.
            require(size in 1..MAX_FILE_BYTES)
            // Re-checks that the file is still shared and unchanged since it was opened
            val guard = {
                authorize()
                check(stillShared(base) && resolve(base, inside) == file && Files.size(file) == size &&
                    Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS) == modified)
            }
            // Runs once before opening; respond can call it while sending, and it throws if access
            // is lost, sharing ends, or the file's path, size or modification time change.
            guard()
            Files.newByteChannel(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                respond(size, channel, guard)
            }
        } finally { slots.release() }
    }

    // Hashes the file first, then hands out a stream that re-checks access on every read.
    fun download(
        relative: String,
        authorize: () -> Unit,
        respond: (Long, String, InputStream) -> Unit,
    ) {
        if (!slots.tryAcquire()) throw WorkspaceBusyException()
        try {
            val (base, inside) = location(relative)
            val file = resolve(base, inside)
            require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            // Uses the size from metadata; the loop below also counts bytes actually read against
            // the same limit.
            require(Files.size(file) <= MAX_FILE_BYTES)
            val hash = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS).use { input ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    // Access and sharing are checked before each 64 KiB read, so hashing a large
                    // file stops when access is lost.
                    authorize()
                    check(stillShared(base))
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    require(total <= MAX_FILE_BYTES)
                    hash.update(buffer, 0, read)
                }
            }
            authorize(); check(stillShared(base))
            // resolve runs again after hashing, so a file removed or replaced by a link since the
            // start throws before anything is sent.
            resolve(base, inside)
            // The file is opened a second time for sending, while the hash comes from the first
            // read.
            Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS).use { input ->
                val guarded = object : InputStream() {
                    override fun read(): Int {
                        authorize(); check(stillShared(base))
                        return input.read()
                    }

                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        authorize(); check(stillShared(base))
                        return input.read(b, off, len)
                    }
                }
                // The size passed to respond is read again at this point.
                respond(Files.size(file), hex(hash.digest()), guarded)
            }
        } finally {
            slots.release()
        }
    }

    /**
     * Throws unless access is granted, the base is still shared, the path still resolves to file,
     * and size and millisecond modification time equal the expected values.
     */
    internal fun checkScope(
        authorize: () -> Unit,
        base: Path,
        inside: String,
        file: Path,
        size: Long,
        modified: Long,
    ) {
        authorize()
        check(stillShared(base))
        check(resolve(base, inside) == file)
        check(Files.size(file) == size && Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis() == modified)
    }

    /**
     * Like checkScope, but compares size, modification time and file key from attributes read
     * without following links, then runs ImageWorkScheduler.check.
     */
    internal fun imagePreviewGuard(
        authorize: () -> Unit,
        base: Path,
        inside: String,
        source: Path,
        version: BasicFileAttributes,
    ) {
        authorize()
        check(stillShared(base))
        check(resolve(base, inside) == source)
        val current = Files.readAttributes(source, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        check(current.size() == version.size() && current.lastModifiedTime() == version.lastModifiedTime() && current.fileKey() == version.fileKey())
        ImageWorkScheduler.check()
    }

    /**
     * Reports backup progress on two schedules: diagnostics on a phase change, every 30 seconds,
     * or when forced; the caller's callback at most once per 200 ms unless forced. The phase is
     * the message up to its first colon or ellipsis, so "Compressione: a.txt" gives
     * "Compressione".
     */
    internal fun reportBackupProgress(
        diagnosticBytes: Ref.LongRef,
        diagnosticTotal: Ref.LongRef,
        diagnosticPhase: Ref.ObjectRef<String?>,
        diagnosticLast: Ref.LongRef,
        started: Long,
        lastProgress: Ref.LongRef,
        progress: (Long, Long, String) -> Unit,
        bytes: Long,
        totalBytes: Long,
        message: String,
        force: Boolean = false,
    ) {
        val now = System.nanoTime(); val phase = message.substringBefore(':').substringBefore('…')
        // Byte counts are stored on every call, so the failure log sees the latest values even
        // when nothing is reported.
        diagnosticBytes.element = bytes; diagnosticTotal.element = totalBytes
        if (force || phase != diagnosticPhase.element || now - diagnosticLast.element >= 30_000_000_000L) {
            diagnosticPhase.element = phase
            diagnosticLast.element = now
            BackupDiagnostics.record("PROGRESS seconds=${(now - started) / 1_000_000_000} bytes=$bytes total=$totalBytes $message")
        }
        if (force || now - lastProgress.element >= 200_000_000L) {
            lastProgress.element = now
            progress(bytes, totalBytes, message)
        }
    }

    // Writes a length-prefixed UTF-8 string.
    internal fun DataOutputStream.writeBackupString(value: String) {
        // The length prefix counts UTF-8 bytes, not characters, so "è" is written with length 2.
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    // Reads a string written by writeBackupString.
    internal fun DataInputStream.readBackupString(): String {
        // The length comes from the writer, so reads must follow the same field order as the
        // writes on that stream.
        val bytes = ByteArray(readInt())
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Throws if access is lost or the destination or any source base is no longer shared; it runs
     * before each entry and each buffer during a backup.
     */
    internal fun backupGuard(
        authorize: () -> Unit,
        destBase: Path,
        roots: List<Triple<Path, String, Path>>,
    ) {
        authorize()
        check(stillShared(destBase))
        roots.forEach { check(stillShared(it.first)) }
    }

    companion object {
        /**
         * 4 GiB, 4,294,967,296 bytes, the largest file that upload, stream, download and copy
         * accept.
         */
        private const val MAX_FILE_BYTES = 4L * 1024 * 1024 * 1024
        /**
         * 1 MiB, used for the backup copy and verification buffer and the ZIP output buffer.
         */
        private const val ARCHIVE_BUFFER_SIZE = 1024 * 1024

        /**
         * Two lowercase hex digits per byte: 10 gives "0a", and -1, read as unsigned 255, gives
         * "ff"; a 32-byte SHA-256 becomes 64 characters.
         */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { item ->
            item.toUByte().toString(16).padStart(2, '0')
        }

        /**
         * Copies the whole stream in 64 KiB chunks and returns the byte count. chunk runs before
         * each write, so an exception from it keeps that chunk out of output, and the running
         * total may not exceed 4 GiB.
         */
        fun copy(input: InputStream, output: OutputStream, chunk: (ByteArray, Int) -> Unit): Long {
            val buffer = ByteArray(64 * 1024); var total = 0L
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                total += read; require(total <= MAX_FILE_BYTES)
                chunk(buffer, read); output.write(buffer, 0, read)
            }
            return total
        }
    }
}
