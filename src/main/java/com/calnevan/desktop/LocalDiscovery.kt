/*
 * Answers discovery datagrams: a daemon thread listens on UDP port 47834 and replies with the
 * service port to site-local senders whose payload names this fingerprint.
 */
package com.calnevan.desktop

import java.net.DatagramPacket
import java.net.DatagramSocket

internal class LocalDiscovery(private val fingerprint: String, private val port: Int) : AutoCloseable {
    private val socket = DatagramSocket(47834)
    private val worker = Thread {
        // Errors are swallowed unless the socket is closed, so close ends the loop.
        while (!socket.isClosed) try {
            val packet = DatagramPacket(ByteArray(128), 128)
            socket.receive(packet)
            val address = packet.address
            if (address.isSiteLocalAddress && String(packet.data, 0, packet.length, Charsets.UTF_8) == "SMF_DISCOVER_V1:$fingerprint") {
                val reply = "SMF_ENDPOINT_V1:$port".toByteArray(Charsets.UTF_8)
                socket.send(DatagramPacket(reply, reply.size, address, packet.port))
            }
        } catch (e: Exception) { if (socket.isClosed) break }
    }.apply { isDaemon = true; name = "synch-discovery"; start() }

    override fun close() { socket.close() }
}
