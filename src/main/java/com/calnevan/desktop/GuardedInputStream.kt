/*
 * Stops reading once access is lost: authorize may throw, and a false stillShared(base) makes
 * check throw IllegalStateException.
 */
package com.calnevan.desktop

import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Path

// Re-checks authorization and sharing before every read.
class GuardedInputStream(
    input: InputStream,
    private val authorize: () -> Unit,
    private val workspace: FileWorkspace,
    private val base: Path
) : FilterInputStream(input) {
    override fun read(): Int {
        authorize()
        check(workspace.stillShared(base))
        return super.read()
    }
    /**
     * FilterInputStream's read(ByteArray) forwards here, so it is guarded too.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        authorize()
        check(workspace.stillShared(base))
        return super.read(buffer, offset, length)
    }
}
