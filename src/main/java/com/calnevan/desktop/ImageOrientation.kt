/*
 * Reads the EXIF orientation value from a JPEG's leading bytes and remaps a BufferedImage's pixels
 * according to such a value. jpeg walks JPEG marker segments to an Exif APP1 block and scans its
 * first IFD for tag 0x0112. apply copies each pixel to its mirrored or transposed position.
 */
package com.calnevan.desktop

import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

object ImageOrientation {
    // Reads the EXIF orientation (1..8) from a JPEG header; 1 when absent or unreadable.
    fun jpeg(path: Path): Int = runCatching {
        // Only the first 128 KiB are read, so an Exif block further on yields 1.
        val bytes = Files.newInputStream(path).use { it.readNBytes(128 * 1024) }
        if (bytes.size < 4 || bytes[0].toInt() and 0xff != 0xff || bytes[1].toInt() and 0xff != 0xd8) return 1
        var offset = 2
        // Segments are FF, marker, then a big-endian length that counts itself but not the two
        // marker bytes.
        while (offset + 4 < bytes.size && bytes[offset].toInt() and 0xff == 0xff) {
            val marker = bytes[offset + 1].toInt() and 0xff
            // D9 ends the image and DA starts scan data, so no header segments follow.
            if (marker == 0xd9 || marker == 0xda) break
            val length = ((bytes[offset + 2].toInt() and 0xff) shl 8) or (bytes[offset + 3].toInt() and 0xff)
            // Example: offset 2 with length 16 moves to offset 20.
            if (length < 2 || offset + length + 2 > bytes.size) break
            if (marker == 0xe1 && length >= 14 && String(bytes, offset + 4, 6, Charsets.ISO_8859_1) == "Exif\u0000\u0000") {
                // The TIFF header follows FF E1, the length and the six identifier bytes.
                val tiff = offset + 10
                val order = if (bytes[tiff].toInt() == 0x49) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
                val buffer = ByteBuffer.wrap(bytes).order(order)
                // The IFD offset is relative to the TIFF header; reads out of bounds throw and
                // runCatching maps them to 1.
                val ifd = tiff + buffer.getInt(tiff + 4)
                val entries = buffer.getShort(ifd).toInt() and 0xffff
                // Entries are 12 bytes; the SHORT orientation value sits at entry+8.
                repeat(minOf(entries, 1_024)) { index ->
                    val entry = ifd + 2 + index * 12
                    // 0x0112 is the EXIF orientation tag
                    if (buffer.getShort(entry).toInt() and 0xffff == 0x0112) return buffer.getShort(entry + 8).toInt().coerceIn(1, 8)
                }
            }
            offset += length + 2
        }
        1
    }.getOrDefault(1)

    fun apply(image: BufferedImage, orientation: Int): BufferedImage {
        if (orientation == 1) return image
        val sourceWidth = image.width
        val sourceHeight = image.height
        val rotated = orientation in 5..8
        // Orientations 5 to 8 swap width and height; output is always ARGB.
        val result = BufferedImage(if (rotated) sourceHeight else sourceWidth, if (rotated) sourceWidth else sourceHeight, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until sourceHeight) for (x in 0 until sourceWidth) {
            val (dx, dy) = when (orientation) {
                2 -> sourceWidth - 1 - x to y
                3 -> sourceWidth - 1 - x to sourceHeight - 1 - y
                4 -> x to sourceHeight - 1 - y
                5 -> y to x
                // Example: a 4x3 source gives a 3x4 result and pixel (0,0) lands at (2,0).
                6 -> sourceHeight - 1 - y to x
                7 -> sourceHeight - 1 - y to sourceWidth - 1 - x
                8 -> y to sourceWidth - 1 - x
                else -> x to y
            }
            result.setRGB(dx, dy, image.getRGB(x, y))
        }
        image.flush()
        return result
    }
}
