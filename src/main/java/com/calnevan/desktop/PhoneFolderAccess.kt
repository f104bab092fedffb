/*
 * Tracks, per device id, the folders a phone has granted, one pending access request, one
 * outstanding listing request and the last listing reply, all guarded by this object's monitor.
 * Folders the user removes are kept as a per-device set, saved to Preferences when one is given,
 * and filtered out of every later publish. A listing starts with requestListing, is answered
 * through completeListing with the matching request id, and is read back through listing, which
 * waitFolder polls.
 */
package com.calnevan.desktop

import java.security.MessageDigest
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.delay

/**
 * With no Preferences, removed folders are remembered only for this object's lifetime.
 */
class PhoneFolderAccess(private val preferences: Preferences? = null) {
    private val folders = mutableMapOf<String, List<PhoneFolder>>()
    private val requests = mutableMapOf<String, PhoneAccessRequest>()
    private val listingRequests = mutableMapOf<String, PhoneListingRequest>()
    private val listings = mutableMapOf<String, PhoneListing>()
    /**
     * Filled lazily per device from the stored "removed-" keys, the first time removedFolders runs
     * for that device.
     */
    private val removed = mutableMapOf<String, MutableSet<String>>()

    /**
     * Reads Preferences only once per device and hands out a copy, so callers cannot change the
     * cached set.
     */
    @Synchronized fun removedFolders(device: String): Set<String> = removed.getOrPut(device) {
        preferences?.node(device)?.let { node ->
            node.keys().filter { it.startsWith("removed-") }
                .map { node.get(it, "") }.filter(String::isNotBlank).toMutableSet()
        } ?: mutableSetOf()
    }.toSet()

    @Synchronized fun removeFolder(device: String, id: String) {
        // Only a folder that is currently published can be removed; any other id throws
        // IllegalStateException.
        check(folders(device).any { it.id == id })
        // Ensures the cache entry exists, so getValue below cannot fail.
        removedFolders(device)
        // The key is "removed-" plus 64 hex digits, 72 characters for any id, which stays within
        // the 80-character key limit of Preferences.
        val key = "removed-" + MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
        preferences?.node(device)?.put(key, id)
        preferences?.flush()
        removed.getValue(device).add(id)
        if (listings[device]?.folderId == id) listings.remove(device)
        // Republishing also ends a listing request that is still waiting on this folder.
        publish(device, folders(device).filterNot { it.id == id })
    }

    @Synchronized fun folders(device: String) = folders[device] ?: emptyList()

    @Synchronized fun requireGrant(device: String, id: String) {
        check(folders(device).any { it.id == id && it.enabled }) {"Cartella non autorizzata dal telefono"}
    }

    @Synchronized fun requireWrite(device: String, id: String) {
        requireGrant(device, id)
        check(folders(device).any { it.id == id && !it.readOnly }) {"Accesso di sola lettura"}
    }

    @Synchronized fun publish(device: String, value: List<PhoneFolder>) {
        // A list that fails these checks throws and leaves the previously published folders
        // unchanged.
        require(value.size <= 32 && value.map(PhoneFolder::id).distinct().size == value.size)
        require(value.all { (1..80).contains(it.id.length) && it.label.length <= 240 && it.writeLabel.length <= 240 })
        folders[device] = value.filterNot { removedFolders(device).contains(it.id) }
        val request = listingRequests[device]
        // For example, if the phone now reports folder "a" disabled while a listing of "a" is
        // pending, the request is answered locally with an empty error listing.
        if (request != null && folders(device).none { it.id == request.folderId && it.enabled }) {
            listingRequests.remove(device)
            listings[device] = PhoneListing(request.id, request.folderId, request.path, emptyList(), true)
        }
    }

    /**
     * A new request replaces any earlier one for the same device.
     */
    @Synchronized fun request(device: String, pc: String, rootRead: Boolean = false, readScope: String = "root"): PhoneAccessRequest {
        require(readScope == "root" || readScope == "Download")
        return PhoneAccessRequest(UUID.randomUUID().toString(), pc.take(80), System.currentTimeMillis(), rootRead, readScope).also {
            requests[device] = it
        }
    }

