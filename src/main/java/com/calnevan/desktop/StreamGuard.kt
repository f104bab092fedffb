/*
 * Packages the per-read check as a reusable callback: it re-authorizes, requires the base still
 * shared and the path still resolving to the same file, and requires unchanged size and
 * modification time; any mismatch throws.
 */
package com.calnevan.desktop

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.FileTime

internal class StreamGuard(
    private val authorize: () -> Unit,
    private val workspace: FileWorkspace,
    private val base: Path,
    private val inside: String,
    private val file: Path,
    private val size: Long,
    private val modified: FileTime,
) : () -> Unit {
    override fun invoke() {
        authorize()
        check(workspace.stillShared(base))
        check(workspace.resolve(base, inside) == file)
        check(Files.size(file) == size && Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS) == modified)
    }
}
