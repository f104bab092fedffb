/*
 * Carries a chosen device, the local paths to send to it and a starting folder string.
 */
package com.calnevan.desktop

import java.nio.file.Path

data class PhoneSendSelection(
    val device: ConnectedDevice,
    val paths: List<Path>,
    val initialFolder: String
)