    // The phone sees the request in its next sync answer, under this PC's name.
    fun requestAccess(device: ConnectedDevice) = request(device.id, desktopServerName())

    // Withdraws every folder the phone granted, each exactly as removing it one by one does.
    @Synchronized fun revokeAccess(device: ConnectedDevice) { folders(device.id).forEach { removeFolder(device.id, it.id) } }

    // Drops the listing held for the device, so only a reply to a fresh request shows.
    @Synchronized fun requestFolders(device: ConnectedDevice) { listings.remove(device.id) }

    /**
     * Asks the phone for the folder's first page and waits up to 30 s for that reply; null when
     * the request cannot be made or no reply arrives.
     */
    suspend fun waitFolder(deviceId: String, remoteFolderId: String): PhoneFolderListing? {
        // The id is read under the same lock as the request, so it belongs to this call; a failed
        // grant check turns into null.
        val id = runCatching { synchronized(this) { requestListing(deviceId, remoteFolderId, ""); listingRequests.getValue(deviceId).id } }.getOrNull() ?: return null
        repeat(100) {
            // If a later request replaces this one, the ids stop matching and the loop runs until
            // it times out.
            listing(deviceId)?.takeIf { it.id == id }?.let { return it }
            delay(300)
        }
        return null
    }

    /**
     * Requests older than 10 minutes stay stored but are no longer reported.
     */
    @Synchronized fun pending(device: String) = requests[device]?.takeIf { System.currentTimeMillis() - it.created < 10 * 60_000 }

    @Synchronized fun decide(device: String, id: String) {
        // A stale or unknown id throws and keeps the pending request.
        check(requests[device]?.id == id)
        requests.remove(device)
    }

    @Synchronized fun requestListing(device: String, folderId: String, path: String, offset: Int = 0, forWrite: Boolean = false) {
        if (forWrite) requireWrite(device, folderId) else requireGrant(device, folderId)
        // A blank path skips the path check.
        if (path.isNotBlank()) safePhoneRelative(path)
        require(offset in 0..100_000)
        listingRequests[device] = PhoneListingRequest(UUID.randomUUID().toString(), folderId, path, offset, forWrite)
        // Clearing the listing keeps a reply to an earlier request from being mistaken for this
        // one.
        listings.remove(device)
    }

    @Synchronized fun listingRequest(device: String) = listingRequests[device]

    @Synchronized fun listing(device: String) = listings[device]

    @Synchronized fun completeListing(device: String, id: String, entries: List<PhoneEntry>, error: Boolean, more: Boolean = false) {
        // A reply with no outstanding request is ignored, while a reply with the wrong id throws.
        val request = listingRequests[device] ?: return
        check(request.id == id)
        // The grant is checked again because the phone may have withdrawn the folder since the
        // request.
        requireGrant(device, request.folderId)
        require(entries.size <= 500)
        // Sizes may range from 0 up to 2^32 bytes.
        entries.forEach { safePhoneRelative(it.path); require(it.name.length <= 255 && it.size in 0..0x1_0000_0000L) }
        listings[device] = PhoneListing(request.id, request.folderId, request.path, entries, error, request.offset, more, request.forWrite)
        listingRequests.remove(device)
    }

    /**
     * The removed set is kept, so folders removed earlier stay hidden after a reconnect.
     */
    @Synchronized fun revoke(device: String) { folders.remove(device); requests.remove(device); listingRequests.remove(device); listings.remove(device) }

    @Synchronized fun migrate(from: String, to: String) {
        folders.remove(from)?.let { folders[to] = it }
        requests.remove(from)?.let { requests[to] = it }
        // Loads both sets so that the getValue calls below find entries.
        removedFolders(from)
        removedFolders(to)
        removed.getValue(to).addAll(removed.getValue(from))
        // The ids are stored again under the new device's node, and the old node's keys are left
        // in place.
        removed.getValue(from).forEach { id ->
            val key = "removed-" + MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
            preferences?.node(to)?.put(key, id)
        }
        preferences?.flush()
    }
}
