/*
 * Drives a real PairingService on loopback while the test plays the phone through HTTP calls on
 * the /files/phone/ routes, then checks the PC-side state held in phoneAccess, phoneTransfers,
 * phoneReceives and copyDiff. Every test runs inside withPhone, which pairs exactly one device and
 * closes the service afterwards. The phone syncs its published folders, and each sync reply
 * carries whatever the PC has queued for it: an access request, an offer, a listing request, a
 * receive job or removed folders. The phone answers each item on its matching route. Sends to the
 * phone are offers that are accepted and then downloaded, while receives are described by a
 * manifest and then uploaded under SHA-256 checks.
 */
package com.calnevan.desktop

import com.calnevan.shared.ChunkFingerprint
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture

/** Jobs 12–14 (device cards, sending to a phone folder, receiving from the phone) and their rules. */
class SendToPhoneTest {
    /**
     * JUnit gives each test a fresh directory. It holds the local files sent to the phone and
     * serves as the destination passed to phoneReceives.create.
     */
    @TempDir lateinit var dir: Path

    /** The phone's side: a paired session and the /files/phone/ routes it calls. */
    private class Phone(val service: PairingService) {
        /**
         * Pairing happens when the Phone is built, so single() on the next line fails unless this
         * left exactly one paired device.
         */
        val session = ServiceTestClient.pair(service)
        val device = service.state.devices().single()
        fun post(path: String, body: Map<String, Any?>) = ServiceTestClient.request(service, "POST", path, session, body)
        /**
         * A sync with no folders publishes none, which is how the device-card test makes the PC
         * report every folder as removed.
         */
        fun sync(vararg folders: Map<String, Any>) = post("/files/phone/sync", mapOf("path" to "", "folders" to folders.toList())).also { assertEquals(200, it.status) }.json()
        /**
         * The body is the raw bytes, and the name and job id travel base64-encoded in headers. The
         * hash defaults to the real digest, so a caller passes a different one only to test
         * refusal.
         */
        fun upload(job: String, path: String, bytes: ByteArray, hash: String = sha(bytes)) = ServiceTestClient.request(service, "POST", "/files/phone/upload", session, bytes, mapOf(
            "X-File-Name" to b64(path), "X-Folder" to b64(job), "X-Content-SHA256" to hash))
    }

    /**
     * use closes the service even when an assertion inside the block throws.
     */
    private fun withPhone(block: (PairingService, Phone) -> Unit) = PairingService("127.0.0.1").use { block(it, Phone(it)) }
    private fun folder(id: String, readOnly: Boolean = false, enabled: Boolean = true) = mapOf("id" to id, "label" to "Label $id", "enabled" to enabled, "readOnly" to readOnly)

    @Test
    fun `device card - online state, access request, published folders and removal`() = withPhone { service, phone ->
        assertFalse(service.state.connectedDevices().any { it.id == phone.device.id })
        service.phoneAccess.requestAccess(phone.device)
        val access = phone.sync(folder("pics"), folder("docs", readOnly = true))["access"].asJsonObject
        assertTrue(service.state.connectedDevices().any { it.id == phone.device.id })
        assertEquals(service.serverName, access["pc"].asString)
        assertEquals(200, phone.post("/files/phone/access", mapOf("path" to access["id"].asString)).status)
        assertNull(service.phoneAccess.pending(phone.device.id))
        assertEquals(listOf("pics", "docs"), service.phoneAccess.folders(phone.device.id).map { it.id })
        // A listing still pending on the removed folder ends as an error listing, not as nothing.
        service.phoneAccess.requestListing(phone.device.id, "pics", "")
        service.removePhoneFolder(phone.device.id, "pics")
        assertTrue(service.phoneAccess.listing(phone.device.id)!!.error)
        // The phone learns of the removal, and publishing the folder again does not bring it back.
        assertEquals(listOf("pics"), phone.sync(folder("pics"), folder("docs", readOnly = true))["removedFolders"].asJsonArray.map { it.asString })
        assertEquals(listOf("docs"), service.phoneAccess.folders(phone.device.id).map { it.id })
        service.phoneAccess.revokeAccess(phone.device)
        // Compared as a set, because the test does not rely on the order of the removed folders.
        assertEquals(setOf("pics", "docs"), phone.sync()["removedFolders"].asJsonArray.map { it.asString }.toSet())
    }

