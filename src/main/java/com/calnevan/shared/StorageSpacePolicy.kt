package com.calnevan.shared

/** Decides whether a file of a given size may be written to a volume with the given free space. */
object StorageSpacePolicy {
    /** Space a transfer should leave free on the volume: 256 MiB. */
    const val SAFETY_MARGIN = 256L * 1024 * 1024

    enum class Decision {
        /** Fits and leaves at least the safety margin. */
        OK,
        /** Fits, but leaves less than the safety margin: the user may go on. */
        WARN,
        /** Does not fit. */
        NO_SPACE,
    }

    fun decide(available: Long, size: Long): Decision = when {
        size > available -> Decision.NO_SPACE
        available - size < SAFETY_MARGIN -> Decision.WARN
        else -> Decision.OK
    }
}
