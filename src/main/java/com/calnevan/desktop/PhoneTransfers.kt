/*
 * Builds transfer offers that send local files and folders to a paired phone, and tracks each
 * offer from creation through the phone's decision and the downloads to a final status. create
 * validates and hashes the selection outside the lock, then stores it as the device's single
 * current offer and in history keyed by offer id. The phone accepts or rejects with decide, may
 * ask for fingerprints through samples while the offer is pending, then pulls each file with
 * download; sent, skipFiles and directoriesDelivered move the offer to "complete" once every
 * non-directory file is covered. All mutable maps are guarded by the instance monitor, and expire
 * prunes them by age on each create and current call.
 */
package com.calnevan.desktop

import com.google.gson.Gson
import com.calnevan.shared.ChunkFingerprint
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID

/**
 * Checks a slash-separated relative path and returns its segments. For example, "a/b" gives
 * ["a","b"], while "a//b" fails because of its blank segment. Leading "/", backslashes, ":" in a
 * segment, "." or "..", segments over 255 chars, more than 64 segments or more than 2048 chars all
 * throw IllegalArgumentException.
 */
fun safePhoneRelative(path: String): List<String> {
    require(path.length <= 2048 && !path.startsWith('/') && !path.contains('\\'))
    val parts = path.split('/')
    require(parts.size <= 64 && parts.all {
        it.isNotBlank() && it !in listOf(".", "..") && it.length <= 255 && !it.contains(':')
    })
    return parts
}

class PhoneTransfers {
    /**
     * The current offer per device id, at most one per device.
     */
    private val offers = mutableMapOf<String, PhoneTransfer>()
    /**
     * Every offer by offer id, including ones already replaced in offers, so later calls still
     * resolve older ids.
     */
    private val history = mutableMapOf<String, PhoneTransfer>()
    /**
     * File ids delivered or skipped, per offer id.
     */
    private val delivered = mutableMapOf<String, MutableSet<String>>()
    /**
     * Offer ids finished after completion; download refuses these.
     */
    private val closed = mutableSetOf<String>()

