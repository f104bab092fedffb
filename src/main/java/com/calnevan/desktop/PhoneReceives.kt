/*
 * Lets a phone push files from a granted folder into a local directory, as a job that runs in
 * three steps. First a job is created for a list of phone paths. Then the phone's manifest decides
 * which files are skipped as proven duplicates and whether replacing is allowed. Finally each
 * remaining file is uploaded, hashed and moved into place. Three maps share state under the
 * instance monitor: jobs by id, each device's latest job id, and each job's received or skipped
 * paths. Status goes from pending to receiving to complete, or ends as failed or cancelled.
 */
package com.calnevan.desktop

import com.calnevan.shared.ChunkFingerprint
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.security.MessageDigest
import java.util.UUID

/**
 * checkSpace gets the target directory, the declared size and the phone path before anything is
 * written. Both confirmation callbacks get a file count, and by default they refuse.
 */
class PhoneReceives(private val access: PhoneFolderAccess, private val checkSpace: (Path, Long, String) -> Unit = { _, _, _ -> }, private val confirmOverwrite: (Int) -> Boolean = { false }, private val confirmNameConflict: (Int) -> Boolean = { false }) {
    // latest can still hold the id of a job that eviction removed, and then current returns null
    // for that device.
    private val jobs = LinkedHashMap<String, PhoneReceiveJob>(); private val latest = LinkedHashMap<String, String>(); private val received = LinkedHashMap<String, MutableSet<String>>()
    @Synchronized fun current(device: String) = latest[device]?.let { jobs[it] }
    // Files chosen on the send screen go to the user's Downloads folder, created when missing.
    fun request(device: ConnectedDevice, folder: String, paths: List<String>) = create(device.id, folder, paths, Files.createDirectories(Path.of(System.getProperty("user.home"), "Downloads")))
    // Needs a grant, 1 to 500 safe relative paths, and no pending or receiving job for the device.
    // The destination is resolved to its real path, so the later startsWith checks compare against
    // a canonical root.
    @Synchronized fun create(device: String, folder: String, paths: List<String>, destination: Path, maxBytes: Long = Long.MAX_VALUE): PhoneReceiveJob {
        access.requireGrant(device, folder); require(paths.isNotEmpty() && paths.size <= 500); paths.forEach { safePhoneRelative(it) }
        val pending = current(device); check(pending == null || pending.status != "pending" && pending.status != "receiving")
        require(maxBytes >= 0L); val root = destination.toRealPath(); check(Files.isDirectory(root))
        val id = UUID.randomUUID().toString()
        val job = PhoneReceiveJob(id, device, folder, paths, root, maxBytes = maxBytes)
        jobs[id] = job; latest[device] = id
        // Eviction runs only when there are more than 64 jobs. It removes every job that is
        // neither pending nor receiving, except the new one.
        if (jobs.size > 64) jobs.entries.removeAll { it.value.status != "pending" && it.value.status != "receiving" && it.key != id }
        return job
    }
    // Each lookup checks ownership and re-checks the grant, so a withdrawn grant makes every later
    // status check throw.
    @Synchronized private fun job(device: String, id: String): PhoneReceiveJob { val owned = jobs[id] ?: error("Richiesta non disponibile"); check(owned.deviceId == device); access.requireGrant(device, owned.folderId); return owned }
    fun manifest(device: String, id: String, files: List<PhoneReceiveFile>): Map<String, Any> {
        // The job is read under the lock, but the file checks below run without it, so status is
        // checked again before committing.
        val locked = synchronized(this) { job(device, id).also { check(it.status == "pending") } }
        try {
        require(files.size in 1..2000); require(files.map { it.path }.distinct().size == files.size); require(files.sumOf { it.size } <= locked.maxBytes)
        // A file must equal a requested path or sit beneath one. A request for "DCIM" admits
        // "DCIM/a.jpg" but not "DCIMx/a.jpg". Each file may be at most 4 GiB.
        files.forEach { file -> safePhoneRelative(file.path); require(file.size in 0L..4L * 1024 * 1024 * 1024); require(file.directory || file.hash.matches(Regex("[a-f0-9]{64}"))); require(locked.paths.any { file.path == it || file.path.startsWith("$it/") }) }
        val regular = files.filterNot { it.directory }
        // A matching size only proposes a duplicate candidate. Candidates the
        // phone has not sample-checked yet are sent back for verification; the
        // others are proven with a chunk fingerprint instead of a full SHA-256 read.
        val candidates = regular.filter { f ->
            val destination = locked.destination.resolve(f.path)
            // A symbolic link in any parent inside the destination throws and fails the whole
            // manifest.
            generateSequence(destination.parent) { it.parent }.takeWhile { it.startsWith(locked.destination) }.forEach { check(!Files.isSymbolicLink(it)) }
            !Files.isSymbolicLink(destination) && Files.isRegularFile(destination, NOFOLLOW_LINKS) && Files.size(destination) == f.size
        }
        val pending = candidates.filter { !it.sampleChecked }
        // Returns early and leaves the job pending, so the phone can send the manifest again with
        // these files sample-checked.
        if (pending.isNotEmpty()) return mapOf("status" to "verify", "verifyPaths" to pending.map { it.path })
        // Modification times are taken before fingerprinting, so the commit step can detect a file
        // that changed in the meantime.
        val observed = candidates.associate { it.path to Files.getLastModifiedTime(locked.destination.resolve(it.path)).toMillis() }
        // The callback re-checks the pending status and the link-free path each time it runs. Any
        // exception or mismatch just drops the candidate, through runCatching, instead of failing
        // the manifest.
        val verified = candidates.filter { file -> file.sample.matches(Regex("[a-f0-9]{64}")) && runCatching { ChunkFingerprint.file(locked.destination.resolve(file.path).toFile(), file.size) { synchronized(this) { check(job(device, id).status == "pending") }; generateSequence(locked.destination.resolve(file.path)) { it.parent }.takeWhile { it.startsWith(locked.destination) }.forEach { check(!Files.isSymbolicLink(it)) } } }.getOrNull() == file.sample }
        val identical = verified.map { it.path }.toSet()
        // Replacing files that are all identical needs the phone's confirmation;
        // so does replacing same-name files whose content differs.
        val allIdentical = regular.isNotEmpty() && identical.size == regular.size && confirmOverwrite(regular.size)
        // Existence is tested without following links, so an existing link with the same name
        // counts as a conflict.
        val different = regular.filter { it.path !in identical && Files.exists(locked.destination.resolve(it.path), NOFOLLOW_LINKS) }
        // Example: three files, one identical and one differing but existing.
        // confirmNameConflict(1) is asked. On yes only the identical file is skipped; on no all
        // three are skipped.
        val overwrite = allIdentical || (different.isNotEmpty() && confirmNameConflict(different.size))
        // Declined name conflicts skip every regular file, a confirmed full
        // overwrite skips none, otherwise only the verified duplicates are skipped.
        val skipSet = when {
            different.isNotEmpty() && !overwrite -> regular.map { it.path }.toSet()
            allIdentical -> emptySet()
            else -> identical
        }
        // Create the manifest's directories unless every regular file is skipped.
        if (regular.isEmpty() || skipSet.size != regular.size) files.filter { it.directory }.forEach { directory(locked.destination, safePhoneRelative(it.path)) }
        synchronized(this) {
            check(job(device, id).status == "pending")
            // Each skipped duplicate must still be a regular file with the
            // expected size and the modification time seen before verification.
            identical.filter { it in skipSet }.forEach { path -> val dest = locked.destination.resolve(path); check(Files.isRegularFile(dest, NOFOLLOW_LINKS) && Files.size(dest) == files.single { it.path == path }.size && observed[path] == Files.getLastModifiedTime(dest).toMillis()) }
            // Seeding with the skipped paths lets upload count them toward completion.
            received[id] = skipSet.toMutableSet()
            // When every regular file is skipped, including when there are none, the job completes
            // without any upload.
            val terminal = regular.all { it.path in skipSet }
            jobs[id] = locked.copy(files = files, overwrite = overwrite, skipped = skipSet, status = if (terminal) "complete" else "receiving")
        }
        return mapOf("status" to "ok", "skipPaths" to skipSet.toList(), "overwrite" to overwrite)
        } catch (e: Exception) {
            // Only a job still pending is marked failed, so a status someone else set is kept.
            synchronized(this) { jobs[id]?.takeIf { it.status == "pending" }?.let { jobs[id] = it.copy(status = "failed") } }
            throw e
        }
    }
    // Creates one level at a time and throws if any component is a link or not a directory. It
    // returns the deepest directory.
    private fun directory(root: Path, parts: List<String>): Path { var current = root; for (part in parts) { current = current.resolve(part); if (!Files.exists(current, NOFOLLOW_LINKS)) Files.createDirectory(current); check(!Files.isSymbolicLink(current) && Files.isDirectory(current, NOFOLLOW_LINKS)) }; return current }
    fun upload(device: String, id: String, path: String, hash: String, input: InputStream, authorize: () -> Unit): Map<String, Any> {
        val locked = synchronized(this) { job(device, id).also { check(it.status == "receiving") } }
        var temp: Path? = null
        try {
            // single throws if the path is absent from the manifest or is a directory, and the
            // hash must equal the declared one.
            val file = locked.files.single { it.path == path && !it.directory }; check(file.hash == hash)
            val parts = safePhoneRelative(path)
            val parent = directory(locked.destination, parts.dropLast(1))
            checkSpace(parent, file.size, path)
            authorize(); access.requireGrant(device, locked.folderId)
            // The temp file sits in the target's own directory, so the final move stays within one
            // directory.
            temp = Files.createTempFile(parent, ".synch-", ".part")
            val digest = MessageDigest.getInstance("SHA-256"); var total = 0L
            Files.newOutputStream(temp).use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Authorization and job status are re-checked before every
                    // read, since a cancel cannot interrupt a blocking read.
                    authorize()
                    synchronized(this) { check(job(device, id).status == "receiving") }
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checking the total on each chunk stops a stream longer than declared before
                    // it is fully written.
                    total += read; check(total <= file.size); digest.update(buffer, 0, read); out.write(buffer, 0, read)
                }
            }
            // Both the length and the SHA-256 hex must match the manifest.
            check(total == file.size && FileWorkspace.hex(digest.digest()) == hash)
            authorize(); access.requireGrant(device, locked.folderId)
            synchronized(this) { check(job(device, id).status == "receiving") }
            // The parent must still resolve to itself and lie inside the destination, which
            // catches a component swapped after it was created.
            check(parent.toRealPath() == parent && parent.startsWith(locked.destination))
            val name = parts.last()
            val destination = parent.resolve(name)
            if (locked.overwrite) {
                // Overwrite was confirmed with the manifest; only a missing or
                // ordinary file may be replaced.
                check(!Files.isSymbolicLink(destination) && (!Files.exists(destination) || Files.isRegularFile(destination, NOFOLLOW_LINKS)))
                Files.move(temp, destination, REPLACE_EXISTING)
            } else check(!Files.exists(destination, NOFOLLOW_LINKS)) { "File già presente: confermare la sostituzione" }.also { Files.move(temp, destination) }
            synchronized(this) {
                val current = job(device, id)
                received.getOrPut(id) { mutableSetOf() }.add(path)
                // The job completes once every regular manifest path is in the received set.
                // Uploading the same path again adds nothing.
                if (current.files.filterNot { it.directory }.all { received[id]?.contains(it.path) == true }) jobs[id] = current.copy(status = "complete")
            }
            return mapOf("name" to destination.fileName.toString(), "size" to total)
        } catch (e: Exception) { synchronized(this) { jobs[id]?.takeIf { it.status == "receiving" }?.let { jobs[id] = it.copy(status = "failed") } }; throw e } finally { temp?.let { Files.deleteIfExists(it) } }
    }
    // Only pending, receiving or failed jobs change, so complete and cancelled are final here.
    @Synchronized fun fail(device: String, id: String, status: String) { require(status == "failed" || status == "cancelled"); val owned = job(device, id); if (owned.status in listOf("pending", "receiving", "failed")) jobs[id] = owned.copy(status = status) }
    // Marks the latest job cancelled whatever its status. A running upload notices at its next
    // status check and throws.
    @Synchronized fun cancel(device: String) { current(device)?.let { jobs[it.id] = it.copy(status = "cancelled") } }
    // Drops every job of the device and its latest entry.
    @Synchronized fun revoke(device: String) { jobs.entries.removeAll { it.value.deviceId == device }; latest.remove(device) }
    // Moves every receive job and the latest-job entry from one device id to another.
    @Synchronized fun migrate(from: String, to: String) {
        jobs.replaceAll { _, job -> if (job.deviceId == from) job.copy(deviceId = to) else job }
        // The target's latest entry changes only when the source had one.
        latest.remove(from)?.let { latest[to] = it }
    }
}
