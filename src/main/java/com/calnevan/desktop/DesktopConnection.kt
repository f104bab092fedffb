/*
 * Keeps Compose-observable state for the running pairing service and its invite, and links the
 * service's shared folders to saved access preferences: restoreAccess reapplies a saved selection,
 * saveAccess stores the current one, and revokeAccess unshares it and forgets it.
 */
package com.calnevan.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calnevan.shared.PairingInvite

class DesktopConnection {
    val accessPreferences = SharedAccessPreferences()
    /**
     * Starts checked when the preferences already hold a saved selection.
     */
    var rememberAccess by mutableStateOf(accessPreferences.saved != null)
    var accessMessage by mutableStateOf("")
    var service: PairingService? by mutableStateOf(null)
    var invite: PairingInvite? by mutableStateOf(null)

    fun restoreAccess(service: PairingService) {
        if (accessPreferences.restore(service.files)) {
            // Only devices whose expiry is Long.MAX_VALUE get the shared paths, and only when
            // deviceFolders exists and reports no configuration for them; a null deviceFolders
            // skips them all.
            service.state.devices().filter { it.expires == Long.MAX_VALUE }.forEach { device ->
                if (service.deviceFolders?.hasConfiguration(device.id) == false) service.files.sharedPaths.forEach { service.deviceFolders.add(device.id, it) }
            }
        } else accessMessage = "Il percorso salvato non è disponibile. Collega il disco e seleziona nuovamente la cartella."
    }

    fun saveAccess() {
        if (rememberAccess) {
            service?.let { accessPreferences.remember(it.files) }
        }
    }

    fun revokeAccess() {
        service?.files?.unshare()
        accessPreferences.revoke()
        rememberAccess = false
        accessMessage = "Accesso condiviso revocato."
    }

    /** Closes the running service, if any, so its port and workers are released. */
    fun close() {
        service?.close()
        service = null
    }
}