    fun create(deviceId: String, paths: List<Path>, pc: String, folderId: String = "", destinationPath: String = ""): PhoneTransfer {
        // The returned segments are discarded; the call only validates the destination path.
        if (destinationPath.isNotEmpty()) safePhoneRelative(destinationPath)
        require(destinationPath.isEmpty() || folderId.isNotBlank())
        require(paths.isNotEmpty() && paths.size <= 500)
        val selected = paths.distinct().flatMap { root ->
            require(!Files.isSymbolicLink(root))
            // The walk is limited to 2001 entries, so the 2000 cap below can detect an oversized
            // folder without walking the whole tree. Each entry is paired with the root's parent,
            // so relative paths keep the selected folder's own name.
            if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) Files.walk(root).use { walk -> walk.limit(2001).toList().map { it to root.parent } }
            else listOf(root to root.parent)
        }
        require(selected.size in 1..2000)
        val files = selected.map { (root, base) ->
            require(!Files.isSymbolicLink(root)); val source = root.toRealPath()
            val relative = base.toRealPath().relativize(source).joinToString("/").also { safePhoneRelative(it) }
            val name = source.fileName.toString()
            require(name.isNotBlank() && name !in listOf(".", "..") && '/' !in name && '\\' !in name)
            val directory = Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)
            require(directory || Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
            // Directories get size 0. The inclusive cap is 4_294_967_296 bytes, which is 4 GiB.
            val size = if (directory) 0L else Files.size(source); require(size in 0..4_294_967_296L)
            val modified = Files.getLastModifiedTime(source).toMillis()
            val digest = MessageDigest.getInstance("SHA-256")
            if (!directory) Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS).use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    // Checked before each 64 KiB read, so interrupting the thread aborts hashing a
                    // large file.
                    check(!Thread.currentThread().isInterrupted)
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Size and mtime are compared with the values read before hashing, which rejects a
            // file that changed while it was being hashed.
            check((directory || Files.size(source) == size) &&
                Files.getLastModifiedTime(source).toMillis() == modified)
            OfferedFile(
                UUID.randomUUID().toString(), name, size,
                if (directory) "" else FileWorkspace.hex(digest.digest()), source, modified,
                relative, directory,
            )
        }
        val offer = PhoneTransfer(UUID.randomUUID().toString(), deviceId, pc.take(80), files, System.currentTimeMillis(), folderId = folderId, destinationPath = destinationPath)
        val json = Gson().toJson(offer.publicInfo()).toByteArray(Charsets.UTF_8)
        // Caps the serialized public form of the offer at 8 MiB.
        require(json.size <= 8 * 1024 * 1024)
        // Walking and hashing happen above without the lock; only the conflict check and the
        // insert hold it. A pending or accepted offer blocks a new one, while any other status is
        // replaced.
        synchronized(this) {
            expire()
            check(offers[deviceId]?.status !in listOf("pending", "accepted")) {
                "Un invio è già in attesa o in corso"
            }
            offers[deviceId] = offer
            history[offer.id] = offer
        }
        return offer
    }

    @Synchronized
    private fun expire() {
        val now = System.currentTimeMillis()
        // Pending offers older than 10 minutes become "expired". For example, an offer created
        // 600_001 ms ago changes status here but stays listed.
        offers.replaceAll { _, offer -> if (offer.status == "pending" && now - offer.created > 600_000) offer.copy(status = "expired") else offer }
        // After 24 hours offers are dropped entirely, and delivered and closed are pruned to the
        // ids still left in history.
        offers.entries.removeIf { now - it.value.created > 86_400_000 }
        history.entries.removeIf { now - it.value.created > 86_400_000 }
        delivered.keys.retainAll(history.keys)
        closed.retainAll(history.keys)
    }

    @Synchronized fun current(deviceId: String): PhoneTransfer? { expire(); return offers[deviceId] }
    @Synchronized fun decide(deviceId: String, id: String, accept: Boolean): PhoneTransfer {
        // Only the device's current offer can be decided, and only while it is still pending.
        val offer = current(deviceId) ?: throw IllegalStateException("Invio non disponibile"); check(offer.id == id && offer.status == "pending")
        return offer.copy(status = if (accept) "accepted" else "rejected").also {
            offers[deviceId] = it
            history[id] = it
        }
    }

    @Synchronized
    fun finish(deviceId: String, id: String, status: String) {
        require(status in listOf("complete", "failed", "cancelled"))
        val offer = history[id]?.takeIf { it.deviceId == deviceId }
            ?: throw IllegalStateException("Invio non disponibile")
        // Finishing a completed offer only adds it to closed, which ends any further download of
        // it; its status stays "complete".
        if (offer.status == "complete") {
            closed += id
            return
        }
        // A failed offer may be finished again, so a retry can still end as "complete" or
        // "cancelled".
        check(offer.status in listOf("accepted", "failed"))
        update(offer.copy(status = status))
    }

    /**
     * Always updates history, but replaces the device's current offer only if it is still this
     * same offer.
     */
    @Synchronized private fun update(offer: PhoneTransfer) {
        history[offer.id] = offer
        if (offers[offer.deviceId]?.id == offer.id) offers[offer.deviceId] = offer
    }
    /**
     * Marks the current offer cancelled whatever its status.
     */
    @Synchronized fun cancel(deviceId: String) {
        offers[deviceId]?.let { update(it.copy(status = "cancelled")) }
    }
    /**
     * Removes the device's offers; delivered and closed entries for them are pruned on the next
     * expire.
     */
    @Synchronized fun revoke(deviceId: String) { offers.remove(deviceId); history.entries.removeIf { it.value.deviceId == deviceId } }
    @Synchronized fun migrate(from: String, to: String) {
        history.replaceAll { _, offer -> if (offer.deviceId == from) offer.copy(deviceId = to) else offer }
        offers.remove(from)?.let { offers[to] = it.copy(deviceId = to) }
    }
    @Synchronized fun clear() { offers.clear(); history.clear(); delivered.clear(); closed.clear() }
    @Synchronized fun skipFiles(deviceId: String, id: String, ids: List<String>) {
        val offer = history[id]?.takeIf { it.deviceId == deviceId && it.status in listOf("accepted", "complete") }
            ?: throw IllegalStateException("Offerta non disponibile")
        // Each id must name a non-directory file of this offer.
        require(ids.size <= 2000 && ids.all { skipId -> offer.files.any { it.id == skipId && !it.directory } })
        val files = delivered.getOrPut(id) { mutableSetOf() }
        files += ids
        // Skipped ids count as delivered for completion; skipped records the number of ids in this
        // call only.
        update(offer.copy(
            status = if (offer.files.filterNot { it.directory }.all { it.id in files }) "complete" else offer.status,
            skipped = ids.size,
        ))
    }
    @Synchronized fun directoriesDelivered(deviceId: String, id: String) {
        val offer = history[id]?.takeIf { it.deviceId == deviceId && it.status in listOf("accepted", "failed") } ?: return
        // Completes only offers made entirely of directories, since no download call ever covers
        // them.
        if (offer.files.all { it.directory }) update(offer.copy(status = "complete"))
    }
    @Synchronized private fun sent(deviceId: String, id: String, fileId: String) {
        val offer = history[id]?.takeIf { it.deviceId == deviceId && it.status in listOf("accepted", "failed") } ?: return
        delivered.getOrPut(id) { mutableSetOf() }.add(fileId)
        // Completes the offer once every non-directory file id has been recorded, counting both
        // downloads and skips.
        if (offer.files.filterNot { it.directory }.all { delivered[id]?.contains(it.id) == true })
            update(offer.copy(status = "complete"))
    }

    fun samples(deviceId: String, id: String, ids: List<String>, authorize: () -> Unit): Map<String, String> {
        require(ids.size <= 2000 && ids.distinct().size == ids.size)
        val offer = synchronized(this) {
            current(deviceId)?.takeIf { it.id == id && it.status == "pending" }
                ?: throw IllegalStateException("Invio non disponibile")
        }
        return ids.mapNotNull { fileId ->
            val file = offer.files.single { it.id == fileId && !it.directory }
            // The grant, pending status and file identity are checked before, during each callback
            // from ChunkFingerprint.file, and after fingerprinting. Any failure drops that file
            // from the map.
            runCatching {
                authorize()
                check(synchronized(this) { current(deviceId)?.let { it.id == id && it.status == "pending" } == true })
                check(!Files.isSymbolicLink(file.source) &&
                    Files.isRegularFile(file.source, LinkOption.NOFOLLOW_LINKS) &&
                    Files.size(file.source) == file.size &&
                    Files.getLastModifiedTime(file.source).toMillis() == file.modified)
                val fingerprint = ChunkFingerprint.file(
                    file.source.toFile(),
                    file.size,
                ) {
                    authorize()
                    check(synchronized(this) { current(deviceId)?.let { it.id == id && it.status == "pending" } == true })
                    check(!Files.isSymbolicLink(file.source) &&
                        Files.isRegularFile(file.source, LinkOption.NOFOLLOW_LINKS) &&
                        Files.size(file.source) == file.size &&
                        Files.getLastModifiedTime(file.source).toMillis() == file.modified)
                }
                authorize()
                check(synchronized(this) { current(deviceId)?.let { it.id == id && it.status == "pending" } == true })
                check(!Files.isSymbolicLink(file.source) &&
                    Files.isRegularFile(file.source, LinkOption.NOFOLLOW_LINKS) &&
                    Files.size(file.source) == file.size &&
                    Files.getLastModifiedTime(file.source).toMillis() == file.modified)
                fingerprint
            }.getOrNull()?.let { fileId to it }
        }.toMap()
    }

    fun download(deviceId: String, id: String, fileId: String, authorize: () -> Unit, consume: (Long, String, InputStream) -> Unit) {
        // Authorizes, then requires the offer to be unclosed, owned by this device and accepted,
        // complete or failed.
        fun checkDownloadGrant() {
            authorize()
            check(synchronized(this) {
                val offer = history[id]
                id !in closed && offer?.deviceId == deviceId && offer?.status in listOf("accepted", "complete", "failed")
            })
        }
        checkDownloadGrant()
        val file = synchronized(this) {
            history[id]!!.files.single { it.id == fileId && !it.directory }
        }
        try {
            // Requiring the real path to equal the stored source rejects a path that now resolves
            // through a link.
            check(Files.isRegularFile(file.source, LinkOption.NOFOLLOW_LINKS) && file.source.toRealPath() == file.source)
            check(Files.size(file.source) == file.size && Files.getLastModifiedTime(file.source).toMillis() == file.modified)
            Files.newInputStream(file.source, LinkOption.NOFOLLOW_LINKS).use { source ->
                // The grant is re-checked on every read, so a revoked or closed transfer stops the stream.
                consume(file.size, file.hash, object : FilterInputStream(source) {
                    override fun read(buffer: ByteArray, offset: Int, length: Int): Int { checkDownloadGrant(); return super.read(buffer, offset, length) }
                    override fun read(): Int { checkDownloadGrant(); return super.read() }
                })
            }
        } catch (error: Exception) {
            // Any failure during the stream turns an accepted offer into "failed"; the error is
            // rethrown either way.
            synchronized(this) {
                history[id]?.takeIf { it.status == "accepted" }?.let { update(it.copy(status = "failed")) }
            }
            throw error
        }
        // Runs only after consume returns normally.
        sent(deviceId, id, fileId)
    }
}
