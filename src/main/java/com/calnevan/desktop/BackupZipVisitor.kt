/*
 * Walks a directory tree and writes one binary inventory record for each directory and regular
 * file it meets. The running byte total, the entry count and the current path are kept in shared
 * Ref holders, so the caller can read them during and after the walk. Directories and files both
 * go through record. Each record is written in a fixed order: index, source path, archive name,
 * size, modification time and directory flag. Any reader must use that same order.
 */
package com.calnevan.desktop

import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

class BackupZipVisitor(
    private val currentPath: Ref.ObjectRef<Path>,
    private val rootPath: Path,
    private val rootName: Ref.ObjectRef<String>,
    private val inventory: DataOutputStream,
    private val index: Int,
    private val total: Ref.LongRef,
    private val entryCount: Ref.LongRef,
    private val authorize: () -> Unit,
    private val workspace: FileWorkspace,
    private val destBase: Path,
    private val roots: List<Triple<Path, String, Path>>,
    private val diagnosticBytes: Ref.LongRef,
    private val diagnosticTotal: Ref.LongRef,
    private val diagnosticPhase: Ref.ObjectRef<String?>,
    private val diagnosticLast: Ref.LongRef,
    private val started: Long,
    private val lastProgress: Ref.LongRef,
    private val progress: (Long, Long, String) -> Unit
) : SimpleFileVisitor<Path>() {
    fun record(path: Path, attrs: BasicFileAttributes) {
            // This is set before any check, so the path stays visible to the caller if the guard
            // or a require throws.
            currentPath.element = path
            workspace.backupGuard(authorize, destBase, roots)
            // A symbolic link, or anything that is neither a directory nor a regular file, aborts
            // the whole walk with an IllegalArgumentException.
            require(!attrs.isSymbolicLink && (attrs.isDirectory || attrs.isRegularFile)) { "Collegamento o file speciale non supportato" }
            // A path with no file name, such as a filesystem root, passes this check.
            require(path.fileName?.toString()?.none { it == '\\' || it == ':' } ?: true) { "Nome non compatibile con ZIP" }
            val relative = rootPath.relativize(path).toString().replace('\\', '/')
            // For example, with rootPath /a, path /a/b/c.txt and rootName "docs", the archive name
            // is "docs/b/c.txt". The root itself gives "docs".
            val archiveName = rootName.element + if (relative.isEmpty()) "" else "/$relative"
            inventory.writeInt(index)
            with(workspace) { inventory.writeBackupString(path.toString()) }
            with(workspace) { inventory.writeBackupString(archiveName) }
            // Directories are recorded with size 0 and add nothing to total.
            inventory.writeLong(if (attrs.isDirectory) 0L else attrs.size())
            with(workspace) { inventory.writeBackupString(attrs.lastModifiedTime().toString()) }
            inventory.writeBoolean(attrs.isDirectory)
            total.element += if (attrs.isDirectory) 0L else attrs.size()
            entryCount.element++
            workspace.reportBackupProgress(diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLast, started, lastProgress, progress, 0L, 0L, "Analisi: ${entryCount.element} elementi · ${path.fileName}")
        }

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        record(dir, attrs)
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
        currentPath.element = file
        // The failing path is stored and the error is rethrown, so the walk ends instead of
        // skipping the entry.
        throw exc
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        record(file, attrs)
        return FileVisitResult.CONTINUE
    }
}
