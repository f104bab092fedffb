/*
 * Shows one page of a phone folder listing for a paired device and lets the user choose entries to
 * pull onto the desktop. SendToPhoneContent keeps no state of its own: its delegated properties
 * read and write MutableState objects passed in, so folder, selection, error and preview changes
 * reach whoever owns those states. Navigation goes through browseFolder, which only asks the phone
 * for a listing; Content renders whatever listing service.phoneAccess holds for the device once
 * its folderId matches the selected folder. The send button hands the selected paths to
 * service.phoneReceives.request, and the small composables at the end draw icon-and-text labels.
 */
package com.calnevan.desktop

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * connected, receive and language are fixed for this instance, while each MutableState parameter
 * is shared with the caller through the delegated properties below, so writes here show up
 * wherever those states are read.
 */
private class SendToPhoneContent(
    private val service: PairingService,
    private val device: ConnectedDevice,
    private val connected: Boolean,
    selectedFolderState: MutableState<String?>,
    private val receive: PhoneReceiveJob?,
    selectedEntriesState: MutableState<Set<String>>,
    private val language: String,
    previewLoadingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    errorState: MutableState<String?>,
    previewNameState: MutableState<String?>,
    previewImageState: MutableState<ImageBitmap?>,
) {
    /**
     * Setting selectedFolder to null is how this screen leaves the folder; the retry button, a
     * successful send and the clear button all do it.
     */
    private var selectedFolder by selectedFolderState
    /**
     * Holds entry paths, not entry objects, and is emptied around every browse request (root,
     * crumbs, refresh, opening a folder and paging) so a selection never carries over to another
     * page or path.
     */
    private var selectedEntries by selectedEntriesState
    /**
     * previewLoading is true from a preview click until loadPhonePreview returns or throws;
     * previewName and previewImage are only written on success.
     */
    private var previewLoading by previewLoadingState
    /**
     * Set on failed listing requests, missing permission, failed previews and failed send
     * requests; only pressing send clears it.
     */
    private var error by errorState
    private var previewName by previewNameState
    private var previewImage by previewImageState

    // Entries are the listing's PhoneEntry rows; what the rows show beyond the phone's fields is
    // read from the receive job, the folder's grant and the file name.
    private val PhoneEntry.loading get() = receive?.let { it.status in listOf("pending", "receiving") && path in it.paths } == true
    /**
     * denied does not look at the entry itself: it is true for every row when the device's folder
     * list has no enabled folder whose id equals selectedFolder, and false for every row
     * otherwise.
     */
    private val PhoneEntry.denied get() = service.phoneAccess.folders(device.id).none { it.id == selectedFolder && it.enabled }
    /**
     * Because selectable is the negation of denied, all rows of one listing are selectable
     * together or none are.
     */
    private val PhoneEntry.selectable get() = !denied
    /**
     * The kind comes from the text after the last dot, lowercased; a name with no dot gives an
     * empty extension and so "file". For "IMG_01.JPG" the extension is "jpg" and the kind is
     * "image".
     */
    private val PhoneEntry.mediaKind get() = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg", "png", "webp", "gif", "bmp" -> "image"
        "mp4", "mkv", "webm", "mov", "3gp", "avi" -> "video"
        "mp3", "m4a", "aac", "ogg", "opus", "flac", "wav" -> "audio"
        "pdf", "txt", "doc", "docx", "odt", "rtf", "xls", "xlsx", "ods", "csv", "ppt", "pptx", "odp" -> "document"
        else -> "file"
    }

    // Asks the phone for one page of a path inside the selected folder; the listing shows once
    // the phone answers.
    private fun browseFolder(folder: String, path: String, offset: Int) {
        // A throwing request is turned into a readable message in error; no listing state is
        // touched here, so the screen keeps showing what it had until the phone answers.
        runCatching { service.phoneAccess.requestListing(device.id, folder, path, offset) }.onFailure { error = desktopErrorMessage(it) }
    }

    /**
     * Draws, top to bottom, an offline warning, the breadcrumb bar with refresh, the sortable
     * column headers, the entry list, paging buttons, and the send and clear buttons.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Sort column and direction live in remember inside this Column, so they survive
            // recomposition of Content but are not part of the shared states.
            var sortColumn by remember { mutableStateOf("name") }
            var descending by remember { mutableStateOf(false) }
            // A listing for a different folder counts as not loaded, so a late answer for an
            // earlier folder is never shown under the newly selected one.
            val listing = service.phoneAccess.listing(device.id)?.takeIf {
                it.folderId == selectedFolder
            }
            // Offline does not hide the listing; it only disables the buttons and row clicks that
            // take connected as their enabled flag.
            if (!connected) {
                Text(desktopText("phone.offline"), color = MaterialTheme.colorScheme.error)
            }
            // Until a matching listing arrives only a spinner and a retry button show; retry
            // clears selectedFolder rather than re-requesting, and return@Column skips the rest of
            // the layout.
            if (listing == null) {
                Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(desktopText("phone.loading"))
                }
                TextButton(onClick = { selectedFolder = null }) { RetryLabel(language) }
                return@Column
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = { selectedEntries = emptySet(); browseFolder(listing.folderId, "", 0) },
                        enabled = connected,
                    ) { FolderPartLabel(desktopText("phone.root")) }
                    // Empty segments are dropped, so a leading, trailing or doubled slash adds no
                    // crumb; an empty path gives no crumbs beyond the root.
                    val parts = listing.path.split('/').filter(String::isNotEmpty)
                    parts.forEachIndexed { index, part ->
                        Text("/")
                        // Each crumb browses the path up to and including itself. Index 1 of
                        // ["DCIM", "Camera"] targets "DCIM/Camera", while the root crumb uses
                        // the empty path.
                        TextButton(
                            onClick = {
                                val target = parts.take(index + 1).joinToString("/")
                                selectedEntries = emptySet()
                                browseFolder(listing.folderId, target, 0)
                            },
                            enabled = connected,
                        ) { FolderPartLabel(part) }
                    }
                }
                // Refresh asks again for the same path and offset, so the current page is kept.
                TextButton(
                    onClick = { browseFolder(listing.folderId, listing.path, listing.offset); selectedEntries = emptySet() },
                    enabled = connected,
                ) { RefreshLabel(language) }
            }
            // The error flag comes from the listing itself and is shown above whatever entries it
            // carries.
            if (listing.error) {
                Text(desktopText("phone.listError"), color = MaterialTheme.colorScheme.error)
            }
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(48.dp))
                // Pressing the active column flips the direction; pressing another column switches
                // to it in ascending order. Only the name header draws a direction arrow.
                TextButton(onClick = { if (sortColumn == "name") descending = !descending else { sortColumn = "name"; descending = false } }, modifier = Modifier.weight(1f)) {
                    SortNameLabel(language)
                    if (sortColumn == "name") SortDirectionLabel(language, descending)
                }
                TextButton(onClick = { if (sortColumn == "modified") descending = !descending else { sortColumn = "modified"; descending = false } }, modifier = Modifier.width(170.dp)) {
                    SortModifiedLabel(language)
                }
                TextButton(onClick = { if (sortColumn == "size") descending = !descending else { sortColumn = "size"; descending = false } }, modifier = Modifier.width(130.dp)) {
                    SortSizeLabel(language)
                }
                Spacer(Modifier.width(130.dp))
            }
            val lazyListState = rememberLazyListState()
            // Keyed on listing.id, so each newly arrived listing starts scrolled to the top while
            // recompositions of the same listing keep the scroll position.
            LaunchedEffect(listing.id) { lazyListState.scrollToItem(0) }
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // Names compare case-insensitively, so "b.txt" sorts before "C.txt"; modified and
                // size compare as numbers.
                val base = when (sortColumn) {
                    "modified" -> compareBy<PhoneEntry> { it.modified }
                    "size" -> compareBy<PhoneEntry> { it.size }
                    else -> compareBy<PhoneEntry, String>(String.CASE_INSENSITIVE_ORDER, PhoneEntry::name)
                }
                // Reversal applies only to the chosen column, not to the directory grouping added
                // next.
                val sorted = if (descending) base.reversed() else base
                // false sorts before true, and !directory is false for folders, so folders come
                // first in either direction. Sorting by size descending still lists every folder
                // above every file, each group ordered largest first.
                val ordered = listing.entries.sortedWith(compareBy<PhoneEntry> { !it.directory }.then(sorted))
                LazyColumn(Modifier.fillMaxSize().padding(end = 14.dp), state = lazyListState) {
                // Entry paths are the list keys and must be unique within a listing, because
                // LazyColumn rejects duplicate keys.
                items(ordered, key = { entry -> entry.path }) { entry ->
                    val selected = entry.path in selectedEntries
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface)
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
                            .clickable(enabled = connected) {
                                // Branches are tried in order and only the first match runs:
                                // loading rows ignore clicks, denied rows report a fixed
                                // permission message, folders open with the selection cleared, and
                                // remaining selectable rows toggle their path.
                                when {
                                    entry.loading -> Unit
                                    entry.denied -> error = if (language == "en") "Permission missing" else "Permesso mancante"
                                    entry.directory -> {
                                        selectedEntries = emptySet()
                                        browseFolder(listing.folderId, entry.path, 0)
                                    }
                                    // Toggling builds a new set rather than mutating, so the state
                                    // write triggers recomposition; clicking a selected path
                                    // removes it, clicking an unselected one adds it.
                                    entry.selectable -> selectedEntries = if (entry.path in selectedEntries) selectedEntries - entry.path else selectedEntries + entry.path
                                    entry.mediaKind == "image" -> {
                                        previewLoading = true
                                        // The preview loads in the given scope; previewLoading is
                                        // cleared before the result is inspected, so the flag
                                        // drops on success and on failure alike.
                                        scope.launch {
                                            val response = runCatching { loadPhonePreview(service, device, listing.folderId, entry, language) }
                                            previewLoading = false
                                            if (response.isSuccess) {
                                                previewName = entry.name
                                                previewImage = response.getOrNull()
                                            } else {
                                                error = response.exceptionOrNull()?.localizedMessage
                                            }
                                        }
                                    }
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onCheckedChange null the checkbox only displays the selection; it
                        // is also disabled while offline.
                        Checkbox(
                            checked = selected,
                            onCheckedChange = if (entry.selectable) {
                                { selectedEntries = if (entry.path in selectedEntries) selectedEntries - entry.path else selectedEntries + entry.path }
                            } else {
                                null
                            },
                            enabled = connected && entry.selectable,
                        )
                        // Folders are tested first, so a directory whose name ends in ".jpg" still
                        // shows the folder glyph.
                        Text(when { entry.directory -> "folder"; entry.mediaKind == "image" -> "photo"; entry.mediaKind == "video" -> "movie"; entry.mediaKind == "audio" -> "music_note"; entry.mediaKind == "document" -> "description"; else -> "insert_drive_file" }, fontFamily = MaterialSymbols)
                        Text(entry.name, Modifier.weight(1f), fontWeight = if (entry.directory) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            if (entry.modified > 0L) {
                                // A zero or negative modified value shows "-"; otherwise Date
                                // reads it as milliseconds since the epoch and the pattern is
                                // formatted with US or Italian locale depending on language.
                                SimpleDateFormat("yyyy-MM-dd HH:mm", if (language == "en") Locale.US else Locale.ITALY)
                                    .format(Date(entry.modified))
                            } else {
                                "-"
                            },
                            Modifier.width(170.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            when {
                                entry.directory -> desktopText("phone.folder")
                                // Sizes step by 1024 with the same bounds used as divisors. For
                                // 1,572,864 bytes the value is at least 1,048,576 but below
                                // 1,073,741,824, so it prints 1572864 / 1048576 = 1.5 MB;
                                // String.format uses the JVM default locale, so the decimal mark
                                // may be a comma.
                                entry.size <= 0 -> "-"
                                entry.size < 1024 -> "${entry.size} B"
                                entry.size < 1_024L * 1_024L -> "${"%.1f".format(entry.size / 1024.0)} KB"
                                entry.size < 1_024L * 1_024L * 1_024L -> "${"%.1f".format(entry.size / 1_048_576.0)} MB"
                                else -> "${"%.2f".format(entry.size / 1_073_741_824.0)} GB"
                            },
                            Modifier.width(130.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The action column shows a spinner while the entry is being received, a
                        // select or deselect toggle for selectable rows, and the no-permission
                        // text when nothing earlier matches.
                        when {
                            entry.loading -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            entry.selectable -> TextButton(onClick = { selectedEntries = if (entry.path in selectedEntries) selectedEntries - entry.path else selectedEntries + entry.path }, enabled = connected) {
                                PhoneActionLabel(desktopText(if (selected) "phone.deselect" else "phone.select"), if (selected) Icons.Filled.CheckCircle else Icons.Filled.Add)
                            }
                            entry.mediaKind == "image" -> TextButton(onClick = {
                                previewLoading = true; scope.launch {
                                    val result = runCatching { loadPhonePreview(service, device, listing.folderId, entry, language) }
                                    previewLoading = false
                                    if (result.isSuccess) { previewName = entry.name; previewImage = result.getOrNull() } else error = result.exceptionOrNull()?.localizedMessage
                                }
                            }, enabled = connected && !entry.loading) { Icon(Icons.Filled.Photo, null); Spacer(Modifier.width(6.dp)); Text(desktopText("phone.preview")) }
                            else -> Text(desktopText("phone.noPermission"))
                        }
                    }
                }
                }
                // The scrollbar shares lazyListState with the list, so dragging it scrolls the
                // same items.
                VerticalScrollbar(adapter = rememberScrollbarAdapter(lazyListState), modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
                // The empty-folder text only appears when the listing reports no error, so a
                // failed listing shows just the error line.
                if (listing.entries.isEmpty() && !listing.error) Text(if (language == "en") "Empty folder" else "Cartella vuota", Modifier.align(Alignment.Center))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Paging moves by PAGE_SIZE from the listing's offset; previous appears only past
                // the first page and next only when the phone reported more entries.
                if (listing.offset > 0) TextButton({ browseFolder(listing.folderId, listing.path, listing.offset - PAGE_SIZE); selectedEntries = emptySet() }) { PreviousPageLabel() }
                if (listing.more) TextButton({ browseFolder(listing.folderId, listing.path, listing.offset + PAGE_SIZE); selectedEntries = emptySet() }) { NextPageLabel() }
            }
            // Sending is blocked while the receive job is pending or receiving, whatever paths it
            // holds; with no job the status is null, which is not in the list, so sending is
            // allowed.
            val canSend = connected && selectedEntries.isNotEmpty() && receive?.status !in listOf("pending", "receiving")
            Button(
                onClick = {
                    val requested = selectedEntries
                    error = null
                    val result = runCatching {
                        // The phone is asked for the chosen paths within the listing's folder, in
                        // the set's iteration order.
                        service.phoneReceives.request(device, listing.folderId, requested.toList())
                    }
                    if (result.isSuccess) {
                        // On success both folder and selection are cleared so the screen leaves
                        // this listing; on failure they stay so the user can retry.
                        selectedFolder = null
                        selectedEntries = emptySet()
                    } else {
                        error = result.exceptionOrNull()?.localizedMessage
                    }
                },
                enabled = canSend,
            ) {
                Text(desktopText("phone.send"))
            }
            // Clear drops the folder choice and selection together without sending anything.
            TextButton(onClick = { selectedFolder = null; selectedEntries = emptySet() }) { ClearLabel(language) }
        }
    }
}

// The icon font: ligature names such as "folder" or "photo" draw their icons.
private val MaterialSymbols = FontFamily(Font("fonts/MaterialSymbols.ttf"))

/**
 * Puts the folder glyph from MaterialSymbols before a crumb's text; the root crumb passes the
 * localized root label and the others their path segment.
 */
