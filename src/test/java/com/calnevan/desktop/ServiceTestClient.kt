/*
 * Plays the phone in tests. request sends one HTTPS call with an optional bearer session and a
 * JSON or binary body and wraps the answer in Reply, and pair runs the whole pairing handshake on
 * top of it. Connections are checked against the service's certificate fingerprint rather than a
 * certificate chain, and one HttpClient is kept per fingerprint.
 */
package com.calnevan.desktop

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** The phone's side, for tests: an HTTPS client that trusts exactly the service's own certificate. */
object ServiceTestClient {
    class Reply(val status: Int, val body: ByteArray, val headers: Map<String, List<String>>) {
        /**
         * Decodes the body with the platform default charset; throws if it is not a JSON object.
         */
        fun json(): JsonObject = JsonParser.parseString(String(body)).asJsonObject
        /**
         * Header names match ignoring case; the first value of the first match is returned, or
         * null.
         */
        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    /**
     * Cached per fingerprint, so each service in a run gets its own trust check.
     */
    private val clients = ConcurrentHashMap<String, HttpClient>()

    private fun client(fingerprint: String) = clients.computeIfAbsent(fingerprint) {
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // The hex SHA-256 of the leaf certificate's encoding must equal the service's
                // fingerprint; the rest of the chain and the auth type are ignored.
                val seen = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString("") { "%02x".format(it) }
                if (seen != fingerprint) throw CertificateException("Unexpected certificate")
            }
            override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
        }
        HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .sslContext(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }).build()
    }

    /**
     * [body]: a ByteArray is sent as application/octet-stream, anything else as JSON (Gson).
     */
    fun request(
        service: PairingService, method: String, path: String, session: String? = null,
        body: Any? = null, headers: Map<String, String> = emptyMap(),
    ): Reply {
        val builder = HttpRequest.newBuilder(URI("https://${service.host}:${service.port}$path"))
        val payload = when (body) {
            null -> HttpRequest.BodyPublishers.noBody()
            is ByteArray -> HttpRequest.BodyPublishers.ofByteArray(body).also { builder.header("Content-Type", "application/octet-stream") }
            else -> HttpRequest.BodyPublishers.ofString(Gson().toJson(body)).also { builder.header("Content-Type", "application/json") }
        }
        // Without a session the call counts as coming from a peer with no session.
        session?.let { builder.header("Authorization", "Bearer $it") }
        // setHeader replaces, so caller headers override the Content-Type set above.
        headers.forEach { (name, value) -> builder.setHeader(name, value) }
        val response = client(service.fingerprint).send(builder.method(method, payload).build(), HttpResponse.BodyHandlers.ofByteArray())
        return Reply(response.statusCode(), response.body(), response.headers().map())
    }

    /** Pairs as a phone would (/pair, the user approves, /poll) and returns the session token. */
    fun pair(service: PairingService, name: String = "Test phone"): String {
        // Takes the current invite's token straight from state instead of a QR, and approves
        // before polling, so the poll returns the session at once.
        val token = service.state.invite().first
        val poll = request(service, "POST", "/pair", body = mapOf("token" to token, "name" to name)).json()["poll"].asString
        service.state.approve()
        return request(service, "POST", "/poll", body = mapOf("poll" to poll)).json()["session"].asString
    }
}
