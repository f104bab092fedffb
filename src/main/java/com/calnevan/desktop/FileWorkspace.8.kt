package com.calnevan.desktop

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

class FileWorkspace(private val store: FileBaseStore) {
    private val slots = Semaphore(4, true)

    // Hashes the file first, then hands out a stream that re-checks access on every read.
    fun download(
        relative: String,
        authorize: () -> Unit,
        respond: (Long, String, InputStream) -> Unit,
    ) {
        // Fails at once instead of waiting, so at most four downloads run together; the fair
        // semaphore only orders callers who get a permit.
        if (!slots.tryAcquire()) throw WorkspaceBusyException()
        try {
            val (base, inside) = location(relative)
            val file = resolve(base, inside)
            require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            require(Files.size(file) <= MAX_FILE_BYTES)
            val hash = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS).use { input ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                // Access and sharing are re-checked before every 64 KiB read, so revoking access
                // stops even a long hashing pass.
                while (true) {
                    authorize()
                    check(stillShared(base))
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The earlier size check does not stop a file that grows while it is read, so
                    // the running total is capped too.
                    require(total <= MAX_FILE_BYTES)
                    hash.update(buffer, 0, read)
                }
            }
            authorize(); check(stillShared(base))
            resolve(base, inside)
            Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS).use { input ->
                val guarded = object : InputStream() {
                    override fun read(): Int {
                        authorize(); check(stillShared(base))
                        return input.read()
                    }

                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        authorize(); check(stillShared(base))
                        return input.read(b, off, len)
                    }
                }
                // The hash covers the first pass, and the size is read again here.
                respond(Files.size(file), hex(hash.digest()), guarded)
            }
        } finally {
            slots.release()
        }
    }

    private fun checkScope(
        authorize: () -> Unit,
        workspace: FileWorkspace,
        base: Path,
        inside: String,
        file: Path,
        size: Long,
        modified: Long,
    ) {
        authorize()
        check(workspace.stillShared(base))
        check(workspace.resolve(base, inside) == file)
        check(Files.size(file) == size && Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis() == modified)
    }

    private fun imagePreviewGuard(
        authorize: () -> Unit,
        workspace: FileWorkspace,
        base: Path,
        inside: String,
        source: Path,
        version: BasicFileAttributes,
    ) {
        authorize()
        check(workspace.stillShared(base))
        check(workspace.resolve(base, inside) == source)
        val current = Files.readAttributes(source, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        // fileKey is compared as well, so where the platform gives keys, a swapped file with equal
        // size and time still fails.
        check(current.size() == version.size() && current.lastModifiedTime() == version.lastModifiedTime() && current.fileKey() == version.fileKey())
        ImageWorkScheduler.check()
    }

    private fun reportBackupProgress(
        diagnosticBytes: Ref.LongRef,
        diagnosticTotal: Ref.LongRef,
        diagnosticPhase: Ref.ObjectRef<String?>,
        diagnosticLast: Ref.LongRef,
        started: Long,
        lastProgress: Ref.LongRef,
        progress: (Long, Long, String) -> Unit,
        bytes: Long,
        totalBytes: Long,
        message: String,
        force: Boolean = false,
    ) {
        val now = System.nanoTime(); val phase = message.substringBefore(':').substringBefore('…')
        diagnosticBytes.element = bytes; diagnosticTotal.element = totalBytes
        // Diagnostics log on a phase change, every 30 s, or when forced, and the UI callback is
        // limited to one per 200 ms. For "Copying: a.txt" the phase is "Copying".
        if (force || phase != diagnosticPhase.element || now - diagnosticLast.element >= 30_000_000_000L) {
            diagnosticPhase.element = phase
            diagnosticLast.element = now
            BackupDiagnostics.record("PROGRESS seconds=${(now - started) / 1_000_000_000} bytes=$bytes total=$totalBytes $message")
        }
        if (force || now - lastProgress.element >= 200_000_000L) {
            lastProgress.element = now
            progress(bytes, totalBytes, message)
        }
    }

    // Writes a length-prefixed UTF-8 string.
    private fun DataOutputStream.writeBackupString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    // Reads a string written by writeBackupString.
    private fun DataInputStream.readBackupString(): String {
        // A negative length throws, and a short stream makes readFully throw EOFException.
        val bytes = ByteArray(readInt())
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun backupGuard(
        authorize: () -> Unit,
        workspace: FileWorkspace,
        destBase: Path,
        roots: List<Triple<Path, String, Path>>,
    ) {
        authorize()
        check(workspace.stillShared(destBase))
        roots.forEach { check(workspace.stillShared(it.first)) }
    }

    companion object {
        /**
         * 4 GiB, 4,294,967,296 bytes; the 4L keeps the product from overflowing Int.
         */
        private const val MAX_FILE_BYTES = 4L * 1024 * 1024 * 1024

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { item ->
            item.toUByte().toString(16).padStart(2, '0')
        }

        fun copy(input: InputStream, output: OutputStream, chunk: (ByteArray, Int) -> Unit): Long {
            val buffer = ByteArray(64 * 1024); var total = 0L
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                total += read; require(total <= MAX_FILE_BYTES)
                // chunk sees each block before it is written.
                chunk(buffer, read); output.write(buffer, 0, read)
            }
            return total
        }
    }
}

private class WorkspaceBusyException : RuntimeException("Too many file transfers are already in progress.")
