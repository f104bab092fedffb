/*
 * Describes one offered file; relative defaults to name, and source and modified stay
 * module-internal.
 */
package com.calnevan.desktop

import java.nio.file.Path

data class OfferedFile(
    val id: String,
    val name: String,
    val size: Long,
    val hash: String,
    internal val source: Path,
    internal val modified: Long,
    val relative: String = name,
    val directory: Boolean = false,
)
