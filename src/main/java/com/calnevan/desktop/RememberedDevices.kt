/*
 * Persists paired phones as child preference nodes named by device id. Each node holds a display
 * name and the hex SHA-256 of the device's token, and devices are looked up by token.
 */
package com.calnevan.desktop

import java.security.MessageDigest
import java.util.prefs.Preferences

class RememberedDevices(private val prefs: Preferences) {
    // Only the SHA-256 of the token is stored, never the token itself.
    @Synchronized fun add(id: String, name: String, token: String) {
        prefs.node(id).apply { put("name", name); put("hash", token.hash()) }
        prefs.flush()
    }

    /**
     * Returns the first device whose stored hash matches the hashed token under sameSecret.
     */
    @Synchronized fun find(token: String): ConnectedDevice? =
        devices().find { sameSecret(prefs.node(it.id).get("hash", ""), token.hash()) }

    /**
     * Missing names fall back to Telefono.
     */
    @Synchronized fun devices(): List<ConnectedDevice> =
        prefs.childrenNames().map { ConnectedDevice(it, prefs.node(it).get("name", "Telefono"), Long.MAX_VALUE) }

    @Synchronized fun revoke(id: String) {
        if (prefs.nodeExists(id)) {
            prefs.node(id).removeNode()
            prefs.flush()
        }
    }

    private fun String.hash() = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray()).joinToString("") { "%02x".format(it) }
}
