/*
 * Polls the pairing service's incoming transfer list every 150 ms and draws it as a card with a
 * heading and a scrollable list of transfers, each with a progress bar, a byte count and a status
 * line. When the desktop language is "en", known Italian name and status prefixes are shown in
 * English. Once no transfer is running, the service's list is dismissed after four seconds or when
 * OK is pressed. An empty list draws nothing. bytesLabel turns the byte counts into B, KB or MB
 * using 1024-based units.
 */
package com.calnevan.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Mostra in tempo reale i trasferimenti del servizio di abbinamento. */
@Composable
fun IncomingTransferPopup(service: PairingService?) {
    // The state is keyed on service, so switching to another service starts again from an empty
    // list until the next poll fills it.
    var transfers by remember(service) { mutableStateOf(emptyList<IncomingTransfer>()) }
    LaunchedEffect(service) {
        // The loop runs until the effect is cancelled, which happens when service changes or the
        // popup leaves composition. With a null service the loop never runs and transfers stays
        // empty.
        while (service != null) {
            transfers = service.incoming.snapshot()
            delay(150L)
        }
    }
    // Returning early also removes the auto-dismiss effect below from composition, which cancels
    // any countdown still waiting.
    if (transfers.isEmpty()) return
    // Only the exact value "en" selects English; any other value shows the Italian text unchanged.
    val english = LocalDesktopLanguage.current == "en"
    val active = transfers.any { !it.finished }
    // Keying the effect on the id list restarts the four-second countdown whenever a transfer is
    // added or removed.
    val completionSignature = transfers.map { it.id }
    // If a transfer becomes active again, the key change cancels a pending delay before dismiss is
    // called.
    LaunchedEffect(service, completionSignature, active) {
        if (!active) {
            // Il pannello resta visibile per alcuni secondi.
            delay(4_000L)
            service?.incoming?.dismiss()
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    if (english) {
                        if (active) "Operations in progress" else "Operations completed"
                    } else if (active) "Operazioni in corso" else "Operazioni terminate",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (!active) {
                    // Clearing the local list hides the card at once. The next poll then shows
                    // whatever the service still holds after dismiss.
                    TextButton(onClick = {
                        service?.incoming?.dismiss()
                        transfers = emptyList()
                    }) { Text("OK ✓") }
                }
            }
            // The list grows up to 400 dp tall and scrolls beyond that, so many transfers cannot
            // push the card off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                transfers.forEach { transfer ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        val displayName = if (english) {
                            when {
                                // Only prefixes are rewritten, so any suffix such as a file name
                                // is kept. Upload and Download names pass through unchanged, the
                                // same as the else branch.
                                transfer.name.startsWith("Backup PC") -> transfer.name.replaceFirst("Backup PC", "PC backup")
                                transfer.name.startsWith("Upload") -> transfer.name
                                transfer.name.startsWith("Download") -> transfer.name
                                transfer.name.startsWith("Invio al telefono") -> transfer.name.replaceFirst("Invio al telefono", "Send to phone")
                                else -> transfer.name
                            }
                        } else transfer.name
                        Text(
                            displayName,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Finished transfers show no bar, only their byte text and status.
                        if (!transfer.finished) {
                            val total = transfer.total
                            // A known positive total gives a determinate bar, e.g. 512 of 2048
                            // bytes gives 0.25. coerceIn caps an over-reported count at a full
                            // bar. A null or zero total gives an indeterminate bar instead.
                            if (total != null && total > 0L) {
                                LinearProgressIndicator(
                                    progress = (transfer.received.toFloat() / total.toFloat()).coerceIn(0f, 1f),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            } else {
                                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            }
                        }
                        val total = transfer.total
                        // Integer division truncates the percentage, so 999 of 1000 bytes shows
                        // 99%. For example, 3145728 of 6291456 bytes shows "50% · 3.0 MB / 6.0
                        // MB".
                        Text(
                            if (total != null && total > 0L) {
                                "${(transfer.received * 100 / total).coerceIn(0L, 100L)}% · ${transfer.received.bytesLabel()} / ${total.bytesLabel()}"
                            } else {
                                transfer.received.bytesLabel()
                            },
                        )
                        // The first matching prefix wins. The Italian branch rewrites only the two
                        // completion statuses and shows every other status as it arrives.
                        val status = if (english) {
                            when {
                                transfer.status.startsWith("Preparazione backup") -> "Preparing backup…"
                                transfer.status.startsWith("Preparazione download") -> "Preparing download…"
                                transfer.status.startsWith("Ricezione dal telefono") -> "Receiving from phone…"
                                transfer.status.startsWith("Invio al telefono") -> "Sending to phone…"
                                transfer.status.startsWith("Invio autorizzato") -> "Sending to authorized phone folder…"
                                transfer.status.startsWith("Completato") -> "OK · Verified copy"
                                transfer.status.startsWith("Download inviato") -> "OK · Server completed sending"
                                transfer.status.startsWith("Ricezione interrotta") -> "Receive interrupted or failed"
                                transfer.status.startsWith("Compressione") -> transfer.status.replaceFirst("Compressione", "Compressing")
                                transfer.status.startsWith("Verifica") -> transfer.status.replaceFirst("Verifica", "Verifying")
                                transfer.status.startsWith("Backup verificato") -> transfer.status.replaceFirst("Backup verificato", "Backup verified")
                                transfer.status.startsWith("Operazione completata") -> "Operation completed"
                                transfer.status.startsWith("Operazione interrotta o non riuscita") -> "Operation interrupted or failed. The phone can retry the download."
                                else -> transfer.status
                            }
                        } else {
                            when {
                                transfer.status.startsWith("Completato") -> "OK · Copia verificata"
                                transfer.status.startsWith("Download inviato") -> "OK · Invio completato dal server"
                                else -> transfer.status
                            }
                        }
                        Text(status, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * 1_048_576 is 1024 × 1024. For example, 1536 gives "1.5 KB" and 1023 gives "1023 B". format uses
 * the default locale, so the decimal separator can be a comma.
 */
internal fun Long.bytesLabel(): String = when {
    this >= 1_048_576 -> "%.1f MB".format(this / 1_048_576.0)
    this >= 1024 -> "%.1f KB".format(this / 1024.0)
    else -> "$this B"
}
