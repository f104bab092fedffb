package com.calnevan.desktop

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.LinkedHashSet
import java.util.concurrent.Semaphore
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class FileWorkspace(private val backupClock: Clock = Clock.systemDefaultZone()) {
    private val slots = Semaphore(1, true)

    /**
     * Writes the selections into a verified ZIP inside the destination folder and returns its path.
     * Partial files are removed when the backup fails.
     */
    fun backupZip(
        paths: List<String>, destination: String,
        authorize: () -> Unit, progress: (Long, Long, String) -> Unit
    ): String {
        data class Entry(val base: Path, val path: Path, val name: String, val size: Long, val modified: FileTime, val directory: Boolean)

        require(paths.isNotEmpty() && paths.size <= 1000)
        // Acquired outside the try, so a refused call never reaches the finally that releases the
        // permit. A second backup fails at once instead of waiting.
        if (!slots.tryAcquire()) throw WorkspaceBusyException()
        var zip: Path? = null; var manifest: Path? = null; var checksums: Path? = null
        var currentPath: Path? = null; val backupStarted = System.nanoTime()
        var diagnosticPhase = "Preparazione"; var diagnosticBytes = 0L; var diagnosticTotal = 0L
        var diagnosticLastBytes = 0L
        BackupDiagnostics.record("START selections=${paths.size} java=${System.getProperty("java.version")}")
        return try {
            val (destBase, destInside) = location(destination)
            val target = resolve(destBase, destInside)
            // Solo diagnostica: se i metadati non sono leggibili il backup prosegue.
            runCatching {
                val store = Files.getFileStore(target)
                BackupDiagnostics.record(
                    "DESTINATION $target filesystem=${store.type()} usable=${store.usableSpace}"
                )
            }.onFailure { error ->
                BackupDiagnostics.record(
                    "DESTINATION $target metadata unavailable: ${error.javaClass.simpleName}"
                )
            }
            // The destination must be a real directory. A symbolic link is rejected.
            require(Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS))
            val roots = paths.distinct().map { relative -> location(relative).let { (base, inside) -> Triple(base, inside, resolve(base, inside)) } }
                // Scarta le selezioni contenute in un'altra selezione.
                .distinctBy { it.third }
                .filter { (_, _, candidate) ->
                    paths.none { other ->
                        val (base, inside) = location(other)
                        val outside = resolve(base, inside)
                        // Path.startsWith compares whole name elements, so /a/bc is not inside
                        // /a/b. A selection never excludes itself.
                        outside != candidate && candidate.startsWith(outside)
                    }
                }
            // A destination inside a selected folder would put the archive and its temporaries
            // among the files being archived.
            require(roots.none { (_, _, source) ->
                Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) && target.startsWith(source)
            }) { "Scegli una destinazione esterna alle cartelle selezionate" }
            roots.forEach { (_, _, source) -> BackupDiagnostics.record("SOURCE $source") }
            // Inventario temporaneo delle voci da archiviare.
            manifest = Files.createTempFile(target, ".synch-part-", ".inventory")
            var total = 0L; var entryCount = 0L; var lastProgress = 0L
            val rootNames = LinkedHashSet<String>()
            // Each record holds the root index, absolute path, entry name, size (0 for
            // directories), modification instant as text and directory flag. The reading loop must
            // read them in exactly this order.
            DataOutputStream(BufferedOutputStream(Files.newOutputStream(manifest), 8192)).use { inventory ->
                roots.forEachIndexed { index, (_, _, source) ->
                    // Radici distinte possono avere lo stesso nome: il prefisso con l'indice
                    // evita voci omonime dentro lo ZIP.
                    var rootName = source.fileName?.toString() ?: "Disco"
                    // Root names are compared case-insensitively. Selections "Docs" and "docs" at
                    // positions 0 and 1 become "Docs" and "2-docs". The check fails if the
                    // prefixed name is already taken.
                    if (!rootNames.add(rootName.lowercase())) {
                        rootName = "${index + 1}-$rootName"
                        check(rootNames.add(rootName.lowercase()))
                    }
                    Files.walkFileTree(source, object : FileVisitor<Path> {
                        override fun preVisitDirectory(d: Path, attrs: BasicFileAttributes): FileVisitResult {
                            guard(authorize, this@FileWorkspace, destBase, roots); currentPath = d
                            // A directory that became a link or vanished since the walk reached it
                            // aborts the backup.
                            if (attrs.isSymbolicLink || !Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS)) {
                                throw IllegalArgumentException("Contenuto modificato durante il backup. Attendi il completamento della scansione e riprova")
                            }
                            entryCount++
                            inventory.writeInt(index); writeString(inventory, d.toString())
                            // Entry names use '/' and start with the root name. A source ending in
                            // Docs with d at Docs/sub gives "Docs/sub".
                            writeString(inventory, if (d == source) rootName else rootName + "/" + source.relativize(d).toString().replace('\\', '/')); inventory.writeLong(0L)
                            writeString(inventory, Files.getLastModifiedTime(d, LinkOption.NOFOLLOW_LINKS).toInstant().toString())
                            inventory.writeBoolean(true); return FileVisitResult.CONTINUE
                        }
                        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                            guard(authorize, this@FileWorkspace, destBase, roots); currentPath = file
                            // Links and other non-regular entries abort the whole backup rather
                            // than being skipped.
                            if (attrs.isSymbolicLink || !attrs.isRegularFile) throw IllegalArgumentException("Contenuto non supportato durante il backup. Attendi il completamento della scansione e riprova")
                            // Only file sizes count toward total, the denominator for both
                            // compression and verification progress.
                            total += attrs.size(); entryCount++
                            inventory.writeInt(index); writeString(inventory, file.toString()); writeString(inventory, if (file == source) rootName else rootName + "/" + source.relativize(file).toString().replace('\\', '/')); inventory.writeLong(attrs.size()); writeString(inventory, attrs.lastModifiedTime().toInstant().toString()); inventory.writeBoolean(false); return FileVisitResult.CONTINUE
                        }
                        // An unreadable entry aborts the backup instead of being left out.
                        override fun visitFileFailed(file: Path, error: IOException) = throw IllegalArgumentException("Contenuto modificato durante il backup. Attendi il completamento della scansione e riprova")
                        override fun postVisitDirectory(d: Path, error: IOException?): FileVisitResult { if (error != null) throw error
                            guard(authorize, this@FileWorkspace, destBase, roots); currentPath = d
                            report(diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLastBytes, backupStarted, lastProgress, progress, diagnosticBytes, total, "Compressione: ${d.fileName}")
                            return FileVisitResult.CONTINUE }
                    })
                }
            }
            // The ZIP and checksum temporaries are created only after the scan finishes.
            lastProgress = 0L; var processed = 0L; guard(authorize, this, destBase, roots); currentPath = target; zip = Files.createTempFile(target, ".synch-part-", ".zip"); checksums = Files.createTempFile(target, ".synch-part-", ".checksums"); var filesWritten = 0L
            val buffer = ByteArray(ArchiveBufferSize)
            DataInputStream(BufferedInputStream(Files.newInputStream(manifest), 8192)).use { inventory ->
                DataOutputStream(BufferedOutputStream(Files.newOutputStream(checksums), 8192)).use { hashes ->
                    ZipOutputStream(BufferedOutputStream(Files.newOutputStream(zip), ArchiveBufferSize)).use { archive ->
                        var remaining = entryCount
                        // Reads exactly entryCount records, the number written during the scan.
                        while (remaining-- > 0) {
                            val (base, filePath, name, size, modified, isDirectory) = Entry(roots[inventory.readInt()].first, Path.of(readString(inventory)), readString(inventory), inventory.readLong(), FileTime.from(Instant.parse(readString(inventory))), inventory.readBoolean())
                            currentPath = filePath; guard(authorize, this, destBase, roots); resolve(base, base.relativize(filePath).toString().replace('\\', '/'))
                            // A trailing slash marks a directory entry, which gets no data and no
                            // checksum.
                            archive.putNextEntry(ZipEntry(name + if (isDirectory) "/" else ""))
                            if (!isDirectory) {
                                // The digest covers exactly the bytes written to the archive, so
                                // verification checks what was stored.
                                val digest = MessageDigest.getInstance("SHA-256"); var actual = 0L
                                Files.newInputStream(filePath, LinkOption.NOFOLLOW_LINKS).use { input ->
                                    while (true) {
                                        guard(authorize, this, destBase, roots); val count = input.read(buffer); if (count < 0) break
                                        archive.write(buffer, 0, count); digest.update(buffer, 0, count); actual += count; processed += count
                                        report(diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLastBytes, backupStarted, lastProgress, progress, processed, total, "Compressione: ${filePath.fileName}")
                                    }
                                }
                                // Dimensione o data diverse dall'inventario: il file è cambiato durante la lettura.
                                if (actual != size || Files.getLastModifiedTime(filePath, LinkOption.NOFOLLOW_LINKS) != modified) throw IllegalArgumentException("File modificato durante il backup. Chiudi Unity e gli altri programmi che usano la cartella e riprova")
                                // Each checksum record is the entry name followed by the 32-byte
                                // SHA-256. Only files are recorded, and filesWritten counts them.
                                writeString(hashes, name); hashes.write(digest.digest()); filesWritten++
                            }
                            archive.closeEntry()
                        }
                    }
                }
            }
            currentPath = zip
            // Runs after the ZipOutputStream is closed, so the central directory exists and
            // ZipFile can open the archive.
            report(diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLastBytes, backupStarted, lastProgress, progress, 0L, total, "Verifica integrità ZIP…", true)
            DataInputStream(BufferedInputStream(Files.newInputStream(checksums), 8192)).use { hashes ->
                ZipFile(zip.toFile()).use { reopened ->
                    var verified = 0L
                    for (index in 0L until filesWritten) {
                        val expectedName = readString(hashes)
                        val expected = ByteArray(32); hashes.readFully(expected)
                        val digest = MessageDigest.getInstance("SHA-256")
                        reopened.getInputStream(reopened.getEntry(expectedName)).use { reader ->
                            while (true) {
                                guard(authorize, this, destBase, roots); val count = reader.read(buffer); if (count < 0) break
                                // verified counts uncompressed bytes, so it is comparable to
                                // total.
                                digest.update(buffer, 0, count); verified += count
                                report(
                                    diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLastBytes,
                                    backupStarted, lastProgress, progress, verified, total,
                                    "Verifica ZIP: ${index + 1}/$filesWritten · $expectedName"
                                )
                            }
                        }
                        // error() throws IllegalStateException, which the catch below turns into
                        // an IOException with this message.
                        if (!MessageDigest.isEqual(digest.digest(), expected)) error("Verifica ZIP fallita: $expectedName")
                    }
                    report(
                        diagnosticBytes, diagnosticTotal, diagnosticPhase, diagnosticLastBytes,
                        backupStarted, lastProgress, progress, verified, total, "Verifica ZIP completata", true
                    )
                }
            }
            // The destination must still resolve to the same path before the archive gets its
            // final name.
            guard(authorize, this, destBase, roots); check(resolve(destBase, destInside) == target)
            // Hyphens instead of colons keep the timestamp valid in a file name.
            val time = LocalDateTime.now(backupClock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
            // Con una sola cartella selezionata l'archivio prende il suo nome, altrimenti "Backup_".
            val singleRoot = roots.singleOrNull()?.third?.takeIf { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) }
            // A filesystem root has no file name, hence "Disco".
            val base = if (singleRoot != null) "${singleRoot.fileName ?: "Disco"}_backup_$time" else "Backup_$time"; val temporary = zip
            // Name clashes get a counter starting at 2, for example "Docs_backup_<time>.zip" and
            // then "Docs_backup_<time> (2).zip".
            var final = target.resolve("$base.zip"); var replica = 1
            while (true) {
                // Without REPLACE_EXISTING the move refuses a taken name, so existing archives are
                // never overwritten. Clearing zip keeps the finally from deleting the finished
                // archive.
                try { Files.move(temporary, final); zip = null; break }
                catch (e: FileAlreadyExistsException) { replica++; final = target.resolve("$base ($replica).zip") }
            }
            progress(total, total, "Backup verificato: $final")
            BackupDiagnostics.record("SUCCESS seconds=${(System.nanoTime() - backupStarted) / 1_000_000_000} bytes=$total path=$final")
            final.toString()
        } catch (error: Exception) {
            BackupDiagnostics.record("FAILED phase=$diagnosticPhase bytes=$diagnosticBytes total=$diagnosticTotal path=$currentPath", error)
            // Every Exception leaves as an IOException with a user message, the current path
            // appended and the original as cause.
            throw IOException(when (error) {
                is AccessDeniedException -> "Accesso negato o file in uso. Chiudi i programmi che usano la cartella"
                is NoSuchFileException -> "File non più disponibile durante il backup"
                else -> error.message ?: error.javaClass.simpleName
            } + (currentPath?.let { " · $it" } ?: ""), error)
        } catch (error: Error) {
            // JVM errors are logged and rethrown unchanged.
            BackupDiagnostics.record("JVM ERROR phase=$diagnosticPhase bytes=$diagnosticBytes total=$diagnosticTotal path=$currentPath", error)
            throw error
        } finally {
            // Only temporaries still referenced are removed, so after a successful move just the
            // inventory and checksum files go. Delete errors are ignored, and the inner finally
            // releases the permit even if cleanup throws.
            try { listOfNotNull(zip, manifest, checksums).forEach { runCatching { Files.deleteIfExists(it) } } }
            finally { slots.release() }
        }
    }

    companion object {
        private const val ArchiveBufferSize = 1024 * 1024
    }
}
