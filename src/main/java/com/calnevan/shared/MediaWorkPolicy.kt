package com.calnevan.shared

/**
 * Which image work may start now. While the phone shows any item full screen (focused), thumbnail
 * work may not start, so the focused item gets the machine. Not thread-safe: the caller locks.
 */
class MediaWorkPolicy {
    enum class Kind { THUMBNAIL }

    private val focused = mutableSetOf<String>()

    fun focus(id: String, on: Boolean) {
        if (on) focused += id else focused -= id
    }

    fun canStart(kind: Kind): Boolean = when (kind) {
        Kind.THUMBNAIL -> focused.isEmpty()
    }
}