    @Test
    fun `send two local files to a phone folder, then cancel a second offer`() = withPhone { service, phone ->
        val a = Files.write(dir.resolve("a.txt"), "hello phone".toByteArray())
        val b = Files.write(dir.resolve("b.bin"), ByteArray(200_000) { it.toByte() })
        phone.sync(folder("w"))
        // sendToPhone suspends, hence runBlocking. The offer it queues appears in the next sync
        // reply with the folder id and destination path given here.
        runBlocking { service.sendToPhone(PhoneSendSelection(phone.device, listOf(a, b), "w"), "w", "Sent") }
        val offer = phone.sync(folder("w"))["offer"].asJsonObject
        assertEquals("w", offer["folderId"].asString)
        assertEquals("Sent", offer["destinationPath"].asString)
        val files = offer["files"].asJsonArray.map { it.asJsonObject }.associateBy { it["name"].asString }
        val ids = files.values.map { it["id"].asString }
        val samples = phone.post("/files/phone/fingerprints", mapOf("path" to offer["id"].asString, "files" to ids)).json()["samples"].asJsonObject
        // Each offered file id gets a 64-hex-character sample, the length of a SHA-256 digest in
        // hex.
        assertTrue(ids.all { samples[it].asString.matches(Regex("[0-9a-f]{64}")) })
        assertEquals("accepted", phone.post("/files/phone/decide", mapOf("path" to offer["id"].asString, "accept" to true)).json()["status"].asString)
        for ((name, source) in listOf("a.txt" to a, "b.bin" to b)) {
            val reply = phone.post("/files/phone/download", mapOf("path" to files.getValue(name)["id"].asString, "offer" to offer["id"].asString))
            assertArrayEquals(Files.readAllBytes(source), reply.body)
            assertEquals(sha(reply.body), files.getValue(name)["hash"].asString)
        }
        // The status is already "complete" after the last download, before the phone posts
        // /finish.
        assertEquals("complete", service.phoneTransfers.current(phone.device.id)!!.status)
        assertEquals(200, phone.post("/files/phone/finish", mapOf("path" to offer["id"].asString, "status" to "complete")).status)
        // A finished transfer serves no more downloads.
        assertEquals(401, phone.post("/files/phone/download", mapOf("path" to ids[0], "offer" to offer["id"].asString)).status)
        // An empty destination path is accepted. Cancelling from the PC side withdraws the offer
        // from later sync replies.
        runBlocking { service.sendToPhone(PhoneSendSelection(phone.device, listOf(a), "w"), "w", "") }
        service.phoneTransfers.cancel(phone.device.id)
        assertEquals("cancelled", service.phoneTransfers.current(phone.device.id)!!.status)
        assertFalse(phone.sync(folder("w")).has("offer"))
    }

    @Test
    fun `receive files chosen on the phone into Downloads`() = withPhone { service, phone ->
        phone.sync(folder("p", readOnly = true))
        // The picker's listing request is answered by /files/phone/listing.
        val listing = runBlocking {
            // runBlocking runs on one thread and phone.sync does not suspend. waitFolder therefore
            // only starts once the loop's delay yields, which is when the listing request gets
            // queued.
            val waiting = async { service.phoneAccess.waitFolder(phone.device.id, "p") }
            var request = phone.sync(folder("p", readOnly = true))["listing"]
            while (request == null) { delay(20); request = phone.sync(folder("p", readOnly = true))["listing"] }
            val entry = mapOf("name" to "a.jpg", "path" to "DCIM/a.jpg", "directory" to false, "size" to 3)
            phone.post("/files/phone/listing", mapOf("path" to request.asJsonObject["id"].asString, "entries" to listOf(entry), "error" to false))
            waiting.await()
        }
        assertEquals(listOf("DCIM/a.jpg"), listing!!.entries.map { it.path })
        // The receive writes into the real Downloads folder under the user's home, so a random
        // top-level name keeps the test from colliding with existing files.
        val top = "Receive-${UUID.randomUUID()}"
        val one = "first file".toByteArray()
        val two = ByteArray(100_000) { (it * 7).toByte() }
        service.phoneReceives.request(phone.device, "p", listOf(top))
        val job = phone.sync(folder("p", readOnly = true))["receive"].asJsonObject["id"].asString
        // Directory entries carry size 0 and an empty hash. File entries give their byte count and
        // SHA-256, and their paths must sit under the requested top folder.
        val manifest = listOf(
            mapOf("path" to top, "directory" to true, "size" to 0, "hash" to ""),
            mapOf("path" to "$top/one.txt", "directory" to false, "size" to one.size, "hash" to sha(one)),
            mapOf("path" to "$top/sub/two.bin", "directory" to false, "size" to two.size, "hash" to sha(two)))
        assertEquals("ok", phone.post("/files/phone/manifest", mapOf("path" to job, "files" to manifest)).json()["status"].asString)
        assertEquals(200, phone.upload(job, "$top/one.txt", one).status)
        assertEquals(200, phone.upload(job, "$top/sub/two.bin", two).status)
        val target = Path.of(System.getProperty("user.home"), "Downloads", top)
        assertArrayEquals(one, Files.readAllBytes(target.resolve("one.txt")))
        assertArrayEquals(two, Files.readAllBytes(target.resolve("sub/two.bin")))
        assertEquals("complete", service.phoneReceives.current(phone.device.id)!!.status)
        // Leaving the screen while a preview loads cancels its receive and removes its temporary folder.
        fun previews() = Files.list(Path.of(System.getProperty("java.io.tmpdir"))).use { all -> all.filter { it.fileName.toString().startsWith("synch-preview-") }.toList() }
        val before = previews()
        runBlocking {
            val loading = launch { loadPhonePreview(service, phone.device, "p", listing.entries.single(), "en") }
            // Cancels only once the preview's receive is pending, so the cancellation has to reach
            // a live job and mark it cancelled.
            while (service.phoneReceives.current(phone.device.id)?.status != "pending") delay(20)
            loading.cancelAndJoin()
        }
        assertEquals("cancelled", service.phoneReceives.current(phone.device.id)!!.status)
        assertEquals(before, previews())
    }

