/*
 * Renders one row of a phone file listing in a Compose lazy list: a selection checkbox, the entry
 * name (a folder button or a file label), the modification date, the size and, for small image
 * files, a preview button. Selection, the chosen folder, preview state and errors live in
 * MutableState holders passed to the constructor. Each change made here replaces a holder's value
 * rather than mutating it, so the change reaches whatever else reads that holder. The preview
 * button launches a coroutine in the given scope that loads the image through the pairing service
 * and clears the loading flag when it ends.
 */
package com.calnevan.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carries the full listing plus the shared state holders, so invoke can draw any row from its
 * index alone.
 */
private class SendToPhoneItemContent(
    private val items: List<PhoneEntry>,
    private val connected: Boolean,
    private val selectedEntries: MutableState<Set<String>>,
    private val service: PairingService,
    private val device: ConnectedDevice,
    private val selectedFolder: MutableState<String?>,
    private val receive: PhoneReceiveJob?,
    private val previewLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val language: String,
    private val previewName: MutableState<String?>,
    private val previewImage: MutableState<ImageBitmap?>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise this lookup throws.
        val entry = items[index]
        Column {
            Row(modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = selectedEntries.value.contains(entry.path),
                    onCheckedChange = {
                        selectedEntries.value = if (it) {
                            // Builds a new set instead of mutating the old one, so the assignment
                            // triggers recomposition; adding a path already present leaves the set
                            // unchanged.
                            selectedEntries.value + entry.path
                        } else {
                            selectedEntries.value - entry.path
                        }
                    }
                )
                if (entry.directory) {
                    TextButton(
                        onClick = {
                            selectedFolder.value = entry.path
                            // The folder's children are the listed items whose parent path is its path.
                            selectedEntries.value = items.filter { child -> child.path.substringBeforeLast('/', "") == entry.path }.map { child -> child.path }.toSet()
                            if (selectedEntries.value.isEmpty()) {
                                // A folder with no listed children ends up selected on its own, so
                                // the selection is never empty after a folder click. For example,
                                // "/DCIM" with items "/DCIM/a.jpg" and "/DCIM/b.png" selects both
                                // files, while "/Empty" with no children selects "/Empty".
                                selectedEntries.value = setOf(entry.path)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = connected
                    ) {
                        Text("📁 ${entry.name}")
                    }
                } else {
                    Text(
                        text = "📄 ${entry.name}",
                        modifier = Modifier.weight(1f).padding(start = 12.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                
                // The value is treated as epoch milliseconds, and zero or negative values show a
                // dash. A new formatter is built on each composition and uses the default locale
                // and time zone.
                val dateStr = if (entry.modified > 0) {
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
                    sdf.format(Date(entry.modified))
                } else {
                    "—"
                }
                Text(
                    text = dateStr,
                    modifier = Modifier.width(170.dp),
                    style = MaterialTheme.typography.bodySmall
                )

                // Integer division truncates, so 1536 bytes shows "1 KB" and 5,000,000 bytes shows
                // "4 MB".
                val sizeStr = if (entry.directory) {
                    "—"
                } else if (entry.size < 1024) {
                    "${entry.size} B"
                } else if (entry.size < 1024 * 1024) {
                    "${entry.size / 1024} KB"
                } else {
                    "${entry.size / (1024 * 1024)} MB"
                }
                Text(
                    text = sizeStr,
                    modifier = Modifier.width(130.dp),
                    style = MaterialTheme.typography.bodySmall
                )

                // The fixed width keeps the column aligned even when no preview button is drawn.
                Box(modifier = Modifier.width(130.dp)) {
                    // Preview is offered only for common image types up to 20 MB
                    val extList = listOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
                    // A name without a dot gives an empty extension and gets no preview; "IMG.JPG"
                    // yields "jpg".
                    val ext = entry.name.substringAfterLast('.', "").lowercase()
                    if (ext in extList && entry.size <= 20L * 1024 * 1024) {
                        // The button stays disabled while a preview loads and while a receive job
                        // reports "pending" or "receiving"; a null job does not block it.
                        TextButton(
                            onClick = {
                                previewLoading.value = true
                                scope.launch {
                                    try {
                                        // The name is stored before loading starts, so it is
                                        // already set if the load fails.
                                        previewName.value = entry.name
                                        // Reads the folder selected at the time the coroutine
                                        // runs, not at the time the row was drawn.
                                        previewImage.value = loadPhonePreview(service, device, selectedFolder.value, entry, language)
                                    } catch (ex: Exception) {
                                        error.value = desktopErrorMessage(ex)
                                    } finally {
                                        // Runs on success and on failure alike, so the button is
                                        // enabled again after an error.
                                        previewLoading.value = false
                                    }
                                }
                            },
                            enabled = connected && !previewLoading.value && (receive?.status !in listOf("pending", "receiving"))
                        ) {
                            Text(
                                text = language.let {
                                    val l = it.lowercase()
                                    // German gets a fixed label; every other language goes through
                                    // localizedMessage.
                                    if (l.startsWith("de")) "Voransicht" else localizedMessage(it, "Preview", "Anteprima")
                                }
                            )
                        }
                    }
                }
            }
            // Separates this row from the next.
            Divider()
        }
    }
}
