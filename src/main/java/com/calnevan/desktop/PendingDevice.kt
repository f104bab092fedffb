/*
 * Immutable value holding a device name, a code and an expiry number; data-class equality compares
 * all three.
 */
package com.calnevan.desktop

data class PendingDevice(val name: String, val code: String, val expires: Long)