    @Test
    fun `grants and read-only folders`() = withPhone { service, phone ->
        val a = Files.write(dir.resolve("a.txt"), "x".toByteArray())
        phone.sync(folder("ro", readOnly = true), folder("off", enabled = false))
        val id = phone.device.id
        // A read-only folder can be listed but not written; a disabled or unknown one not at all.
        service.phoneAccess.requestListing(id, "ro", "")
        // Listing a read-only folder works, but a listing meant for writing into it throws.
        assertThrows<IllegalStateException> { service.phoneAccess.requestListing(id, "ro", "", forWrite = true) }
        assertThrows<IllegalStateException> { service.phoneReceives.create(id, "off", listOf("a"), dir) }
        // An unknown folder yields null instead of an exception.
        assertNull(runBlocking { service.phoneAccess.waitFolder(id, "unknown") })
        // The phone cannot accept an offer into a read-only folder.
        val offer = runBlocking { service.sendToPhone(PhoneSendSelection(phone.device, listOf(a), "ro"), "ro", "") }
        assertEquals(401, phone.post("/files/phone/decide", mapOf("path" to offer.id, "accept" to true)).status)
        assertEquals("pending", service.phoneTransfers.current(id)!!.status)
        // Withdrawing the grant cancels a waiting receive and refuses its manifest.
        val job = service.phoneReceives.create(id, "ro", listOf("a"), dir)
        // Publishing the same folder as disabled withdraws the grant, which cancels the waiting
        // receive.
        phone.sync(folder("ro", enabled = false))
        assertEquals("cancelled", service.phoneReceives.current(id)!!.status)
        assertEquals(401, phone.post("/files/phone/manifest", mapOf("path" to job.id, "files" to listOf(mapOf("path" to "a", "directory" to false, "size" to 1, "hash" to sha("x".toByteArray()))))).status)
    }

    @Test
    fun `path checks on offers, listings, manifests and uploads`() = withPhone { service, phone ->
        for (bad in listOf("../x", "/abs", "a//b", "a\\b", "c:", "a/./b", "")) assertThrows<IllegalArgumentException>(bad) { safePhoneRelative(bad) }
        phone.sync(folder("w"))
        val id = phone.device.id
        val a = Files.write(dir.resolve("a.txt"), "x".toByteArray())
        // The exception escapes runBlocking, so the throwing lambda sees the
        // IllegalArgumentException itself.
        assertThrows<IllegalArgumentException> { runBlocking { service.sendToPhone(PhoneSendSelection(phone.device, listOf(a), "w"), "w", "../up") } }
        assertThrows<IllegalArgumentException> { service.phoneAccess.requestListing(id, "w", "a/../..") }
        // A manifest file outside the requested paths fails the job.
        val first = service.phoneReceives.create(id, "w", listOf("docs"), dir)
        // "docs2/a" shares the text prefix "docs" yet is refused, so the check is by path segment,
        // not by string prefix.
        assertEquals(401, phone.post("/files/phone/manifest", mapOf("path" to first.id, "files" to listOf(mapOf("path" to "docs2/a", "directory" to false, "size" to 1, "hash" to sha("x".toByteArray()))))).status)
        assertEquals("failed", service.phoneReceives.current(id)!!.status)
        // Bytes that do not match the announced hash are refused and leave nothing behind.
        val second = service.phoneReceives.create(id, "w", listOf("docs"), dir)
        assertEquals(200, phone.post("/files/phone/manifest", mapOf("path" to second.id, "files" to listOf(mapOf("path" to "docs/a", "directory" to false, "size" to 1, "hash" to sha("x".toByteArray()))))).status)
        // The announced hash is that of "x" while the bytes are "y", so the upload is refused and
        // the job fails.
        assertEquals(401, phone.upload(second.id, "docs/a", "y".toByteArray(), sha("x".toByteArray())).status)
        assertEquals("failed", service.phoneReceives.current(id)!!.status)
        // Files.list requires "docs" to exist, so the manifest step created it, and it must end up
        // empty.
        assertEquals(emptyList<Path>(), Files.list(dir.resolve("docs")).use { it.toList() })
    }

