/*
 * Describes one path: directory flag, size, hash, and an optional sample, unchecked by default.
 */
package com.calnevan.desktop

data class PhoneReceiveFile(
    val path: String,
    val directory: Boolean,
    val size: Long,
    val hash: String,
    val sample: String = "",
    val sampleChecked: Boolean = false
)