@Composable
private fun FolderPartLabel(label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("folder", fontFamily = MaterialSymbols, fontSize = 17.sp)
        Text(label)
    }
}

/**
 * language "en" gives English text and any other value gives Italian, the same rule the other
 * labels follow.
 */
@Composable
private fun RetryLabel(language: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.Refresh, null, Modifier.size(15.dp))
        Text(if (language == "en") "Retry" else "Riprova")
    }
}

/**
 * Shares the refresh icon with RetryLabel; only the text differs.
 */
@Composable
private fun RefreshLabel(language: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.Refresh, null, Modifier.size(15.dp))
        Text(if (language == "en") "Refresh" else "Riaggiorna")
    }
}

/**
 * The three sort header labels pair an icon with the column title at the same 15 dp icon size.
 */
@Composable
private fun SortNameLabel(language: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.SortByAlpha, null, Modifier.size(15.dp))
        Text(if (language == "en") "Name" else "Nome")
    }
}

@Composable
private fun SortModifiedLabel(language: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.Schedule, null, Modifier.size(15.dp))
        Text(if (language == "en") "Modified" else "Modificato")
    }
}

@Composable
private fun SortSizeLabel(language: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.Storage, null, Modifier.size(15.dp))
        Text(if (language == "en") "Size" else "Dimensione")
    }
}

