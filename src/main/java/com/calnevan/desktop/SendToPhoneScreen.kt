/*
 * Renders the phone screen for a desktop connection: a card for each paired device with access
 * controls, its authorized folders, a send flow from desktop to phone and a receive flow from
 * phone to desktop. A `LaunchedEffect` polls the connection's service every 500 ms, refreshing the
 * device list and the online set and bumping `revision`, which forces each card's folder list to
 * be re-read. Sending runs through the Swing file chooser in `pickSendItems`, then
 * `pendingFolderSelection` opens the destination dialog, whose confirm launches `sendToPhone`
 * while `preparing` disables the send buttons. Receiving opens a per-device picker window keyed by
 * `pickerFolder`, lists entries through `PhoneEntryList`, and may open an image preview window.
 * All failures land in the single `error` string shown near the top, and a later failure replaces
 * an earlier one.
 */
package com.calnevan.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.nio.file.Path
import javax.swing.JFileChooser

@Composable
fun SendToPhoneScreen(connection: DesktopConnection, scope: CoroutineScope) {
    // `service` may be null; several `remember` calls below are keyed on it, so replacing or
    // losing the service resets the state they hold in the same recomposition.
    val service = connection.service
    val language = LocalDesktopLanguage.current
    // Starts empty for each service instance and stays empty until the polling loop below makes
    // its first pass.
    var devices by remember(service) { mutableStateOf(emptyList<ConnectedDevice>()) }
    var onlineDeviceIds by remember(service) { mutableStateOf(emptySet<String>()) }
    // Incremented on every poll tick and after a successful folder removal; it is a key of the
    // `folders` cache in each card, so any bump re-reads the authorized folders.
    var revision by remember { mutableIntStateOf(0) }
    // An empty string means no error; it is shown only when not blank, and most actions that start
    // new work reset it to "".
    var error by remember { mutableStateOf("") }
    // A non-null value shows the device removal confirmation; cancelling or dismissing sets it
    // back to null.
    var removingDevice by remember { mutableStateOf<ConnectedDevice?>(null) }
    // On confirm the device is revoked through a safe call, so nothing is sent when there is no
    // service. It is also filtered out of the local list at once, so its card disappears before
    // the next poll replaces `devices` with the service's own list.
    removingDevice?.let { device ->
        AlertDialog(
            onDismissRequest = { removingDevice = null },
            confirmButton = {
                TextButton(onClick = {
                    service?.revokeDevice(device.id)
                    devices = devices.filterNot { it.id == device.id }
                    removingDevice = null
                }) { Text(desktopText("devices.removeDevice")) }
            },
            dismissButton = {
                TextButton(onClick = { removingDevice = null }) {
                    Text(desktopText("common.cancel"))
                }
            },
            title = { Text(desktopText("devices.removeDeviceTitle")) },
            text = {
                Text(desktopText("devices.removeDeviceMessage", device.name))
            },
        )
    }
    // True while a `sendToPhone` call is in flight; every "send to folder" button is disabled and
    // shows the preparing text until the launched coroutine finishes.
    var preparing by remember { mutableStateOf(false) }
    // Keyed by service too, so a lost service drops the destination dialog with it.
    var pendingFolderSelection by remember(service) { mutableStateOf<PhoneSendSelection?>(null) }
    // Non-null only after the file chooser returned at least one path; it opens the destination
    // dialog, and dismissing that dialog drops the selection.
    pendingFolderSelection?.let { selection ->
        val activeService = service!!
        // The last lambda receives the chosen folder and path on phone; the one before it runs
        // when the dialog is dismissed.
        PhoneDestinationDialog(
            activeService,
            selection,
            { pendingFolderSelection = null },
        ) { folder, path ->
            pendingFolderSelection = null
            preparing = true
            error = ""
            scope.launch {
                // Any exception from the send becomes the screen's error text instead of escaping
                // the coroutine.
                runCatching {
                    activeService.sendToPhone(selection, folder, path)
                }.onFailure { throwable ->
                    error = desktopErrorMessage(throwable)
                }
                // Placed after `runCatching`, so `preparing` is reset on success and on failure
                // alike.
                preparing = false
            }
        }
    }
    // A non-null bitmap opens the preview window; closing the window sets it back to null.
    var previewBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var previewName by remember { mutableStateOf("") }
    // Set by a preview request from the picker and cleared when the loading coroutine ends,
    // whatever its outcome.
    var previewLoading by remember { mutableStateOf(false) }
    if (previewLoading) {
        Text(
            if (language == "en") "Loading image preview…" else "Caricamento anteprima immagine…",
        )
    }
    // The 960×720 dp window uses `ContentScale.Fit`, so the image is scaled to fit inside the
    // padded area with its aspect ratio kept.
    previewBitmap?.let { bitmap ->
        DialogWindow(
            onCloseRequest = { previewBitmap = null },
            state = rememberDialogState(width = 960.dp, height = 720.dp),
            title = previewName,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = previewName,
                modifier = Modifier.fillMaxSize().padding(16.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }

    // Polls the pairing service so the device list, online state and folder caches stay fresh
    LaunchedEffect(service) {
        // `service` is a captured `val`, so this check decides once: with no service the effect
        // does nothing, otherwise it loops until the effect is cancelled because `service` changed
        // or the screen left composition.
        while (service != null) {
            devices = service.state.devices()
            onlineDeviceIds = service.state.connectedDevices().map { it.id }.toSet()
            // Each pass copies the device list, rebuilds the set of online ids and then bumps
            // `revision`, which forces the folder caches below to be re-read.
            revision += 1
            delay(500)
        }
    }

    Text(desktopText("phone.accessIntro"))
    // Shown both when there is no service and when the service reports no paired devices.
    if (service == null || devices.isEmpty()) {
        Text(desktopText("phone.connectFirst"))
    }
    if (error.isNotBlank()) {
        Text(error, color = MaterialTheme.colorScheme.error)
    }
    // `devices` is reset by `remember(service)` whenever the service changes, so it can hold
    // entries only while a non-null service has been polled; that is what the `!!` below relies
    // on.
    devices.forEach { device ->
        val activeService = service!!
        // Re-read when the device id or `revision` changes, so at most one poll tick old, or
        // fresher after a folder removal.
        val folders = remember(device.id, revision) {
            activeService.phoneAccess.folders(device.id)
        }
        // These three are not remembered; they are read from the service on every recomposition,
        // and the `revision` ticks drive a recomposition every 500 ms.
        val phoneTransfer = activeService.phoneTransfers.current(device.id)
        val receiveRequest = activeService.phoneReceives.current(device.id)
        val pendingRequest = activeService.phoneAccess.pending(device.id)
        // Derived from the last poll, so a device can appear offline for up to one tick after it
        // connects.
        val online = device.id in onlineDeviceIds
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        device.name,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                    )
                    // Clicking again while the same device's dialog is already open leaves the
                    // state unchanged.
                    TextButton(
                        onClick = {
                            if (removingDevice?.id != device.id) {
                                removingDevice = device
                            }
                        },
                    ) {
                        Text(desktopText("devices.removeDevice"))
                    }
                }
                Text(
                    desktopText(if (online) "phone.online" else "phone.offline"),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Enabled only for an online device with no access request waiting for an answer;
                // the revoke button below uses the same rule.
                Button(
                    enabled = online && pendingRequest == null,
                    onClick = {
                        activeService.phoneAccess.requestAccess(device)
                    },
                ) {
                    Text(if (language == "en") "Request access" else "Richiedi accesso")
                }
                OutlinedButton(
                    enabled = online && pendingRequest == null,
                    onClick = {
                        activeService.phoneAccess.revokeAccess(device)
                    },
                ) {
                    Text(desktopText("phone.revokeAccess"))
                }
                // The waiting notice follows `pendingRequest`, which the service reports on each
                // recomposition.
                if (pendingRequest != null) {
                    Text(desktopText("phone.waitAccess"))
                }
                if (folders.isEmpty()) {
                    Text(desktopText("phone.noAuthorizedFolders"))
                }
                // An empty string means no picker is open; any other value is the remote folder id
                // being browsed, and setting it opens the picker window further down.
                var pickerFolder by remember(device.id) { mutableStateOf("") }
                // Holds the remote paths of the entries ticked in the picker, matched against
                // `PhoneEntry.path`.
                var selected by remember(device.id) { mutableStateOf(emptySet<String>()) }
                var folderPendingRemoval by remember(device.id) { mutableStateOf<PhoneFolder?>(null) }
                // Confirming closes the dialog, closes the picker if it is showing the folder
                // being removed, and then asks the service to remove the folder. A success bumps
                // `revision` so the list refreshes without waiting for the next poll; a failure
                // becomes the error text.
                folderPendingRemoval?.let { folder ->
                    AlertDialog(
                        onDismissRequest = { folderPendingRemoval = null },
                        confirmButton = {
                            TextButton(onClick = {
                                folderPendingRemoval = null
                                if (pickerFolder == folder.id) {
                                    pickerFolder = ""
                                    selected = emptySet()
                                }
                                runCatching { activeService.removePhoneFolder(device.id, folder.id) }
                                    .onSuccess { revision += 1 }
                                    .onFailure { throwable ->
                                        error = desktopErrorMessage(throwable)
                                    }
                            }) { Text(if (language == "en") "Remove" else "Rimuovi") }
                        },
                        dismissButton = {
                            TextButton(onClick = { folderPendingRemoval = null }) {
                                Text(desktopText("common.cancel"))
                            }
                        },
                        title = { Text(desktopText("phone.removeFolder")) },
                        text = {
                            Text(folder.label)
                        },
                    )
                }
                folders.forEach { folder ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The box always mirrors `folder.enabled` from the service and never flips
                        // locally: unchecking only opens the removal confirmation, and checking
                        // does nothing.
                        Checkbox(
                            checked = folder.enabled,
                            onCheckedChange = { enabled ->
                                if (!enabled && folderPendingRemoval?.id != folder.id) {
                                    folderPendingRemoval = folder
                                }
                            },
                            colors = CheckboxDefaults.colors(checkedColor = Color(0xFF2468E8)),
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(folder.label)
                            // The write destination is listed only for folders that are not
                            // read-only, the same ones that get a send button below.
                            if (!folder.readOnly) {
                                Text(
                                    if (language == "en") {
                                        "Send destination: ${folder.writeLabel}"
                                    } else {
                                        "Destinazione invii: ${folder.writeLabel}"
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The order of the branches decides the label: a revoked folder reads
                            // as revoked even when it is also read-only.
                            Text(
                                when {
                                    !folder.enabled -> desktopText("phone.folderRevoked")
                                    folder.readOnly -> if (language == "en") "Read-only access" else "Accesso di sola lettura"
                                    else -> desktopText("phone.folderAllowed")
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (!folder.readOnly) {
                                    // Enabled only when the folder is enabled, the device is
                                    // online, no send is being prepared, no destination dialog is
                                    // open, and the current transfer is not pending or accepted;
                                    // with no transfer, the `!in` test on null is true.
                                    Button(
                                        enabled = folder.enabled &&
                                            online &&
                                            !preparing &&
                                            pendingFolderSelection == null &&
                                            phoneTransfer?.status !in listOf("pending", "accepted"),
                                        onClick = {
                                            pickSendItems(language) { paths ->
                                                if (paths.isNotEmpty()) {
                                                    pickerFolder = ""
                                                    selected = emptySet()
                                                    pendingFolderSelection = PhoneSendSelection(
                                                        device = device,
                                                        paths = paths,
                                                        initialFolder = folder.id,
                                                    )
                                                }
                                            }
                                        },
                                    ) {
                                        Text(
                                            if (preparing) desktopText("phone.preparing") else desktopText("phone.sendToFolder"),
                                        )
                                    }
                                }
                                // Opening a folder clears any earlier ticks, sets `pickerFolder`
                                // so the picker window appears, and asks the phone for its
                                // folders.
                                OutlinedButton(
                                    enabled = folder.enabled && online,
                                    onClick = {
                                        selected = emptySet()
                                        pickerFolder = folder.id
                                        activeService.phoneAccess.requestFolders(device)
                                    },
                                ) {
                                    Text(desktopText("phone.chooseFiles"))
                                }
                            }
                        }
                    }
                }
                // A completed send reads as "already in the folder" only when every non-directory
                // file was skipped. Example: four entries with one directory and `skipped` = 3
                // gives that message, while `skipped` = 2 falls back to the
                // `phone.status.complete` text.
                phoneTransfer?.let { transfer ->
                    Text(
                        if (transfer.status == "complete" &&
                            transfer.skipped > 0 &&
                            transfer.skipped == transfer.files.count { !it.directory }
                        ) {
                            if (language == "en") "The files are already in the folder" else "I file sono già presenti nella cartella"
                        } else {
                            desktopText("phone.status.${transfer.status}")
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Cancel is offered only while the send is pending or accepted, the same
                    // states that disable the send buttons.
                    if (transfer.status == "pending" || transfer.status == "accepted") {
                        TextButton(
                            onClick = { activeService.phoneTransfers.cancel(device.id) },
                        ) {
                            Text(desktopText("common.cancel"))
                        }
                    }
                }
                // Here `skipped` is a collection, so its size is compared with the number of
                // non-directory files, using the same rule as for sends.
                receiveRequest?.let { transfer ->
                    Text(
                        if (transfer.status == "complete" &&
                            transfer.skipped.isNotEmpty() &&
                            transfer.skipped.size == transfer.files.count { !it.directory }
                        ) {
                            if (language == "en") "The files are already in the folder" else "I file sono già presenti nella cartella"
                        } else {
                            desktopText("phone.receive.${transfer.status}")
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Cancel is offered only while the receive is pending or receiving, the same
                    // states that disable "Send selected" in the picker.
                    if (transfer.status == "pending" || transfer.status == "receiving") {
                        TextButton(
                            onClick = { activeService.phoneReceives.cancel(device.id) },
                        ) {
                            Text(desktopText("common.cancel"))
                        }
                    }
                }
                if (pickerFolder.isNotBlank()) {
                    // Closing the window clears both the browsed folder id and the ticked paths,
                    // the same as the Back button.
                    DialogWindow(
                        onCloseRequest = {
                            pickerFolder = ""
                            selected = emptySet()
                        },
                        state = rememberDialogState(width = 1280.dp, height = 860.dp),
                        title = "${if (language == "en") "Phone files · " else "File del telefono · "}${device.name}",
                    ) {
                        // Keyed by the folder id, so switching folders resets the listing to null
                        // and the window shows the loading text again.
                        var pickedFolder by remember(pickerFolder) { mutableStateOf<PhoneFolderListing?>(null) }
                        // Asks the phone for its folders again and then waits for this folder's
                        // listing; a null result leaves the window on the loading text and sets
                        // the Wi-Fi hint as the error.
                        LaunchedEffect(pickerFolder) {
                            activeService.phoneAccess.requestFolders(device)
                            pickedFolder = activeService.phoneAccess.waitFolder(
                                deviceId = device.id,
                                remoteFolderId = pickerFolder,
                            )
                            if (pickedFolder == null) {
                                error = localizedMessage(
                                    language,
                                    "Files are unavailable. Reconnect Android to Wi-Fi and try again.",
                                    "I file non sono disponibili. Riconnetti Android alla Wi-Fi e riprova.",
                                )
                            }
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                if (language == "en") "Choose files" else "Scegli i file",
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            // Copied into a local `val` so that the null check can smart-cast the
                            // delegated state.
                            val folder = pickedFolder
                            if (folder == null) {
                                Text(desktopText("common.loading"))
                            } else {
                                Text(
                                    "${selected.size} ${localizedMessage(language, "selected", "selezionati")}",
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                // The weight gives the scrolling list the height that remains, so
                                // the button row below stays visible however long the list is.
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxWidth()
                                        .verticalScroll(rememberScrollState()),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    PhoneEntryList(
                                        entries = folder.entries,
                                        selected = selected,
                                        onPreview = { entry ->
                                            previewLoading = true
                                            error = ""
                                            scope.launch {
                                                runCatching {
                                                    loadPhonePreview(activeService, device, pickerFolder, entry, language)
                                                }.onSuccess { image ->
                                                    previewName = entry.name
                                                    previewBitmap = image
                                                }.onFailure { throwable ->
                                                    error = desktopErrorMessage(throwable)
                                                }
                                                previewLoading = false
                                            }
                                        },
                                    ) {
                                        // Toggles by path, so clicking the same entry twice
                                        // returns `selected` to its earlier content.
                                        selected = if (it.path in selected) selected - it.path else selected + it.path
                                    }
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // Enabled only when the device is online, at least one entry
                                    // is ticked and no receive is pending or receiving; with no
                                    // request at all, the `!in` test is true.
                                    Button(
                                        enabled = online &&
                                            selected.isNotEmpty() &&
                                            receiveRequest?.status !in listOf("pending", "receiving"),
                                        onClick = {
                                            runCatching { activeService.phoneReceives.request(device, pickerFolder, selected.toList()) }
                                                .onFailure { throwable -> error = desktopErrorMessage(throwable) }
                                            selected = emptySet()
                                        },
                                    ) { Text(if (language == "en") "Send selected" else "Invia selezionati") }
                                    // Cancel is offered only while a receive is pending or
                                    // receiving, and it runs in a coroutine on the screen's scope.
                                    if (receiveRequest?.status == "pending" || receiveRequest?.status == "receiving") {
                                        TextButton(
                                            onClick = { scope.launch { activeService.phoneReceives.cancel(device.id) } },
                                        ) { Text(desktopText("common.cancel")) }
                                    }
                                    // Back closes the picker by clearing the folder id, and clears
                                    // the ticked paths too.
                                    TextButton(
                                        onClick = {
                                            pickerFolder = ""
                                            selected = emptySet()
                                        },
                                    ) { Text(desktopText("common.back")) }
                                }
                                // Uses the same "already in the folder" rule as the card above,
                                // and shows error and declined states in the theme's error color.
                                receiveRequest?.let { request ->
                                    Text(
                                        if (request.status == "complete" &&
                                            request.skipped.isNotEmpty() &&
                                            request.skipped.size == request.files.count { !it.directory }
                                        ) {
                                            if (language == "en") "The files are already in the folder" else "I file sono già presenti nella cartella"
                                        } else {
                                            desktopText("phone.receive.${request.status}")
                                        },
                                        color = if (request.status == "error" || request.status == "declined") {
                                            MaterialTheme.colorScheme.error
                                        } else {
                                            MaterialTheme.colorScheme.onSurface
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The rows of one phone folder page: a row or its box toggles the entry, and images up to 20 MiB
 * offer a preview.
 */
@Composable
fun PhoneEntryList(entries: List<PhoneEntry>, selected: Set<String>, onPreview: (PhoneEntry) -> Unit, onToggle: (PhoneEntry) -> Unit) = Column {
    val language = LocalDesktopLanguage.current
    entries.forEach { entry ->
        Row(Modifier.fillMaxWidth().clickable { onToggle(entry) }, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = entry.path in selected, onCheckedChange = { onToggle(entry) })
            // Directories get a trailing slash, and long names are cut to one line with an
            // ellipsis.
            Text(if (entry.directory) "${entry.name}/" else entry.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The fixed 110 dp width keeps the size column aligned from row to row; directories
            // show a dash instead of a size.
            Text(if (entry.directory) "—" else entry.size.bytesLabel(), Modifier.width(110.dp), style = MaterialTheme.typography.bodySmall)
            // Preview needs a file of at most 20 × 1024 × 1024 = 20,971,520 bytes whose extension,
            // lower-cased, is in the list. Example: "IMG_01.JPG" gives "jpg" and qualifies, while
            // a name with no dot gives "" and gets no button.
            if (!entry.directory && entry.size <= 20L * 1024 * 1024 && entry.name.substringAfterLast('.', "").lowercase() in listOf("jpg", "jpeg", "png", "webp", "gif", "bmp")) {
                TextButton(onClick = { onPreview(entry) }) { Text(localizedMessage(language, "Preview", "Anteprima")) }
            }
        }
    }
}

/**
 * Opens the file chooser for files and folders, several at once, and hands the chosen paths on;
 * nothing happens when it is cancelled.
 */
fun pickSendItems(language: String, onPicked: (List<Path>) -> Unit) {
    val chooser = JFileChooser().apply {
        dialogTitle = localizedMessage(language, "Choose files or folders to send", "Scegli file o cartelle da inviare")
        fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
        isMultiSelectionEnabled = true
    }
    // When `selectedFiles` is empty the chooser's single `selectedFile` is used instead, and null
    // entries are dropped before the files are turned into paths.
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) onPicked(chooser.selectedFiles.ifEmpty { arrayOf(chooser.selectedFile) }.filterNotNull().map { it.toPath() })
}

// The failure's own message, or its type when it carries none.
fun desktopErrorMessage(throwable: Throwable): String = throwable.message?.takeIf(String::isNotBlank) ?: throwable.toString()

/**
 * Any language code other than "en" gets the Italian text; for example "fr" returns `italian`.
 */
fun localizedMessage(language: String, english: String, italian: String): String = if (language == "en") english else italian
