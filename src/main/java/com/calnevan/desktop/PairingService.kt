/*
 * Runs a local HTTPS server through which paired phones authenticate, browse, stream and exchange
 * files with this PC. Construction loads or creates a self-signed RSA identity, hashes its
 * certificate into the fingerprint shared in invites, and starts a server whose single root
 * handler filters peers by address and Origin header, rate limits callers without a valid session,
 * then dispatches by path to pairing, device remembering and /files/ operations. File routes
 * resolve the calling device from its bearer session and pick a per-device workspace and backup
 * jobs when device folders are kept. Handler errors become 503 for a busy workspace and 401
 * otherwise.
 */
package com.calnevan.desktop

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.calnevan.shared.PairingInvite
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.math.BigInteger
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The persistent flag switches on everything that outlives the process: preferences nodes, the
 * stored identity, a fixed port and local discovery. Without it the service binds a random port
 * with a fresh key each time.
 */
class PairingService(val host: String, persistent: Boolean = false) : AutoCloseable {
    /**
     * Remembered devices get a preferences-backed store only when persistent; otherwise the state
     * receives null.
     */
    val state = PairingState(if (persistent) RememberedDevices(Preferences.userRoot().node("com/calnevan/devices")) else null)
    val serverName = desktopServerName()
    val files = FileWorkspace()
    val incoming = IncomingTransfers()
    val phoneTransfers = PhoneTransfers()
    val phoneAccess = PhoneFolderAccess(if (persistent) Preferences.userRoot().node("com/calnevan/phone-folder-removals") else null)
    val storageSpace = DesktopStorageSpace()
    val copyDiff = DesktopCopyDiff()
    /**
     * The receive helper gets checks bound to this service, so storage and copy-diff confirmations
     * go through this instance.
     */
    val phoneReceives = PhoneReceives(phoneAccess, PhoneStorageCheck(this), CopyDiffConfirm(this), CopyDiffConfirmNameConflict(this))
    /**
     * Shared backup jobs, used only when deviceFolders is null and every device works on the
     * shared files workspace.
     */
    private val backups = BackupJobs(files, incoming)
    /**
     * Non-null only when persistent; its presence decides whether each device gets its own
     * workspace and backup jobs.
     */
    val deviceFolders = if (persistent) DeviceFolders(Preferences.userRoot().node("com/calnevan/device-folders")) else null
    /**
     * Per-device backup jobs, created lazily on a device's first file request and removed and
     * closed when that device is forgotten or revoked.
     */
    private val deviceBackups = ConcurrentHashMap<String, BackupJobs>()
    private val gson = Gson()
    /**
     * Eight fixed daemon threads with a 64-slot queue; AbortPolicy rejects work once all threads
     * are busy and the queue is full, and daemon threads do not keep the JVM alive.
     */
    private val executor = ThreadPoolExecutor(8, 8, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(64), ThreadFactory { Thread(it, "local-pairing").apply { isDaemon = true } }, ThreadPoolExecutor.AbortPolicy())
    private var discovery: LocalDiscovery? = null
    private val server: HttpsServer
    val fingerprint: String
    /**
     * Maps a peer address to the start time of its current window and the number of requests in
     * it; only read and written inside the synchronized allow.
     */
    private val attempts = mutableMapOf<String, Pair<Long, Int>>()

