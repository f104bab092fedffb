package com.calnevan.desktop

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Locale
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

// This file is an excerpt of the class FileWorkspace. It shows the code that builds
// image previews for files in the workspace, including the WebP and PNG fallbacks.
// Members of the class used here but declared elsewhere:
//   private fun location(relative: String): Pair<Path, String>
//   fun stillShared(base: Path): Boolean
//   fun resolve(base: Path, relative: String): Path
//   private fun encodeWebp(source: Path, extension: String, edge: Int, quality: Int, method: Int): ByteArray?
//   private fun imageDimensions(image: Path, extension: String): Pair<Int, Int>?
//   companion object { fun hex(bytes: ByteArray): String }
class FileWorkspace(private val pngPreviews: Boolean) {
    // Halves the image until its PNG encoding fits the preview size limit.
    private fun boundedPng(original: BufferedImage): ByteArray {
        // Each pass encodes and returns if the result is at most 2 MiB, otherwise halves both
        // sides with bilinear scaling, never below 1x1.
        var image = original
        try {
            while (true) {
                val output = ByteArrayOutputStream()
                check(ImageIO.write(image, "png", output))
                val bytes = output.toByteArray()
                if (bytes.size <= 2 * 1024 * 1024) return bytes
                val next = BufferedImage(max(1, image.width / 2), max(1, image.height / 2), BufferedImage.TYPE_INT_ARGB)
                val graphics = next.createGraphics()
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                graphics.drawImage(image, 0, 0, next.width, next.height, null)
                graphics.dispose()
                // Only intermediate images are flushed; the original stays with the caller.
                if (image !== original) image.flush()
                image = next
            }
        } finally {
            if (image !== original) image.flush()
        }
    }

    /**
     * Any failure, including a failed check, becomes null.
     */
    private fun webpAsPng(source: Path, edge: Int): ByteArray? = runCatching {
        // The file size and pixel count are capped before the whole file is read and decoded.
        check(Files.size(source) <= 20 * 1024 * 1024L)
        val dimensions = imageDimensions(source, "webp")
        check(dimensions != null && dimensions.first.toLong() * dimensions.second <= 24_000_000L)
        val (width, height) = dimensions
        // Scale never exceeds 1, so images are never enlarged: 4000x3000 at edge 512 becomes
        // 512x384.
        val scale = min(1.0, edge.toDouble() / max(width, height))
        val w = max(1, (width * scale).toInt())
        val h = max(1, (height * scale).toInt())
        Image.makeFromEncoded(Files.readAllBytes(source)).use { image ->
            Surface.makeRasterN32Premul(w, h).use { output ->
                output.canvas.drawImageRect(image, Rect.makeWH(w.toFloat(), h.toFloat()))
                output.makeImageSnapshot().use { snapshot ->
                    snapshot.encodeToData(EncodedImageFormat.PNG)?.use { data ->
                        val bytes = data.bytes
                        if (bytes.size <= 2 * 1024 * 1024) bytes
                        else {
                            // A Skia PNG over 2 MiB is decoded again and shrunk by boundedPng; if
                            // decoding fails, webpAsPng returns null.
                            val decoded = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
                            try { boundedPng(decoded) } finally { decoded.flush() }
                        }
                    }
                }
            }
        }
    }.getOrNull()

