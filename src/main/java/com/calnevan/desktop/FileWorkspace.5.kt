package com.calnevan.desktop

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.imageio.ImageReader
import kotlin.text.Charsets

internal class FileWorkspace {
    @Volatile
    private var root: Path? = null

    private fun imageDimensions(image: Path, extension: String): Pair<Int, Int>? {
        if (extension == "webp") {
            // Width and height are read straight from the RIFF/WebP chunk header.
            return runCatching {
                // Reads at most 64 bytes. A shorter file yields a shorter array.
                val header = Files.newInputStream(image, LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(64) }
                if (header.size < 30) return null
                if (String(header, 0, 4, Charsets.US_ASCII) != "RIFF" ||
                    String(header, 8, 4, Charsets.US_ASCII) != "WEBP"
                ) return null
                // The 30-byte minimum checked above covers the VP8X reads up to offset 29.
                when (String(header, 12, 4, Charsets.US_ASCII)) {
                    "VP8X" -> (1 + u24(header, 24)) to (1 + u24(header, 27))
                    "VP8L" -> {
                        // A lossless header has signature byte 0x2f, then 14-bit width and height,
                        // each stored minus one. For example, b1=0xff and b2=0x3f give width
                        // 0x3fff+1 = 16384.
                        if (header.size < 25 || header[20].toInt() != 0x2f) return null
                        val b1 = header[21].toInt() and 0xff
                        val b2 = header[22].toInt() and 0xff
                        val b3 = header[23].toInt() and 0xff
                        val b4 = header[24].toInt() and 0xff
                        (1 + (b1 or ((b2 and 0x3f) shl 8))) to
                            (1 + ((b2 shr 6) or (b3 shl 2) or ((b4 and 0x0f) shl 10)))
                    }
                    "VP8 " -> {
                        // A lossy frame needs start code 9d 01 2a, then 14-bit width and height.
                        // The top two bits of each hold scaling and are masked off.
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
        val stream = runCatching {
            ImageIO.createImageInputStream(Files.newInputStream(image, LinkOption.NOFOLLOW_LINKS))
        }.getOrNull() ?: return null
        return stream.use { input ->
            val reader: ImageReader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
            try {
                reader.setInput(input)
                // Only the first image is measured. Exceptions from these calls reach the caller,
                // but dispose still runs.
                reader.getWidth(0) to reader.getHeight(0)
            } finally {
                reader.dispose()
            }
        }
    }

    /**
     * Reads a little-endian 24-bit value. Bytes 01 02 00 give 0x000201 = 513.
     */
    private fun u24(header: ByteArray, offset: Int): Int =
        (header[offset].toInt() and 0xff) or
            ((header[offset + 1].toInt() and 0xff) shl 8) or
            ((header[offset + 2].toInt() and 0xff) shl 16)

    // Explicit setting first, then a bundled encoder, then common install paths, then the bare command name.
    internal fun webpEncoderCommand(): String {
        System.getProperty("synchmyfiles.cwebp")?.takeIf { it.isNotBlank() }?.let { return it }
        System.getenv("SYNCHMYFILES_CWEBP")?.takeIf { it.isNotBlank() }?.let { return it }
        val appDir = System.getProperty("synchmyfiles.appDir")?.takeIf { it.isNotBlank() }?.let(Path::of)
            ?: runCatching {
                Path.of(FileWorkspace::class.java.protectionDomain.codeSource.location.toURI()).parent
            }.getOrNull()
        appDir?.let { dir ->
            listOf(dir.resolve("tools/cwebp.exe"), dir.resolve("tools/cwebp"))
                .firstOrNull(Files::isRegularFile)?.let { return it.toString() }
        }
        // Only executability is checked. The bare name relies on a PATH lookup.
        return listOf("/opt/homebrew/bin/cwebp", "/usr/local/bin/cwebp")
            .firstOrNull { Files.isExecutable(Path.of(it)) } ?: "cwebp"
    }
}