    @Test
    fun `one offer and one receive at a time per device`() = withPhone { service, phone ->
        phone.sync(folder("w"))
        val id = phone.device.id
        val a = Files.write(dir.resolve("a.txt"), "x".toByteArray())
        val selection = PhoneSendSelection(phone.device, listOf(a), "w")
        val offer = runBlocking { service.sendToPhone(selection, "w", "") }
        // Only one offer per device: a second send throws, and current() still returns the first
        // one.
        assertThrows<IllegalStateException> { runBlocking { service.sendToPhone(selection, "w", "") } }
        assertEquals(offer.id, service.phoneTransfers.current(id)!!.id)
        assertEquals("rejected", phone.post("/files/phone/decide", mapOf("path" to offer.id, "accept" to false)).json()["status"].asString)
        // Rejecting the offer frees the slot, so this send succeeds.
        runBlocking { service.sendToPhone(selection, "w", "") }
        // Receives have a slot separate from offers, which is why this create works while an offer
        // is pending, yet a second receive throws.
        service.phoneReceives.create(id, "w", listOf("a"), dir)
        assertThrows<IllegalStateException> { service.phoneReceives.create(id, "w", listOf("b"), dir) }
    }

    @Test
    fun `files already on the PC ask before being replaced`() = withPhone { service, phone ->
        phone.sync(folder("p"))
        val id = phone.device.id
        val same = "same".toByteArray()
        val existing = Files.write(Files.createDirectories(dir.resolve("d")).resolve("a"), same)
        fun manifest(job: String, file: Map<String, Any>) = phone.post("/files/phone/manifest", mapOf("path" to job, "files" to listOf(file))).json()
        // Identical content: verified by fingerprint, then the same-content prompt; refusing skips the file.
        val first = service.phoneReceives.create(id, "p", listOf("d"), dir).id
        val file = mapOf("path" to "d/a", "directory" to false, "size" to same.size, "hash" to sha(same))
        // Same size and hash as the file already on the PC, so the PC asks for a fingerprint
        // sample before deciding.
        assertEquals("verify", manifest(first, file)["status"].asString)
        // Started before the manifest call, because that call's reply already reflects the user's
        // answer.
        val answered = answer(service, replace = false)
        // The sample is taken from the existing file over its full length with an empty progress
        // callback. sampleChecked marks the sample as supplied.
        val skipped = manifest(first, file + mapOf("sample" to ChunkFingerprint.file(existing.toFile(), same.size.toLong()) {}, "sampleChecked" to true))
        // true means the prompt was the same-content kind (sameSize).
        assertTrue(answered.get())
        assertEquals(listOf("d/a"), skipped["skipPaths"].asJsonArray.map { it.asString })
        // Skipping the only file completes the job.
        assertEquals("complete", service.phoneReceives.current(id)!!.status)
        // Same name, other content: the different-content prompt; accepting replaces the file.
        val changed = "changed content".toByteArray()
        val second = service.phoneReceives.create(id, "p", listOf("d"), dir).id
        val replacing = answer(service, replace = true)
        // A differing hash leads straight to the different-content prompt. With the answer
        // "replace", the reply sets overwrite.
        assertTrue(manifest(second, mapOf("path" to "d/a", "directory" to false, "size" to changed.size, "hash" to sha(changed)))["overwrite"].asBoolean)
        assertFalse(replacing.get())
        assertEquals(200, phone.upload(second, "d/a", changed).status)
        assertArrayEquals(changed, Files.readAllBytes(existing))
    }

    private companion object {
        /**
         * Lowercase hex, 64 characters, matching the hashes the routes compare.
         */
        fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun b64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())
        // Answers the next copy-diff prompt as the PC's user would; yields whether it was the same-content kind.
        fun answer(service: PairingService, replace: Boolean): CompletableFuture<Boolean> = CompletableFuture.supplyAsync {
            val end = System.currentTimeMillis() + 10_000
            var prompt = service.copyDiff.pending()
            // Polls every 10 ms for up to 10 s. When time runs out, check throws "No prompt",
            // which get() rethrows wrapped in an ExecutionException.
            while (prompt == null) { check(System.currentTimeMillis() < end) { "No prompt" }; Thread.sleep(10); prompt = service.copyDiff.pending() }
            // Completing the prompt's future with the choice lets the waiting manifest request
            // continue.
            prompt.answer.complete(replace); prompt.sameSize
        }
    }
}
