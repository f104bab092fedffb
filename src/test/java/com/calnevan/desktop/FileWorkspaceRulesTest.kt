/*
 * Exercises FileWorkspace rules directly on a temporary shared folder. It covers path checks,
 * upload name and size checks, and the limit of four concurrent transfers. It also covers the
 * storage-space handshake, in which a helper thread answers the prompt while check blocks.
 */
package com.calnevan.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FileWorkspaceRulesTest {
    /**
     * Two separate temp directories: dir is shared, and outside lies beyond it, reachable only
     * through the symlink created below.
     */
    @TempDir lateinit var dir: Path
    @TempDir lateinit var outside: Path

    private fun workspace() = FileWorkspace().apply { share(dir) }

    @Test
    fun pathsCannotLeaveTheSharedFolder() {
        Files.createDirectory(dir.resolve("in")); Files.writeString(dir.resolve("in/a.txt"), "a")
        Files.writeString(outside.resolve("secret.txt"), "s")
        Files.createSymbolicLink(dir.resolve("link"), outside)
        Files.writeString(dir.resolve(".synch-part-1.tmp"), "partial")
        val files = workspace()
        // Covers a parent escape, a backslash, absolute Unix and drive paths, a walk out through a
        // symlink, and a partial-transfer temp name. stat must reject each with
        // IllegalArgumentException.
        for (bad in listOf("in/../..", "in\\a.txt", "/etc/hostname", "c:/x", "link/secret.txt", ".synch-part-1.tmp"))
            assertThrows<IllegalArgumentException>(bad) { files.stat(bad) {} }
        // The root listing shows only "in": the symlink and the temp file are both left out.
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("in"), (files.list("", 0)["entries"] as List<Map<String, Any>>).map { it["path"] })
    }

    @Test
    fun uploadRefusesBadNamesAndLeavesNothingOnSizeMismatch() {
        val files = workspace(); val data = "eleven byte".toByteArray()
        val hash = FileWorkspace.hex(MessageDigest.getInstance("SHA-256").digest(data))
        // Refuses a reserved device name, the temp-file prefix, a separator, a parent reference, a
        // colon and a trailing dot.
        for (name in listOf("CON.txt", ".synch-part-x", "a/b", "..", "x:y", "dot."))
            assertThrows<IllegalArgumentException>(name) { files.upload("", name, hash, data.inputStream()) {} }
        // Eleven bytes against expectedSize 3 must throw IllegalStateException, and the count
        // below checks that no file, partial or final, remains.
        assertThrows<IllegalStateException> { files.upload("", "f.txt", hash, data.inputStream(), {}, {}, expectedSize = 3) }
        assertEquals(0, Files.list(dir).use { it.count() })
    }

    @Test
    fun aFifthConcurrentTransferIsBusy() {
        Files.writeString(dir.resolve("a.txt"), "a"); val files = workspace()
        // inside counts the four downloads that reached their callback, and release holds them
        // there until the fifth attempt has been checked.
        val inside = CountDownLatch(4); val release = CountDownLatch(1)
        val holders = (1..4).map { thread { files.download("a.txt", {}) { _, _, _ -> inside.countDown(); release.await() } } }
        assertTrue(inside.await(10, TimeUnit.SECONDS))
        // With four transfers held, stream throws WorkspaceBusyException. Once they finish, the
        // same call succeeds and sees the one-byte size.
        assertThrows<WorkspaceBusyException> { files.stream("a.txt", {}) { _, _, _ -> } }
        release.countDown(); holders.forEach { it.join() }
        files.stream("a.txt", {}) { size, _, _ -> assertEquals(1L, size) }
    }

    @Test
    fun spacePromptLetsOnlyAnAcceptedWarningThrough() {
        val mib = 1024L * 1024
        // Free space is fixed at 1,000 MiB. A 10 MiB file raises no prompt. A 900 MiB file leaves
        // 100 MiB, under the 256 MiB margin, so it warns. A 2,000 MiB file does not fit.
        val space = DesktopStorageSpace { 1_000 * mib }
        space.check(dir, 10 * mib, "small")
        assertEquals(null, space.pending())
        // A helper thread polls pending for up to 10 s, checks the prompt and answers it, while
        // check blocks on this thread. The result is whether check returned without throwing.
        fun answered(size: Long, answer: Boolean, canForce: Boolean): Boolean {
            val waiter = thread {
                val end = System.currentTimeMillis() + 10_000
                while (System.currentTimeMillis() < end) {
                    val prompt = space.pending() ?: run { Thread.sleep(10); null } ?: continue
                    assertEquals(canForce, prompt.canForce); assertEquals(1_000 * mib, prompt.available)
                    prompt.answer.complete(answer); break
                }
            }
            return runCatching { space.check(dir, size, "big") }.isSuccess.also { waiter.join() }
        }
        // Only a warning answered true gets through. A declined warning throws, and so does a
        // no-space prompt even when answered true.
        assertTrue(answered(900 * mib, true, canForce = true))
        assertFalse(answered(900 * mib, false, canForce = true))
        assertFalse(answered(2_000 * mib, true, canForce = false))
    }
}
