/*
 * Runs the screen for pairing other devices with a local DesktopService and managing what each
 * paired device may reach. A polling effect copies the service's pending request and device list
 * into local state every half second, along with the current time. The generate button starts the
 * service lazily and stores a fresh invite on the shared connection, which is drawn as a QR code
 * until it expires or a request arrives. The user approves or rejects that request. Each
 * authorized device's folder list is read from deviceFolders and reread after every change the
 * user makes.
 */
package com.calnevan.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Dimension
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DevicesScreen(connection: DesktopConnection, scope: CoroutineScope) {
    // Click handlers are not composable, so they cannot call desktopText; they pass this captured
    // language to desktopTextFor instead.
    val language = LocalDesktopLanguage.current
    // Resolved during composition so the coroutine's catch block has a message to fall back on.
    val startErrorMessage = desktopText("devices.startError")
    // Computed once while the screen stays composed, so network changes are not picked up until it
    // leaves and re-enters. With no address, the selection stays null and the generate button
    // stays disabled.
    val addresses = remember { localAddresses() }
    var address by remember { mutableStateOf(addresses.firstOrNull()) }
    var pending by remember { mutableStateOf<PendingDevice?>(null) }
    var devices by remember { mutableStateOf<List<ConnectedDevice>>(emptyList()) }
    // Wall-clock time refreshed by the polling loop; invite expiry is judged against it, so the QR
    // code disappears within about half a second of expiring.
    var tick by remember { mutableStateOf(System.currentTimeMillis()) }
    var generating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // A non-null value opens the confirmation dialog. On confirm, the device list is reread at
    // once instead of waiting for the next poll.
    var removingDevice by remember { mutableStateOf<ConnectedDevice?>(null) }
    removingDevice?.let { removing ->
        AlertDialog(
            onDismissRequest = { removingDevice = null },
            confirmButton = {
                TextButton(onClick = {
                    connection.service?.revokeDevice(removing.id)
                    devices = connection.service?.state?.devices().orEmpty()
                    removingDevice = null
                }) { Text(desktopText("common.remove")) }
            },
            dismissButton = { TextButton(onClick = { removingDevice = null }) { Text(desktopText("common.cancel")) } },
            title = { Text(desktopText("devices.removeDeviceTitle")) },
            text = { Text(desktopText("devices.removeDeviceMessage", removing.name)) },
        )
    }
    // Poll the pairing state twice a second while this service is active
    LaunchedEffect(connection.service) {
        // The effect is keyed on the service, so replacing it cancels this loop at the delay and
        // starts a new one. While the service is null, each pass sets pending to null and devices
        // to empty.
        while (true) {
            tick = System.currentTimeMillis()
            pending = connection.service?.state?.pending()
            devices = connection.service?.state?.devices().orEmpty()
            delay(500)
        }
    }
    Text(desktopText("devices.intro"))
    // The address is fixed when the service starts, so the picker is shown only before that.
    if (connection.service == null) {
        Text(desktopText("devices.address"))
        addresses.forEach { candidate ->
            Row {
                RadioButton(selected = address == candidate, onClick = { address = candidate })
                Text(candidate, Modifier.padding(top = 12.dp))
            }
        }
        if (addresses.isEmpty()) Text(desktopText("devices.noNetwork"))
    }
    // Disabled while a pairing request awaits an answer, so no new invite replaces it.
    Button(
        enabled = address != null && !generating && pending == null,
        onClick = {
            generating = true
            error = ""
            scope.launch {
                // A failure shows the exception message, or the stored fallback, and leaves the
                // service as it was: null after a failed start, still running after a failed invite.
                connection.service = try {
                    // The button is enabled only when an address is selected, so address is
                    // non-null here.
                    // A running service only gets a fresh invite; no second server is started.
                    (connection.service ?: DesktopService.start(".", address!!)).also { connection.invite = it.newInvite() }
                } catch (e: Exception) {
                    error = e.message ?: startErrorMessage
                    connection.service
                }
                // Reached after both success and failure, re-enabling the button.
                generating = false
            }
        },
    ) { Text(if (generating) desktopText("devices.preparing") else desktopText("devices.generate")) }
    if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    if (connection.accessMessage.isNotBlank()) Text(connection.accessMessage)
    // Example: with expires = tick + 30_000 the invite is shown; once tick reaches expires it is
    // hidden, but connection.invite stays set, which lets the expired notice below appear.
    val activeInvite = connection.invite?.takeIf { tick < it.expires && pending == null }
    activeInvite?.let { invite ->
        val qr = remember(invite) {
            // Width and height 0 let the encoder choose the smallest matrix. The margin of four
            // modules per side is included in the matrix size. Keying on the invite re-encodes
            // only when a new invite is issued.
            QRCodeWriter().encode(invite.encode(), BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 4))
        }
        Canvas(Modifier.size(280.dp)) {
            drawRect(Color.White)
            // The matrix is square, so one cell size serves both axes. Example: a 560 px canvas
            // and a 29-module matrix give cells of about 19.3 px, drawn as fractional rectangles.
            val cell = size.minDimension / qr.width
            for (y in 0 until qr.height) for (x in 0 until qr.width) if (qr[x, y]) drawRect(
                Color.Black,
                Offset(x * cell, y * cell),
                Size(cell, cell),
            )
        }
        // Integer division rounds down: 12_400 ms left shows 12 seconds.
        Text(desktopText("devices.scan", ((invite.expires - tick) / 1000).coerceAtLeast(0)))
        Text(desktopText("devices.https", invite.host, invite.port))
        // Clears the invite both in the service state and on the connection, so the expired notice
        // is not shown afterwards.
        TextButton(
            onClick = {
                connection.service?.state?.cancelInvite()
                connection.invite = null
            },
        ) { Text(desktopText("devices.cancelInvite")) }
    }
    // Shown only when an invite was issued, has lapsed, and nothing is waiting or paired.
    if (connection.invite != null && activeInvite == null && pending == null && devices.isEmpty()) {
        Text(desktopText("devices.expired"))
    }
    // Once a request arrives, the invite is dropped so its QR code is not shown again after the
    // answer.
    LaunchedEffect(pending) { if (pending != null) connection.invite = null }
    pending?.let { device ->
        Text(desktopText("devices.request", device.name), style = MaterialTheme.typography.titleLarge)
        Text(desktopText("devices.verify", device.code), style = MaterialTheme.typography.headlineMedium)
        Text(desktopText("devices.verifyHint"))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Pending is cleared locally to hide the buttons at once; the next poll restores
            // whatever the state still reports.
            Button(onClick = {
                connection.service?.state?.approve()
                pending = null
            }) { Text(desktopText("devices.approve")) }
            OutlinedButton(onClick = {
                connection.service?.state?.reject()
                pending = null
            }) { Text(desktopText("devices.reject")) }
        }
    }
    Text(desktopText("devices.authorized"), style = MaterialTheme.typography.titleLarge)
    if (devices.isEmpty()) Text(desktopText("devices.none"))
    devices.forEachIndexed { index, device ->
        val service = connection.service!!
        // Held per device id and not refreshed by polling, which is why each folder action rereads
        // the entries itself.
        val folders = remember(device.id) { mutableStateOf(service.deviceFolders?.entries(device.id).orEmpty()) }
        Column(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The label's word is picked straight from the language code: "en" gets the first
                // word, every other code the second.
                Text(
                    "${if (LocalDesktopLanguage.current == "en") "Device" else "Dispositivo"} ${index + 1}: ${device.name}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                TextButton(onClick = { removingDevice = device }) { Text(desktopText("common.remove")) }
            }
            // Unchecking a folder opens this dialog instead of disabling it at once.
            val removingFolder = remember(device.id) { mutableStateOf<SharedFolder?>(null) }
            removingFolder.value?.let { folder ->
                AlertDialog(
                    onDismissRequest = { removingFolder.value = null },
                    confirmButton = {
                        TextButton(onClick = {
                            runCatching {
                                // Inside runCatching, a failure leaves the dialog open and puts
                                // the exception message in the shared error text.
                                service.deviceFolders?.enable(device.id, folder.key, false)
                                folders.value = service.deviceFolders?.entries(device.id).orEmpty()
                                removingFolder.value = null
                            }.onFailure { error = desktopTextFor(language, "devices.folderError", it.message.orEmpty()) }
                        }) { Text(desktopText("common.remove")) }
                    },
                    dismissButton = { TextButton(onClick = { removingFolder.value = null }) { Text(desktopText("common.cancel")) } },
                    title = { Text(desktopText("devices.removeShare")) },
                    text = { Text(desktopText("devices.removeShareMessage", folder.path)) },
                )
            }
            // Long.MAX_VALUE as the expiry marks a device remembered without a time limit.
            Text(
                if (device.expires == Long.MAX_VALUE) desktopText("devices.remembered")
                else desktopText("devices.rememberHint"),
                style = MaterialTheme.typography.bodySmall,
            )
            if (folders.value.isEmpty()) Text(desktopText("devices.noFolders"))
            folders.value.forEach { folder ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(Modifier.weight(1f).padding(top = 10.dp)) {
                        Text(folder.path)
                        if (!folder.available) Text(desktopText("devices.diskUnavailable"), style = MaterialTheme.typography.bodySmall)
                    }
                    // Re-enabling takes effect without confirmation. Its failure message carries
                    // an empty detail instead of the exception text.
                    Checkbox(
                        folder.enabled,
                        onCheckedChange = {
                            if (!it) removingFolder.value = folder else runCatching {
                                service.deviceFolders?.enable(device.id, folder.key, true)
                                folders.value = service.deviceFolders?.entries(device.id).orEmpty()
                            }.onFailure { error = desktopTextFor(language, "devices.folderError", "") }
                        },
                    )
                }
            }
            // Per-device flag for the dialog that lists the computer's volumes.
            val chooseDrive = remember(device.id) { mutableStateOf(false) }
            if (chooseDrive.value) {
                AlertDialog(
                    onDismissRequest = { chooseDrive.value = false },
                    confirmButton = { TextButton(onClick = { chooseDrive.value = false }) { Text(desktopText("common.cancel")) } },
                    title = { Text(desktopText("devices.shareDriveTitle", device.name)) },
                    text = {
                        Column {
                            Text(desktopText("devices.shareDriveHelp"))
                            // Called on each composition of the dialog, so the list follows
                            // volumes present at that moment.
                            computerVolumes().forEach { volume ->
                                TextButton(onClick = {
                                    runCatching {
                                        service.deviceFolders?.add(device.id, volume)
                                        folders.value = service.deviceFolders?.entries(device.id).orEmpty()
                                        chooseDrive.value = false
                                    }.onFailure { throwable -> error = desktopTextFor(language, "devices.folderError", throwable.message.orEmpty()) }
                                }) {
                                    // Long volume names are cut to one line with an ellipsis.
                                    Text(volume.toString(), Modifier.fillMaxWidth(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    },
                )
            }
            OutlinedButton(onClick = { chooseDrive.value = true }) { Text(desktopText("devices.shareDriveButton")) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chooser is a modal Swing dialog with no parent window. The call returns only
                // after the user closes it, and nothing is added unless a directory was approved.
                Button(onClick = {
                    val chooser = JFileChooser().apply {
                        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                        dialogTitle = desktopTextFor(language, "devices.shareDriveTitle", device.name)
                        preferredSize = Dimension(1280, 820)
                    }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) runCatching {
                        service.deviceFolders?.add(device.id, chooser.selectedFile.toPath())
                        folders.value = service.deviceFolders?.entries(device.id).orEmpty()
                    }.onFailure { error = desktopTextFor(language, "devices.folderError", it.message.orEmpty()) }
                }) { Text(desktopText("devices.shareFolder")) }
            }
        }
    }
    // Closes the service and clears the invite and local lists so the screen returns to the
    // address picker at once. Clearing the service also restarts the polling effect.
    if (connection.service != null) OutlinedButton(onClick = {
        connection.service?.close()
        connection.service = null
        connection.invite = null
        devices = emptyList()
        pending = null
    }) { Text(desktopText("devices.closeSession")) }
    Text(desktopText("devices.rememberInfo"), style = MaterialTheme.typography.bodySmall)
}
