package com.calnevan.desktop

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.max
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

class FileWorkspace {

    // Encodes a WebP thumbnail with the external encoder, falling back to Skia when the encoder
    // cannot be started. The temporary files are removed on every path.
    private fun encodeWebp(source: Path, extension: String, edge: Int, quality: Int, method: Int): ByteArray? {
        val temporary = Files.createTempDirectory("synchmyfiles-thumb-")
        val png = temporary.resolve("source.png")
        val output = temporary.resolve("thumbnail.webp")
        return try {
            // A true result means png holds the decoded image, so later steps read it as PNG
            // instead of using the source extension.
            val nativeDecoded = NativePhotoThumbnail.create(source, edge, png)
            val input = when {
                nativeDecoded -> png
                // The encoder reads these formats directly; other formats are first decoded by
                // ImageIO into png.
                extension in setOf("jpg", "jpeg", "png", "webp") -> source
                else -> {
                    Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS).use { raw ->
                        ImageIO.createImageInputStream(raw)?.use { stream ->
                            val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull()
                                ?: return null
                            try {
                                reader.input = stream
                                val width = reader.getWidth(0)
                                val height = reader.getHeight(0)
                                // The size is checked before any pixels are decoded. Long math
                                // keeps the product from overflowing Int: 40000x30000 is 1.2e9 and
                                // is rejected.
                                if (width <= 0 || height <= 0 || width.toLong() * height > 1_000_000_000L) return null
                                // Example: 4000x3000 with edge 512 gives ceil(4000/512) = 8, so
                                // every 8th pixel is read, about 500x375.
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
            var imageSize = imageDimensions(input, if (nativeDecoded) "png" else extension) ?: return null
            if (imageSize.first.toLong() * imageSize.second > 1_000_000_000L) return null
            // Large sources are subsampled and turned upright before they reach the encoder.
            val thumbnailInput = if (
                !nativeDecoded && imageSize.first.toLong() * imageSize.second > edge.toLong() * edge * 4L &&
                extension in setOf("jpg", "jpeg", "png", "bmp", "gif")
            ) {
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
                                // The size is taken after orientation because a rotation swaps
                                // width and height, and the resize axis depends on it.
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
            // Only the longer side gets edge. The other stays 0 so the encoder keeps the aspect
            // ratio, and a square image is sized by width.
            val resizeWidth = if (imageWidth >= imageHeight) edge else 0
            val resizeHeight = if (imageHeight > imageWidth) edge else 0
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
                // The Skia fallback only decodes an intermediate PNG, never the original source,
                // and only up to 32 MiB.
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
            ImageWorkScheduler.process(process)
            val finished = try {
                // The encoder gets 10 seconds and is polled every 50 ms so that
                // ImageWorkScheduler.check() runs between waits.
                val deadline = System.nanoTime() + 10_000_000_000L
                var exited = false
                do {
                    exited = process.waitFor(50, TimeUnit.MILLISECONDS)
                    if (!exited) ImageWorkScheduler.check()
                } while (!exited && System.nanoTime() <= deadline)
                if (!exited) process.destroyForcibly()
                exited
            } finally {
                // This sits in finally so the process is stopped even when check() throws.
                process.destroy()
                ImageWorkScheduler.process(null)
            }
            if (!finished) return null
            ImageWorkScheduler.check()
            println("[MEDIA] WEBP_ENCODE edge=$edge quality=$quality elapsedMs=${(System.nanoTime() - encodingStarted) / 1_000_000}")
            if (process.exitValue() != 0 || !Files.isRegularFile(output)) return null
            val bytes = Files.readAllBytes(output)
            // Large edges allow up to 8 MiB of output; smaller ones allow 512 KiB.
            val limit = if (edge >= 1280) 8 * 1024 * 1024 else 512 * 1024
            when {
                // At least 12 bytes are needed for the "RIFF" and "WEBP" tags at offsets 0 and 8.
                bytes.size < 12 || bytes.size > limit -> null
                String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                    String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> bytes
                else -> null
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that was cleared when the exception was thrown.
            Thread.currentThread().interrupt()
            null
        } catch (error: WorkspaceBusyException) {
            // This exception is rethrown so the caller sees it rather than a null result.
            throw error
        } catch (e: Exception) {
            null
        } finally {
            // The files are removed before the directory because a non-empty directory cannot be
            // deleted.
            runCatching { Files.deleteIfExists(png) }
            runCatching { Files.deleteIfExists(output) }
            runCatching { Files.deleteIfExists(temporary) }
        }
    }

}
