package com.calnevan.desktop

import java.security.SecureRandom
import java.util.UUID

/**
 * Invites, the pairing request waiting for approval, and the devices allowed to call the service.
 * Sessions live in memory only; with [remembered] set, a device can also hold a credential whose
 * hash is kept in the preferences and so survives a restart.
 */
class PairingState(private val remembered: RememberedDevices?) {
    private class Session(val token: String, var id: String, val name: String, val expires: Long)
    private class Poll(var status: String, var expires: Long, var session: String? = null)

    private val random = SecureRandom()
    private var invite: Pair<String, Long>? = null
    private var pending: Pair<String, PendingDevice>? = null
    private val polls = mutableMapOf<String, Poll>()
    private val sessions = mutableListOf<Session>()
    private val lastContact = mutableMapOf<String, Long>()

    /** A fresh single-use token that replaces any earlier invite. */
    @Synchronized fun invite(): Pair<String, Long> = (randomSecret() to System.currentTimeMillis() + INVITE_MS).also { invite = it }

    @Synchronized fun cancelInvite() { invite = null }

    /**
     * Spends the invite on a request from the phone named [name]. Fails without a matching,
     * unexpired invite or while another request is waiting.
     */
    @Synchronized fun begin(token: String, name: String): Pair<String, PendingDevice> {
        val now = System.currentTimeMillis()
        val current = checkNotNull(invite) { "No invite" }
        check(now < current.second && sameSecret(current.first, token)) { "Invalid invite" }
        check(pending() == null) { "Another request is waiting" }
        require(name.isNotBlank() && name.length <= 80)
        invite = null
        val device = PendingDevice(name, "%06d".format(random.nextInt(1_000_000)), now + REQUEST_MS)
        val poll = randomSecret()
        polls[poll] = Poll("pending", device.expires)
        pending = poll to device
        return poll to device
    }

    /** The request waiting for approval, or null once it has been decided or has expired. */
    @Synchronized fun pending(): PendingDevice? {
        val (poll, device) = pending ?: return null
        if (System.currentTimeMillis() < device.expires) return device
        pending = null
        polls.remove(poll)
        return null
    }

    @Synchronized fun approve() {
        val device = pending() ?: return
        val session = randomSecret()
        sessions += Session(session, UUID.randomUUID().toString(), device.name, System.currentTimeMillis() + SESSION_MS)
        decide("approved", session)
    }

    @Synchronized fun reject() { if (pending() != null) decide("rejected", null) }

    private fun decide(status: String, session: String?) {
        polls[pending!!.first]?.apply { this.status = status; this.session = session; expires = System.currentTimeMillis() + RESULT_MS }
        pending = null
    }

    /** The phone's view of its request; a decision is handed out once, then the poll id is gone. */
    @Synchronized fun poll(pollId: String): Map<String, Any?> {
        polls.entries.removeAll { System.currentTimeMillis() >= it.value.expires }
        val poll = polls[pollId] ?: return mapOf("status" to "expired")
        if (poll.status != "pending") polls.remove(pollId)
        return if (poll.status == "approved") mapOf("status" to "approved", "session" to poll.session) else mapOf("status" to poll.status)
    }

    private fun live(): List<Session> {
        sessions.removeAll { System.currentTimeMillis() >= it.expires }
        return sessions
    }

    private fun session(token: String): Session? = live().firstOrNull { sameSecret(it.token, token) }

    /** A live session or a remembered credential; either counts as contact from that device. */
    @Synchronized fun authenticated(session: String): Boolean {
        val id = deviceId(session) ?: return false
        lastContact[id] = System.currentTimeMillis()
        return true
    }

    @Synchronized fun deviceId(session: String): String? = session(session)?.id ?: remembered?.find(session)?.id

    /** Remembered devices first (they never expire), then the other live sessions. */
    @Synchronized fun devices(): List<ConnectedDevice> {
        return (remembered?.devices().orEmpty() + live().map { ConnectedDevice(it.id, it.name, it.expires) }).distinctBy { it.id }
    }

    /** Devices heard from within the last 90 seconds. */
    @Synchronized fun connectedDevices(): List<ConnectedDevice> {
        val now = System.currentTimeMillis()
        return devices().filter { device -> lastContact[device.id]?.let { now - it < CONTACT_MS } == true }
    }

    /** Ends every session of the device and forgets its credential. */
    @Synchronized fun revoke(id: String) {
        sessions.removeAll { it.id == id }
        remembered?.revoke(id)
        lastContact.remove(id)
    }

    /**
     * Gives the device a lasting credential under the id [guid], which from now on is its id.
     * Only the credential's hash is stored.
     */
    @Synchronized fun remember(session: String, guid: String): String {
        require(guid.matches(Regex("[a-zA-Z0-9-]{1,80}")))
        val store = checkNotNull(remembered) { "Remembering needs the persistent service" }
        val previous = checkNotNull(deviceId(session)) { "Not authorized" }
        val name = session(session)?.name ?: store.devices().first { it.id == previous }.name
        val credential = randomSecret()
        store.add(guid, name, credential)
        if (previous != guid) store.revoke(previous)
        sessions.filter { it.id == previous }.forEach { it.id = guid }
        lastContact.remove(previous)?.let { lastContact[guid] = it }
        return credential
    }

    private companion object {
        const val INVITE_MS = 5 * 60_000L
        const val REQUEST_MS = 2 * 60_000L
        const val RESULT_MS = 60_000L
        const val SESSION_MS = 24 * 60 * 60_000L
        const val CONTACT_MS = 90_000L
    }
}
