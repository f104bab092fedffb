/*
 * A per-chunk callback for FileWorkspace.copy: each call re-authorizes, requires the base to still
 * be shared, adds n to the shared streamed counter, enforces expectedSize, then feeds those n
 * bytes to the digest.
 */
package com.calnevan.desktop

import java.nio.file.Path
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

internal class ChunkCounter(
    private val authorize: () -> Unit,
    private val workspace: FileWorkspace,
    private val base: Path,
    private val streamed: Ref.LongRef,
    private val expectedSize: Long?,
    private val digest: MessageDigest,
) : (ByteArray, Int) -> Unit {
    override fun invoke(chunk: ByteArray, n: Int) {
        authorize()
        check(workspace.stillShared(base))
        streamed.element += n
        check(expectedSize == null || streamed.element <= expectedSize)
        digest.update(chunk, 0, n)
    }
}
