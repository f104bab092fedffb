/*
 * Turns an HTTP bytes=start-end Range header into an inclusive byte span clamped to a resource
 * size, or null when it cannot be satisfied.
 */
package com.calnevan.desktop

data class VideoByteRange(
    val start: Long,
    val end: Long,
    val partial: Boolean,
) {
    companion object {
        fun parse(header: String?, size: Long): VideoByteRange? {
            // A missing header means the whole resource, not partial.
            if (size <= 0L) return null
            if (header == null) return VideoByteRange(0, size - 1, partial = false)
            val match = Regex("""bytes=(\d*)-(\d*)""").matchEntire(header) ?: return null
            val rawStart = match.groupValues[1]
            val rawEnd = match.groupValues[2]
            if (rawStart.isEmpty()) {
                // Suffix form: bytes=-300 on size 1000 gives 700..999; a suffix over the size
                // starts at 0.
                val suffix = rawEnd.toLongOrNull()?.takeIf { it > 0 } ?: return null
                return VideoByteRange(maxOf(0L, size - suffix), size - 1, partial = true)
            }
            val start = rawStart.toLongOrNull()?.takeIf { it in 0..<size } ?: return null
            val end = if (rawEnd.isEmpty()) {
                size - 1
            } else {
                // An end beyond the resource is clamped to size-1; an end before start is
                // rejected.
                val requestedEnd = rawEnd.toLongOrNull()?.takeIf { it >= start } ?: return null
                minOf(requestedEnd, size - 1)
            }
            return VideoByteRange(start, end, partial = true)
        }
    }
}