    fun imagePreview(relative: String, edge: Int, authorize: () -> Unit): Pair<ByteArray, String>? {
        require(edge in 64..2560)
        val (root, path) = location(relative)
        val source = resolve(root, path)
        val supported = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "arw", "cr2", "cr3", "nef", "dng", "raf", "orf", "rw2")
        val extension = source.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (extension !in supported) return null
        // Unsupported extensions return null before authorize is ever called.
        authorize()
        check(stillShared(root))
        require(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
        val attributes = Files.readAttributes(source, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        // Key identifying this file version and preview size
        val descriptor = listOf("v3", root, source, attributes.size(), attributes.lastModifiedTime(), attributes.fileKey(), edge, pngPreviews).joinToString("|").toByteArray(Charsets.UTF_8)
        val version = hex(MessageDigest.getInstance("SHA-256").digest(descriptor))
        // Edges of 1280 or more are scheduled as heavy work.
        return ImageWorkScheduler.run(edge >= 1_280, task@{
            generateImagePreview(relative, edge, authorize)?.let { (bytes, mediaType) ->
                authorize()
                check(stillShared(root))
                val after = resolve(root, path)
                // Rejects the result if the path now resolves to another file, or if the size,
                // modification time and file key read now differ as a set from those hashed before
                // the work began.
                require(Files.isSameFile(after, source) && setOf(attributes.size(), attributes.lastModifiedTime(), attributes.fileKey()) == setOf(Files.size(after), Files.getAttribute(after, "lastModifiedTime", LinkOption.NOFOLLOW_LINKS), Files.getAttribute(after, "fileKey", LinkOption.NOFOLLOW_LINKS)))
                return@task bytes to mediaType
            }
        })
    }

    internal fun generateImagePreview(relative: String, edge: Int, authorize: () -> Unit): Pair<ByteArray, String>? {
        require(edge in 64..2560)
        try {
            val (root, path) = location(relative)
            val source = resolve(root, path)
            require(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
            val extension = source.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)
            val supported = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "arw", "cr2", "cr3", "nef", "dng", "raf", "orf", "rw2")
            if (extension !in supported) return null
            authorize()
            check(stillShared(root))
            // Outside Linux, or when WebpSetup is unavailable, PNG mode converts WebP sources with
            // Skia instead of encodeWebp; authorize and the share check run again after encoding,
            // so a share removed meanwhile fails the call.
            if (pngPreviews && extension == "webp" && (!System.getProperty("os.name", "").equals("Linux", ignoreCase = true) || !WebpSetup.available())) return webpAsPng(source, edge)?.also { authorize(); check(stillShared(root)); resolve(root, path) }?.let { it to "image/png" }
            if (extension == "webp") {
                // 64 px uses quality 35, method 0; 256 px uses 65, 2; every other edge uses 85, 4.
                val options = when (edge) {
                    64 -> 35 to 0
                    256 -> 65 to 2
                    else -> 85 to 4
                }
                // WebP output over 8 MiB at edges of 1280 or more, or over 2 MiB otherwise, yields
                // null rather than falling through to ImageIO.
                return encodeWebp(source, extension, edge, options.first, options.second)?.takeIf { it.size <= if (edge >= 1_280) 8 * 1024 * 1024 else 2 * 1024 * 1024 }?.also { authorize(); check(stillShared(root)); resolve(root, path) }?.let { it to "image/webp" }
            }
            // Only the 64, 256 and 1280+ sizes try encodeWebp here; a null result falls through to
            // the ImageIO path below.
            if ((!pngPreviews || System.getProperty("os.name", "").equals("Linux", ignoreCase = true) && WebpSetup.available()) && (edge >= 1_280 || edge == 64 || edge == 256)) encodeWebp(source, extension, edge, if (edge >= 1_280) 85 else if (edge == 64) 35 else 65, if (edge == 64) 0 else 2)?.also { authorize(); check(stillShared(root)); resolve(root, path) }?.let { return it to "image/webp" }
            return ImageIO.createImageInputStream(Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS))?.use { stream ->
                val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return@use null
                try {
                    reader.setInput(stream)
                    val width = reader.getWidth(0)
                    val height = reader.getHeight(0)
                    // The product is taken as Long so width times height cannot overflow Int
                    // before the one-billion-pixel limit is checked.
                    if (width <= 0 || height <= 0 || width.toLong() * height > 1_000_000_000L) return@use null
                    // The subsampling factor rounds up so the longest side ends near or below
                    // edge: 4000 px at edge 256 gives ceil(15.6) = 16, about 250 px.
                    val sample = max(1, ceil(max(width, height).toDouble() / edge).toInt())
                    val read = reader.defaultReadParam
                    read.setSourceSubsampling(sample, sample, 0, 0)
                    reader.read(0, read)?.let { image ->
                        val oriented = ImageOrientation.apply(image, if (extension == "jpg" || extension == "jpeg") ImageOrientation.jpeg(source) else 1)
                        authorize()
                        check(stillShared(root))
                        resolve(root, path)
                        if (!pngPreviews) {
                            val webp = runCatching {
                                val png = ByteArrayOutputStream().also { ImageIO.write(oriented, "png", it) }.toByteArray()
                                Image.makeFromEncoded(png).use { encoded -> encoded.encodeToData(EncodedImageFormat.WEBP, if (edge >= 1_280) 85 else 65)?.use { it.bytes } }
                            }.getOrNull()
                            // Below 1280 px the WebP must fit in 512 KiB, otherwise JPEG or PNG is
                            // written instead.
                            if (webp != null && webp.size <= if (edge >= 1_280) 8 * 1024 * 1024 else 512 * 1024) {
                                authorize()
                                check(stillShared(root))
                                // Flushed here because the return skips the flush further down.
                                oriented.flush()
                                return webp to "image/webp"
                            }
                        }
                        val format = when {
                            // Outside PNG mode, JPEG is used unless the source is a PNG with
                            // alpha; PNG mode always writes PNG.
                            !pngPreviews && (extension != "png" || !oriented.colorModel.hasAlpha()) -> "jpg"
                            else -> "png"
                        }
                        val output = ByteArrayOutputStream()
                        if (format == "jpg") {
                            val flattened = BufferedImage(oriented.width, oriented.height, BufferedImage.TYPE_INT_RGB)
                            val graphics = flattened.createGraphics()
                            // JPEG has no alpha channel, so transparent areas are painted onto
                            // white.
                            graphics.color = Color.WHITE
                            graphics.fillRect(0, 0, flattened.width, flattened.height)
                            graphics.drawImage(oriented, 0, 0, null)
                            graphics.dispose()
                            val writer = ImageIO.getImageWritersByFormatName("jpg").asSequence().first()
                            try {
                                ImageIO.createImageOutputStream(output).use { target ->
                                    writer.output = target
                                    val encodeParam = writer.defaultWriteParam
                                    encodeParam.compressionMode = ImageWriteParam.MODE_EXPLICIT
                                    encodeParam.compressionQuality = 0.82f
                                    writer.write(null, IIOImage(flattened, null, null), encodeParam)
                                }
                            } finally { writer.dispose(); flattened.flush() }
                        } else if (pngPreviews) output.write(boundedPng(oriented)) else ImageIO.write(oriented, format, output)
                        oriented.flush()
                        val bytes = output.toByteArray()
                        // Results over 2 MiB yield no preview.
                        if (bytes.size > 2 * 1024 * 1024) return null
                        bytes to if (format == "jpg") "image/jpeg" else "image/png"
                    }
                } finally {
                    reader.dispose()
                }
            }
        } finally {
            // Runs whether generation returns a preview, returns null or throws.
            ImageWorkScheduler.check()
        }
    }
}
