/*
 * Sets up each HTTPS connection from the context's default SSL parameters, allowing only the TLS
 * 1.3 and TLS 1.2 protocols, so no older protocol version can be negotiated.
 */
package com.calnevan.desktop

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters

import javax.net.ssl.SSLContext

private class TlsConfigurator(private val ssl: SSLContext) : HttpsConfigurator(ssl) {
    override fun configure(params: HttpsParameters) {
        val settings = ssl.defaultSSLParameters
        settings.protocols = arrayOf("TLSv1.3", "TLSv1.2")
        params.setSSLParameters(settings)
    }
}
