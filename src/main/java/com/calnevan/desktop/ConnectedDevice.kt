/*
 * Immutable record of a device's id, name and expires value.
 */
package com.calnevan.desktop

data class ConnectedDevice(
    val id: String,
    val name: String,
    val expires: Long,
)