    init {
        val identityStore = if (persistent) DesktopIdentity() else null
        // A transient service uses a random password that is never stored, since its key store is
        // never saved.
        val password = identityStore?.password() ?: randomSecret().toCharArray()
        // A stored key store is used when present; otherwise a new RSA key pair and self-signed
        // certificate are created.
        val store = identityStore?.load(password) ?: run {
            val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val name = X500Name("CN=SynchMyFiles Local")
            val now = System.currentTimeMillis()
            // Subject and issuer are the same name, so the certificate is self-signed. It gets a
            // random 128-bit serial and is valid from one minute before now until 3650 days later.
            val certificate = JcaX509v3CertificateBuilder(name, BigInteger(128, SecureRandom()), Date(now - 60_000), Date(now + 3650L * 24 * 60 * 60 * 1000), name, key.public).apply {
                addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(GeneralName(GeneralName.iPAddress, host), GeneralName(GeneralName.dNSName, "synchmyfiles.local"))))
            }.build(JcaContentSignerBuilder("SHA256withRSA").build(key.private)).let { JcaX509CertificateConverter().getCertificate(it) }
            // The key and certificate go under the alias "local", which the fingerprint line reads
            // back; it is saved only when an identity store exists.
            KeyStore.getInstance("PKCS12").apply {
                load(null, password)
                setKeyEntry("local", key.private, password, arrayOf(certificate))
                identityStore?.save(this, password)
            }
        }
        // Lowercase hex of the SHA-256 of the DER certificate, 64 characters long. Masking with
        // 255 turns each signed byte into 0..255, so byte -1 prints as "ff".
        fingerprint = MessageDigest.getInstance("SHA-256").digest(store.getCertificate("local").encoded).joinToString("") { "%02x".format(it.toInt() and 255) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        // Only key managers are passed; null trust managers leave the default trust, and the
        // server presents this certificate.
        val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, SecureRandom()) }
        // These server properties are set before the server is created: long request and response
        // time limits for big transfers, and an idle interval.
        System.setProperty("sun.net.httpserver.maxReqTime", "86400")
        System.setProperty("sun.net.httpserver.maxRspTime", "86400")
        System.setProperty("sun.net.httpserver.idleInterval", "30")
        // A persistent service binds a fixed port so phones find it again after a restart. Port 0
        // lets the system choose, which port later reports. The backlog is 16.
        server = HttpsServer.create(InetSocketAddress(host, if (persistent) 47833 else 0), 16)
        server.httpsConfigurator = object : HttpsConfigurator(context) {
            override fun configure(params: HttpsParameters) {
                // Applies the context's default SSL parameters to each connection and does not
                // request client certificates.
                params.setSSLParameters(context.defaultSSLParameters)
            }
        }
        server.executor = executor
        // A single root context receives every path, so all routing, checks and error mapping
        // happen inside this handler.
        server.createContext("/") { exchange ->
            var download: String? = null
            // Every branch ends in the finally that closes the exchange, including early returns
            // that send bare status codes.
            try {
                val peer = exchange.remoteAddress.address
                // Only site-local or loopback peers are served, and any request with an Origin
                // header, which browsers add to cross-site requests, gets 403.
                if ((!peer.isSiteLocalAddress && !peer.isLoopbackAddress) || exchange.requestHeaders.containsKey("Origin")) return@createContext exchange.sendResponseHeaders(403, -1)
                val authorization = exchange.requestHeaders.getFirst("Authorization")
                // removePrefix leaves the header unchanged when it lacks the prefix, so every
                // later authentication check tests the "Bearer " prefix again.
                val session = authorization?.removePrefix("Bearer ") ?: ""
                // Peers without a valid session are rate limited per address.
                if (!(authorization?.startsWith("Bearer ") == true && state.authenticated(session)) && !allow(peer.hostAddress)) return@createContext exchange.sendResponseHeaders(429, -1)
                // /files/video is the only route that may carry a query string; any other request
                // with one gets 400.
                if (exchange.requestURI.rawQuery != null && exchange.requestURI.path != "/files/video") return@createContext exchange.sendResponseHeaders(400, -1)
                val path = exchange.requestURI.path
                if (path.startsWith("/files/")) {
                    // Rechecks the session each time it is called. It is handed into workspace and
                    // transfer calls and invoked per chunk, so a revoked session stops a long
                    // operation. A failed check throws and becomes 401.
                    val access: () -> Unit = { check(authorization?.startsWith("Bearer ") == true && state.authenticated(session)) }
                    access()
                    // A valid session must also map to a device id, otherwise the request fails
                    // with 401.
                    val device = checkNotNull(state.deviceId(session)) { "Dispositivo non autorizzato" }
                    // Falls back to the shared files workspace when device folders are off or
                    // return no workspace for this device.
                    val workspace = deviceFolders?.workspace(device) ?: files
                    val workspaceBackups = if (deviceFolders == null) backups else deviceBackups.computeIfAbsent(device) { BackupJobs(workspace, incoming) }
                    if (path == "/files/video") {
                        require(exchange.requestMethod == "GET")
                        val query = checkNotNull(exchange.requestURI.rawQuery) { "Missing path" }
                        // The query must be a single path= parameter of at most 12,000 characters,
                        // with no second parameter.
                        require(query.length <= 12_000 && query.startsWith("path=") && '&' !in query)
                        // URLDecoder also turns '+' into a space, so clients must percent-encode
                        // literal plus signs.
                        val relative = URLDecoder.decode(query.removePrefix("path="), "UTF-8")
                        // The range writer sends its own status and body. Returning here skips the
                        // download completion step below, which applies only to JSON routes.
                        workspace.stream(relative, access, RangeBodyWriter(exchange, relative))
                        return@createContext
                    }
                    // Every other /files/ route accepts only POST.
                    require(exchange.requestMethod == "POST")
                    if (path == "/files/upload" || path == "/files/phone/upload") {
                        require(exchange.requestHeaders.getFirst("Content-Type") == "application/octet-stream")
                        val name = decoded(exchange, path, "X-File-Name")
                        // An absent, non-numeric or out-of-range size becomes null, an unknown
                        // total. Accepted values run from 0 to 4_294_967_296 inclusive;
                        // 4_294_967_297 becomes null.
                        val total = exchange.requestHeaders.getFirst("X-File-Size")?.toLongOrNull()?.takeIf { it in 0L until 4_294_967_297L }
                        val transfer = incoming.start("Upload · $name", total, "Ricezione dal telefono in corso")
                        var received = 0L
                        // Counts the received bytes so the transfer list can show progress.
                        val input = object : FilterInputStream(exchange.requestBody) {
                            // End of stream (-1) is not counted.
                            override fun read(): Int = super.read().also { if (it >= 0) { received++; incoming.progress(transfer, received) } }
                            // Only positive counts are added, so a -1 at end of stream leaves the
                            // total unchanged.
                            override fun read(buffer: ByteArray, offset: Int, length: Int): Int = super.read(buffer, offset, length).also { if (it > 0) { received += it; incoming.progress(transfer, received) } }
                        }
                        // Phone-folder uploads go to the receive helper; other uploads go to the
                        // workspace with a storage checker and the X-Overwrite flag. The transfer
                        // is always finished, as success or failure, before the result or the
                        // exception leaves this block.
                        val result = try {
                            (if (path == "/files/phone/upload") phoneReceives.upload(device, decoded(exchange, path, "X-Folder"), name, header(exchange, path, "X-Content-SHA256"), input, access)
                            else workspace.upload(decoded(exchange, path, "X-Folder"), name, header(exchange, path, "X-Content-SHA256"), input, access, StorageChecker(this@PairingService, total, name), total, exchange.requestHeaders.getFirst("X-Overwrite") == "true"))
                                .also { incoming.finish(transfer, true) }
                        } catch (error: Exception) {
                            // The rethrown error reaches the outer catch, which answers 503 or
                            // 401.
                            incoming.finish(transfer, false)
                            throw error
                        }
                        // The upload result is serialized to JSON with a known length.
                        val bytes = gson.toJson(result).toByteArray()
                        exchange.responseHeaders.set("Content-Type", "application/json")
                        exchange.sendResponseHeaders(200, bytes.size.toLong())
                        exchange.responseBody.write(bytes)
                    } else {
                        require(exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") == true)
                        // Reads one byte past the route's limit so the next line can tell an
                        // oversized body from one that exactly fits. Bulk phone and fingerprint
                        // routes allow 8_388_608 bytes, others 4_096. A 4_097-byte body to
                        // /files/list fails with 401.
                        val bytes = exchange.requestBody.readNBytes((if (path in setOf("/files/phone/sync", "/files/phone/listing", "/files/phone/manifest", "/files/phone/decide", "/files/fingerprints", "/files/phone/fingerprints")) 8_388_608 else 4_096) + 1)
                        require(bytes.size <= if (path in setOf("/files/phone/sync", "/files/phone/listing", "/files/phone/manifest", "/files/phone/decide", "/files/fingerprints", "/files/phone/fingerprints")) 8_388_608 else 4_096)
                        // Every JSON route must send an object with a string "path"; a missing key
                        // throws and ends in 401.
                        val request = JsonParser.parseString(String(bytes)).asJsonObject
                        val relative = request["path"].asString
                        // Only /files/download registers a transfer entry. It is finished below on
                        // success or in the catch on failure.
                        if (path == "/files/download") download = incoming.start("Download · $relative", null, "Preparazione download…")
                        // Branches that wrote their own response yield null, so the shared JSON
                        // writer after the when is skipped for them.
                        val response = when (path) {
                            "/files/list" -> workspace.list(relative, request["offset"]?.asInt ?: 0)
                            "/files/stat" -> workspace.stat(relative, access)
                            "/files/media/focus" -> {
                                // The id is limited to 1 to 80 letters, digits or hyphens and is
                                // scoped by device in the scheduler key.
                                val id = request["id"].asString
                                require(id.matches(Regex("[a-zA-Z0-9-]{1,80}")))
                                val active = request["active"].asBoolean
                                // When focusing, stat runs first so a missing or inaccessible file
                                // throws before the scheduler is told.
                                if (active) workspace.stat(relative, access)
                                ImageWorkScheduler.focus("$device:$id", active)
                                emptyMap<String, Any>()
                            }
                            "/files/download" -> {
                                // The optional photo session must match the same 1 to 80 character
                                // pattern.
                                val photoSession = exchange.requestHeaders.getFirst("X-Photo-Session")?.also { require(it.matches(Regex("[a-zA-Z0-9-]{1,80}"))) }
                                // With a photo session, each access check also requires the
                                // scheduler to allow the original for that session, so the full
                                // file is sent only while allowed.
                                val downloadAccess: () -> Unit = { access(); photoSession?.let { check(ImageWorkScheduler.originalAllowed("$device:$it")) } }
                                workspace.download(relative, downloadAccess) { length, _, stream ->
                                    exchange.responseHeaders.set("X-Content-Length", length.toString()); exchange.sendResponseHeaders(200, length)
                                    // Copies in 1 MiB chunks and checks access before every read,
                                    // so a revoked session or withdrawn permission aborts
                                    // mid-stream. Progress is reported after each chunk.
                                    stream.use { input -> exchange.responseBody.use { output -> val buffer = ByteArray(1024 * 1024); var sent = 0L; while (true) { access(); val count = input.read(buffer); if (count < 0) break; output.write(buffer, 0, count); sent += count; download?.let { incoming.progress(it, sent) } } } }
                                }
                                // Null because headers and body were already written inside the
                                // callback.
                                null
                            }
                            "/files/thumbnail", "/files/preview" -> {
                                // Thumbnails are 256 only when exactly 256 is asked, otherwise 64;
                                // previews default to 1280 and are clamped to 64..2560. A preview
                                // request for 5000 gives 2560, and a thumbnail request for 128
                                // gives 64.
                                val size = request["size"]?.asInt.let { requested -> if (path == "/files/thumbnail") if (requested == 256) 256 else 64 else (requested ?: 1280).coerceIn(64, 2560) }
                                val startedAt = System.nanoTime(); val preview = workspace.imagePreview(relative, size, access)
                                // No preview for the file means 404 rather than an error status.
                                if (preview == null) return@createContext exchange.sendResponseHeaders(404, -1)
                                // The pair holds the image bytes first and its content type
                                // second; no-store keeps clients from caching it.
                                exchange.responseHeaders.set("Content-Type", preview.second); exchange.responseHeaders.set("Cache-Control", "no-store"); exchange.sendResponseHeaders(200, preview.first.size.toLong()); exchange.responseBody.write(preview.first)
                                // Logs the edge size, byte count and milliseconds from the start
                                // of preview generation to the end of the send.
                                println("[MEDIA] HTTPS_SENT edge=$size bytes=${preview.first.size} elapsedMs=${(System.nanoTime() - startedAt) / 1_000_000}")
                                null
                            }
                            "/files/mkdir" -> { access(); workspace.createDirectory(relative, request["name"].asString, request["reuse"]?.asBoolean ?: false) }
                            "/files/backup" -> { mapOf("id" to workspaceBackups.start(device, request.getAsJsonArray("sources").map { it.asString }, relative, access)) }
                            "/files/backup/status" -> workspaceBackups.status(relative, device)
                            "/files/backup/current" -> workspaceBackups.current(device)
                            "/files/backup/cancel" -> { workspaceBackups.cancel(relative, device); mapOf("status" to "cancelling") }
                            "/files/phone/listing" -> {
                                // A missing modified time is treated as 0.
                                val entries = request.getAsJsonArray("entries").map { value -> value.asJsonObject.let { PhoneEntry(it["name"].asString, it["path"].asString, it["directory"].asBoolean, it["size"].asLong, it["modified"]?.asLong ?: 0) } }
                                // The listing fails if the phone reports an error, or if the
                                // pending request was for write access and the reply does not
                                // confirm forWrite.
                                val failed = request["error"].asBoolean || (phoneAccess.listingRequest(device)?.forWrite == true && request["forWrite"]?.asBoolean != true)
                                phoneAccess.completeListing(device, relative, entries, failed, request["more"]?.asBoolean ?: false)
                                mapOf("status" to "ok")
                            }
                            "/files/phone/access" -> { phoneAccess.decide(device, relative); mapOf("status" to "ok") }
                            "/files/phone/manifest" -> {
                                // A missing sample becomes an empty string and an unchecked sample
                                // is treated as false.
                                val records = request.getAsJsonArray("files").map { value -> value.asJsonObject.let { PhoneReceiveFile(it["path"].asString, it["directory"].asBoolean, it["size"].asLong, it["hash"].asString, it["sample"]?.asString ?: "", it["sampleChecked"]?.asBoolean ?: false) } }
                                phoneReceives.manifest(device, relative, records)
                            }
                            "/files/phone/fail" -> { phoneReceives.fail(device, relative, request["status"].asString); mapOf("status" to "ok") }
                            "/files/phone/sync" -> {
                                // Replaces the device's published folders. readOnly defaults to
                                // false and writeLabel to a fixed label.
                                phoneAccess.publish(device, request.getAsJsonArray("folders").map { value -> value.asJsonObject.let { PhoneFolder(it["id"].asString, it["label"].asString, it["enabled"].asBoolean, it["readOnly"]?.asBoolean ?: false, it["writeLabel"]?.asString ?: "SynchMyFiles") } })
                                val enabled = phoneAccess.folders(device).filter { it.enabled }.mapTo(mutableSetOf()) { it.id }
                                // Pending or accepted offers whose folder is no longer enabled are
                                // cancelled. Offers with a blank folder id are exempt.
                                phoneTransfers.current(device)?.let { if (it.folderId.isNotBlank() && it.folderId !in enabled && it.status in setOf("pending", "accepted")) phoneTransfers.cancel(device) }
                                // Pending or receiving receives whose folder is no longer enabled
                                // are cancelled; unlike offers, a blank folder id is not exempt.
                                phoneReceives.current(device)?.let { if (it.folderId !in enabled && it.status in setOf("pending", "receiving")) phoneReceives.cancel(device) }
                                // One poll response carries the server name, folder changes,
                                // access requests, listing requests, and the current receive and
                                // offer only while they are still pending.
                                mapOf("serverName" to serverName, "removedFolders" to phoneAccess.removedFolders(device), "access" to phoneAccess.pending(device), "listing" to phoneAccess.listingRequest(device), "receive" to phoneReceives.current(device)?.takeIf { it.status == "pending" }?.publicInfo(), "offer" to phoneTransfers.current(device)?.takeIf { it.status == "pending" }?.publicInfo())
                            }
                            "/files/phone/decide" -> { val offer = phoneTransfers.current(device) ?: error("Richiesta non disponibile"); if (offer.folderId.isNotBlank() && request["accept"].asBoolean) phoneAccess.requireWrite(device, offer.folderId); val decided = phoneTransfers.decide(device, relative, request["accept"].asBoolean).also { phoneTransfers.directoriesDelivered(device, relative); request.getAsJsonArray("skipIds")?.map { it.asString }?.let { phoneTransfers.skipFiles(device, relative, it) } }; mapOf("id" to decided.id, "status" to decided.status) }
                            "/files/phone/pending" -> phoneTransfers.current(device).takeIf { it?.status == "pending" }?.publicInfo() ?: mapOf("status" to "none")
                            "/files/phone/finish" -> { phoneTransfers.finish(device, relative, request["status"].asString); mapOf("status" to "ok") }
                            "/files/phone/download" -> { phoneTransfers.download(device, request["offer"].asString, relative, access) { length, _, stream -> var sent = 0L; exchange.sendResponseHeaders(200, length); stream.use { input -> val output = object : FilterOutputStream(exchange.responseBody) { override fun write(byte: Int) { out.write(byte); sent++; download?.let { incoming.progress(it, sent) } }; override fun write(bytes: ByteArray, offset: Int, length: Int) { out.write(bytes, offset, length); sent += length; download?.let { incoming.progress(it, sent) } } }; output.use { input.copyTo(it, 1024 * 1024) } } }; null }
                            "/files/fingerprints" -> {
                                // At most 2,000 files per request. The linked map keeps samples in
                                // request order.
                                val requested = request.getAsJsonArray("files"); require(requested.size() <= 2_000); val samples = linkedMapOf<String, String>()
                                // Access is rechecked before each file. Files for which no sample
                                // is produced are left out of the map rather than failing the
                                // request.
                                for (value in requested) { val item = value.asJsonObject; access(); item["path"].asString.let { filePath -> workspace.sample(filePath, item["size"].asLong, item["modified"].asLong, access)?.let { samples[filePath] = it } } }
                                // The algorithm tag lets the phone compare only samples computed
                                // the same way.
                                mapOf("algorithm" to "sample-v1", "samples" to samples)
                            }
                            "/files/phone/fingerprints" -> {
                                // The same 2,000-file cap applies; here the list holds plain
                                // strings, not objects.
                                val requested = request.getAsJsonArray("files"); require(requested.size() <= 2_000)
                                // Requires a current offer, and write access to its folder when
                                // the offer names one.
                                val offer = phoneTransfers.current(device) ?: error("Invio non disponibile"); if (offer.folderId.isNotBlank()) phoneAccess.requireWrite(device, offer.folderId)
                                mapOf("algorithm" to "sample-v1", "samples" to phoneTransfers.samples(device, relative, requested.map { it.asString }, access))
                            }
                            else -> { exchange.sendResponseHeaders(404, -1); null }
                        }
                        // Phone routes and fingerprint replies get no-store; other JSON replies
                        // carry no cache header.
                        if (response != null) { val bytes = gson.toJson(response).toByteArray(); exchange.responseHeaders.set("Content-Type", "application/json"); if (path.startsWith("/files/phone/") || path == "/files/fingerprints") exchange.responseHeaders.set("Cache-Control", "no-store"); exchange.sendResponseHeaders(200, bytes.size.toLong()); exchange.responseBody.write(bytes) }
                    }
                    // Reached after any JSON route, but only a /files/download request has a
                    // transfer to mark as done.
                    download?.let { incoming.finish(it, true, "Download inviato al telefono") }
                    return@createContext
                } else if (path == "/remember" || path == "/forget") {
                    // Remember and forget accept only POST from a caller with a valid session.
                    require(exchange.requestMethod == "POST")
                    val session = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ") ?: ""
                    check(authorization?.startsWith("Bearer ") == true && state.authenticated(session))
                    val response = if (path == "/remember") {
                        // One byte over 4,096 is read so an oversized body is rejected; unlike the
                        // pairing routes, no Content-Type is checked.
                        val bytes = exchange.requestBody.readNBytes(4097); require(bytes.size <= 4096)
                        val guid = JsonParser.parseString(String(bytes)).asJsonObject["guid"].asString
                        // The old device id is read before state.remember so each helper can move
                        // that device's data from the old id to the guid.
                        val previousId = checkNotNull(state.deviceId(session)) { "Dispositivo non autorizzato" }
                        val credential = state.remember(session, guid); deviceFolders?.migrate(previousId, guid); phoneTransfers.migrate(previousId, guid); phoneAccess.migrate(previousId, guid); phoneReceives.migrate(previousId, guid)
                        // The credential from state.remember is returned as JSON.
                        mapOf("credential" to credential)
                    } else { state.deviceId(session)?.also { phoneAccess.revoke(it); phoneReceives.revoke(it); phoneTransfers.revoke(it); state.revoke(it); deviceFolders?.revoke(it); deviceBackups.remove(it)?.close() }; mapOf("status" to "forgotten") }
                    val bytes = gson.toJson(response).toByteArray()
                    exchange.responseHeaders.set("Content-Type", "application/json")
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                    return@createContext
                }
                // Only /pair and /poll via POST, or /status via GET, reach the shared JSON writer;
                // anything else gets 404.
                val response: Map<String, Any?>
                if (exchange.requestMethod == "POST" && path in setOf("/pair", "/poll")) {
                    require(exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") == true)
                    val bytes = exchange.requestBody.readNBytes(4097)
                    require(bytes.size <= 4096)
                    val body = JsonParser.parseString(String(bytes)).asJsonObject
                    // Pairing calls carry no session and depend on the per-address rate limit
                    // above. /pair returns a poll handle with a code and expiry; /poll returns
                    // whatever the state reports.
                    response = if (path == "/pair") state.begin(body["token"].asString, body["name"].asString).let { mapOf("poll" to it.first, "code" to it.second.code, "expires" to it.second.expires) } else state.poll(body["poll"].asString)
                } else if (exchange.requestMethod == "GET" && path == "/status") {
                    // /status demands a valid bearer session; without one the check throws and the
                    // reply is 401.
                    check(authorization?.startsWith("Bearer ") == true && state.authenticated(authorization.removePrefix("Bearer ")))
                    // Reports the server name and protocol number 1 to the connected phone.
                    response = mapOf("status" to "connected", "pc" to serverName, "protocol" to 1)
                } else { exchange.sendResponseHeaders(404, -1); return@createContext }
                val bytes = gson.toJson(response).toByteArray()
                exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                exchange.responseHeaders.set("Cache-Control", "no-store")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            } catch (error: Exception) {
                // A failed download is marked as interrupted so the PC shows that the phone may
                // retry.
                download?.let { incoming.finish(it, false, "Operazione interrotta o non riuscita. Il telefono può ritentare il download.") }
                // runCatching covers failures after headers were already sent, such as mid-stream
                // errors, where a second status cannot be written.
                runCatching { exchange.sendResponseHeaders(if (error is WorkspaceBusyException) 503 else 401, -1) }
            } finally { exchange.close() }
        }
        // Starts serving only after routing and executor are set up; discovery needs port, so it
        // comes after start.
        server.start()
        // Discovery runs only when persistent. If it fails to start, the failure is swallowed and
        // discovery stays null.
        if (persistent) discovery = runCatching { LocalDiscovery(fingerprint, port) }.getOrNull()
    }

    /**
     * Reads the bound address, so with port 0 it returns the port the system actually chose.
     */
    val port get() = server.address.port

    /**
     * Removes the folder and cancels any pending or accepted offer and any pending or receiving
     * receive tied to it, mirroring the checks in the phone sync route.
     */
    fun removePhoneFolder(device: String, folder: String) { phoneAccess.removeFolder(device, folder); phoneTransfers.current(device)?.let { if (it.folderId == folder && it.status in setOf("pending", "accepted")) phoneTransfers.cancel(device) }; phoneReceives.current(device)?.let { if (it.folderId == folder && it.status in setOf("pending", "receiving")) phoneReceives.cancel(device) } }
    /**
     * Offers the chosen local files to the phone under this PC's name; hashing runs off the caller's thread.
     */
    suspend fun sendToPhone(selection: PhoneSendSelection, folder: String, path: String): PhoneTransfer = withContext(Dispatchers.IO) { phoneTransfers.create(selection.device.id, selection.paths, serverName, folder, path) }
    /**
     * Runs the same clean-up sequence as the /forget route, for revocation started on the PC.
     */
    fun revokeDevice(id: String) { phoneAccess.revoke(id); phoneReceives.revoke(id); phoneTransfers.revoke(id); state.revoke(id); deviceFolders?.revoke(id); deviceBackups.remove(id)?.close() }

    /**
     * A missing header throws and ends in 401. The raw length limit is 16_384 for phone uploads
     * and 4_096 elsewhere.
     */
    private fun header(exchange: HttpExchange, path: String, name: String): String {
        val raw = checkNotNull(exchange.requestHeaders.getFirst(name)) { "Missing header" }
        val limit = if (path == "/files/phone/upload") 16_384 else 4_096
        require(raw.length <= limit)
        return raw
    }

    /**
     * Base64 text from the header is decoded into bytes and read as UTF-8.
     */
    private fun decoded(exchange: HttpExchange, path: String, name: String) =
        String(Base64.getDecoder().decode(header(exchange, path, name)))

    // Tracks request counts per address; unknown addresses are refused once the table is full.
    @Synchronized private fun allow(ip: String): Boolean {
        // Entries older than 60 seconds are dropped, so each address has a fixed window starting
        // at its first request.
        val now = System.currentTimeMillis(); attempts.entries.removeAll { now - it.value.first > 60_000 }
        // With 256 addresses tracked, a new address is refused until older entries expire.
        if (ip !in attempts && attempts.size >= 256) return false
        val value = attempts[ip] ?: Pair(now, 0)
        attempts[ip] = value.first to value.second + 1
        // The count checked is the one before this request. A stored count of 89 becomes 90 and is
        // allowed, while 90 becomes 91 and is refused. Refused requests still raise the count
        // until the window expires.
        return value.second < 90
    }

    /**
     * The invite bundles host, the bound port and the certificate fingerprint with the two values
     * from the pairing state.
     */
    fun newInvite(): PairingInvite {
        val pair = state.invite()
        return PairingInvite(host, port, fingerprint, pair.first, pair.second)
    }

    /**
     * Helpers and discovery are closed before server.stop(0), which stops at once without waiting.
     * shutdownNow then interrupts any handler threads still running.
     */
    override fun close() { copyDiff.close(); storageSpace.close(); phoneTransfers.clear(); deviceBackups.values.forEach(BackupJobs::close); deviceFolders?.close(); backups.close(); discovery?.close(); files.unshare(); state.cancelInvite(); server.stop(0); executor.shutdownNow() }
}

fun localAddresses(): List<String> {  // every private LAN IPv4 this PC has
    return NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }.flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().map { it.hostAddress }.filter(PairingInvite::isPrivateIpv4).distinct().sorted()
}
