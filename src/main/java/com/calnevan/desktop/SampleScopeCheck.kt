/*
 * Packs a file's expected size and modification time with its base and inside scope into a
 * no-argument callback that runs workspace.checkScope.
 */
package com.calnevan.desktop

import java.nio.file.Path

private class SampleScopeCheck(
    private val authorize: () -> Unit,
    private val workspace: FileWorkspace,
    private val base: Path,
    private val inside: String,
    private val file: Path,
    private val size: Long,
    private val modified: Long
) : () -> Unit {
    override fun invoke() {
        workspace.checkScope(authorize, base, inside, file, size, modified)
    }
}
