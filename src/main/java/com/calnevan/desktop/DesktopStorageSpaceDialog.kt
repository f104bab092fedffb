/*
 * Polls the service every 250 ms for a storage-space prompt that a transfer is blocked on, and
 * shows it as a dialog. Answering completes the prompt's future with the choice. It also clears
 * the local state, so the dialog closes at once instead of waiting for the next poll.
 */
package com.calnevan.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * Shows the storage-space prompt a transfer is waiting on. Going on (answer true) is offered only
 * when the prompt allows forcing; Cancel, or closing the dialog, answers false.
 */
@Composable
fun DesktopStorageSpaceDialog(service: PairingService?) {
    // Keyed on service, so switching to another service starts with no prompt shown.
    var prompt by remember(service) { mutableStateOf<DesktopSpacePrompt?>(null) }
    // Each tick replaces prompt with whatever the service has pending, so a prompt that is no
    // longer pending disappears within 250 ms. A null service never starts the loop, and the loop
    // ends when the effect is cancelled.
    LaunchedEffect(service) { while (service != null) { prompt = service.storageSpace.pending(); delay(250) } }
    prompt?.let { current ->
        val answer = { proceed: Boolean -> current.answer.complete(proceed); prompt = null }
        // When forcing isn't allowed, Cancel is the only button and takes the confirm slot,
        // because AlertDialog's confirmButton is a required parameter.
        val cancel = @Composable { TextButton(onClick = { answer(false) }) { Text(desktopText("common.cancel")) } }
        AlertDialog(
            onDismissRequest = { answer(false) },
            title = { Text(desktopText("storage.title")) },
            text = { Text(desktopText(if (current.canForce) "storage.warn" else "storage.full", current.name, current.size.bytesLabel(), current.available.bytesLabel())) },
            confirmButton = { if (current.canForce) TextButton(onClick = { answer(true) }) { Text(desktopText("storage.continue")) } else cancel() },
            dismissButton = if (current.canForce) cancel else null,
        )
    }
}
