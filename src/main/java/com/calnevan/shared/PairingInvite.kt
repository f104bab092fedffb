package com.calnevan.shared

import com.google.gson.Gson

/**
 * What the phone needs to pair with this PC: where the service listens, the SHA-256 fingerprint of
 * its certificate (64 lowercase hex characters) and a one-time token valid until [expires] (epoch
 * milliseconds).
 */
data class PairingInvite(val host: String, val port: Int, val fingerprint: String, val token: String, val expires: Long) {
    /**
     * The QR text: one JSON object with exactly these five fields, for example
     * {"host":"192.168.1.20","port":47833,"fingerprint":"…","token":"…","expires":1700000000000}.
     */
    fun encode(): String = Gson().toJson(this)

    companion object {
        /**
         * True only for a dotted IPv4 address in 10.0.0.0/8, 172.16.0.0/12 or 192.168.0.0/16.
         */
        fun isPrivateIpv4(address: String): Boolean {
            val parts = address.split('.').map { part -> part.takeIf { it.length in 1..3 && it.all(Char::isDigit) }?.toInt()?.takeIf { it <= 255 } ?: return false }
            if (parts.size != 4) return false
            return parts[0] == 10 || (parts[0] == 172 && parts[1] in 16..31) || (parts[0] == 192 && parts[1] == 168)
        }
    }
}
