/*
 * Shows a window for choosing where on a connected phone to send files, starting at the
 * selection's initial folder. A 300 ms revision counter is the only thing that refreshes the
 * remembered folder list, online flag and listing from the service. Each change of folder, path or
 * offset sends a write-mode listing request. The state holders are passed to the content
 * composable, so its edits restart that request.
 */
package com.calnevan.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.delay

@Composable
fun PhoneDestinationDialog(
    service: PairingService,
    selection: PhoneSendSelection,
    onClose: () -> Unit,
    onSend: (String, String) -> Unit,
) {
    val en = LocalDesktopLanguage.current == "en"
    val folderState = remember { mutableStateOf(selection.initialFolder) }; val folder by folderState
    val pathState = remember { mutableStateOf("") }; val path by pathState
    val offsetState = remember { mutableIntStateOf(0) }; val offset by offsetState
    var revision by remember { mutableIntStateOf(0) }
    val failedState = remember { mutableStateOf(false) }; var failed by failedState
    // Bumps the revision every 300 ms so the remembered phone state below is re-read.
    LaunchedEffect(service) {
        while (true) { revision += 1; delay(300) }
    }
    // Keeps enabled, writable folders; sortedBy is stable and puts the initial folder first, so
    // distinctBy keeps it when another folder shares its writeLabel.
    val roots = remember(revision) {
        service.phoneAccess.folders(selection.device.id)
            .filter { it.enabled && !it.readOnly }
            .sortedBy { it.id != selection.initialFolder }
            .distinctBy { it.writeLabel }
    }
    val currentFolder = roots.firstOrNull { it.id == folder }
    // Falls back to this label when the chosen folder is not among the roots.
    val destinationLabel = currentFolder?.writeLabel ?: "Download/SynchMyFiles"
    val online = remember(revision) {
        service.state.connectedDevices().any { it.id == selection.device.id }
    }
    val allowed = roots.any { it.id == folder }
    // Restarts on every folder, path or offset change, clearing an earlier failure before the new
    // request; an exception from the request only sets failed.
    LaunchedEffect(folder, path, offset) {
        failed = false
        runCatching {
            service.phoneAccess.requestListing(selection.device.id, folder, path, offset, forWrite = true)
        }.onFailure { failed = true }
    }
    // Drops a listing for another folder, path, offset or read mode, leaving null until a matching
    // reply arrives; it can lag by one 300 ms tick.
    val listing = remember(revision) {
        service.phoneAccess.listing(selection.device.id)
            ?.takeIf { it.folderId == folder && it.path == path && it.offset == offset && it.forWrite }
    }
    DialogWindow(
        onCloseRequest = onClose,
        title = if (en) "Send to phone · Choose destination" else "Invia al telefono · Scegli destinazione",
        state = rememberDialogState(width = 1280.dp, height = 860.dp),
    ) {
        MaterialTheme {
            PhoneDestinationDialogContent(
                en,
                selection,
                destinationLabel,
                roots,
                folderState,
                pathState,
                offsetState,
                online,
                allowed,
                listing,
                failedState,
                onClose,
                onSend,
            )
        }
    }
}
