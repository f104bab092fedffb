/*
 * Holds one backup item's base, path, name, size, modified time and directory flag.
 */
package com.calnevan.desktop

import java.nio.file.Path
import java.nio.file.attribute.FileTime

data class BackupZipEntry(
    val base: Path,
    val path: Path,
    val name: String,
    val size: Long,
    val modified: FileTime,
    val directory: Boolean
)
