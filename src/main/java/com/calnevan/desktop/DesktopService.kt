package com.calnevan.desktop

import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DesktopService {
    /**
     * Starts the persistent service (fixed port, saved identity, remembered devices, discovery) on
     * the IO dispatcher and saves [host], which the next start reconnects to.
     */
    suspend fun start(directory: String, host: String): PairingService = withContext(Dispatchers.IO) {
        PairingService(host, persistent = true).also { Preferences.userRoot().node("com/calnevan/connection").apply { put("host", host); flush() } }
    }
}