/**
 * Draws just an arrow: down when descending, up when ascending.
 */
@Composable
private fun SortDirectionLabel(language: String, descending: Boolean) {
    Icon(
        if (descending) Icons.Filled.ArrowDownward else Icons.Filled.ArrowUpward,
        null,
        Modifier.size(15.dp),
    )
}

/**
 * Used by the select toggle, which passes a check icon for selected rows and a plus icon
 * otherwise.
 */
@Composable
private fun PhoneActionLabel(label: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon, null, Modifier.size(15.dp))
        Text(label)
    }
}

/**
 * Shown only when the listing's offset is above zero.
 */
@Composable
private fun PreviousPageLabel() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.ArrowUpward, null, Modifier.size(15.dp))
        // This label reads LocalDesktopLanguage, not a language passed in by the caller.
        Text(if (LocalDesktopLanguage.current == "en") "Previous 500" else "500 precedenti")
    }
}

/**
 * Shown only when the listing reports more entries; like PreviousPageLabel it picks its text from
 * LocalDesktopLanguage.
 */
@Composable
private fun NextPageLabel() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.ArrowDownward, null, Modifier.size(15.dp))
        Text(if (LocalDesktopLanguage.current == "en") "Next 500" else "500 successivi")
    }
}

/**
 * Label for the button that clears the folder choice and selection.
 */
@Composable
private fun ClearLabel(language: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.Close, null, Modifier.size(15.dp))
        Text(if (language == "en") "Clear" else "Azzera")
    }
}
