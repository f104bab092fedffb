package com.calnevan.desktop

import com.calnevan.shared.PairingInvite
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Down and loopback interfaces are skipped; de-duplication and sorting keep the list stable
 * between calls.
 */
fun localAddresses(): List<String> {  // every private LAN IPv4 this PC has
    return NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }.flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().map { it.hostAddress }.filter(PairingInvite::isPrivateIpv4).distinct().sorted()
}
