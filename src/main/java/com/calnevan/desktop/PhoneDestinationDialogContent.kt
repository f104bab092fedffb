/*
 * Renders the dialog body for choosing where on a phone the selected items are sent. The left side
 * lists the authorized write roots, and the right side is a paged browser of subfolders under the
 * chosen root, with breadcrumbs above it. The caller owns the folder, path, offset and failed
 * state, and this code only reads or writes them. The listing shown is whatever the caller passes
 * in, and a null listing means it has not arrived yet. Send hands the current root id and relative
 * path to onSend.
 */
package com.calnevan.desktop

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The en flag switches every string between English and Italian. The failed flag is read here but
 * never set. The online, allowed and listing inputs decide between the spinner, the error text and
 * the send button.
 */
@Composable
internal fun PhoneDestinationDialogContent(
    en: Boolean,
    selection: PhoneSendSelection,
    destinationLabel: String,
    roots: List<PhoneFolder>,
    folder: MutableState<String>,
    path: MutableState<String>,
    offset: MutableIntState,
    online: Boolean,
    allowed: Boolean,
    listing: PhoneListing?,
    failed: MutableState<Boolean>,
    onClose: () -> Unit,
    onSend: (String, String) -> Unit
) = Column(
    Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
) {
    Text(
        if (en) "Choose the destination on ${selection.device.name}"
        else "Scegli la destinazione su ${selection.device.name}",
        style = MaterialTheme.typography.headlineSmall
    )
    Text(
        if (en) "${selection.paths.size} selected items. Files keep their original names."
        else "${selection.paths.size} elementi selezionati. I file mantengono il nome originale."
    )
    // Weight 1f gives this row all the height left over, so the heading, footnote and button row
    // stay visible however long the lists get.
    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.width(300.dp), verticalArrangement = Arrangement.Top) {
            Text(
                if (en) "Authorized write folders" else "Cartelle autorizzate alla scrittura",
                style = MaterialTheme.typography.titleMedium
            )
            val state = rememberLazyListState()
            // The roots list scrolls but, unlike the listing, has no visible scrollbar.
            LazyColumn(state = state, content = RootFoldersContent(roots, folder, path, offset))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty path means the root itself. For example, label "DCIM" with path "a/b" shows
            // "DCIM/a/b", while an empty path shows just "DCIM".
            Text(
                if (en) "Destination: $destinationLabel${if (path.value.isEmpty()) "" else "/${path.value}"}"
                else "Destinazione: $destinationLabel${if (path.value.isEmpty()) "" else "/${path.value}"}",
                style = MaterialTheme.typography.titleMedium
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The root crumb clears the path and returns to the first page.
                TextButton({ path.value = ""; offset.intValue = 0 }) { Text(destinationLabel) }
                // Blank segments are dropped, so leading, trailing or doubled slashes never
                // produce empty crumbs.
                val parts = path.value.split('/').filter(String::isNotBlank)
                parts.forEachIndexed { index, name ->
                    Text("/")
                    TextButton({
                        // Clicking crumb index 1 of "a/b/c" keeps the first two parts and sets the
                        // path to "a/b". The offset also resets, because the page count belongs to
                        // the old folder.
                        path.value = parts.take(index + 1).joinToString("/"); offset.intValue = 0
                    }) { Text(name) }
                }
            }
            // Any one of these conditions shows the error. A listing that is merely null (still
            // loading) does not.
            if (!online || !allowed || failed.value || listing?.error == true) {
                Text(
                    if (en) "Destination unavailable. Check the connection and phone permissions."
                    else "Destinazione non disponibile. Verifica connessione e permessi sul telefono.",
                    color = MaterialTheme.colorScheme.error
                )
            }
            val state = rememberLazyListState()
            // Keyed on the listing id, so each new page or folder scrolls back to the top. A
            // recomposition with the same id keeps the scroll position.
            LaunchedEffect(listing?.id) { state.scrollToItem(0) }
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The spinner shows only while nothing has loaded and no failure is known.
                // Otherwise the list is drawn, and it stays empty for a null or error listing.
                if (listing == null && allowed && online && !failed.value)
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                else {
                    LazyColumn(Modifier.fillMaxSize().padding(end = 16.dp), state, content = ListingContent(listing, path, offset))
                    VerticalScrollbar(
                        rememberScrollbarAdapter(state),
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                    )
                    // This overlays the list when the page holds no directories, including a page
                    // with no entries at all.
                    if (listing?.entries?.none(PhoneEntry::directory) == true && !listing.error) {
                        Text(
                            if (en) "No subfolders on this page. You can send here."
                            else "Nessuna sottocartella in questa pagina. Puoi inviare qui.",
                            Modifier.align(Alignment.Center)
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                // The offset moves in PAGE_SIZE steps. For example, 1000 goes back to 500, and
                // Previous is hidden at 0. Next appears only while the listing reports more
                // entries.
                if (offset.intValue > 0) TextButton({ offset.intValue -= PAGE_SIZE }) { Text(if (en) "Previous page" else "Pagina precedente") }
                if (listing?.more == true) TextButton({ offset.intValue += PAGE_SIZE }) { Text(if (en) "Next page" else "Pagina successiva") }
            }
        }
    }
    // This footnote uses the same destination label as the heading above.
    Text(
        if (en) "Files are saved in $destinationLabel on the phone."
        else "I file vengono salvati in $destinationLabel sul telefono.",
        style = MaterialTheme.typography.bodySmall
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        TextButton(onClose, content = { Text(if (en) "Close" else "Chiudi") })
        // Sending needs a loaded, error-free listing and no failure. The relative path is empty
        // when sending to the root itself.
        Button(
            { onSend(folder.value, path.value) },
            enabled = online && allowed && !failed.value && listing != null && !listing.error,
            content = { Text(if (en) "Send here" else "Invia qui") }
        )
    }
}

// One page of the phone's listing, as the phone pages it.
internal const val PAGE_SIZE = 500

// The authorized write folders; picking one starts at its top, on the first page.
private fun RootFoldersContent(roots: List<PhoneFolder>, folder: MutableState<String>, path: MutableState<String>, offset: MutableIntState): LazyListScope.() -> Unit = {
    items(roots, key = PhoneFolder::id) { root ->
        TextButton({ folder.value = root.id; path.value = ""; offset.intValue = 0 }, Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth()) {
                // Bold marks the root whose id matches the current folder.
                Text(root.writeLabel, fontWeight = if (root.id == folder.value) FontWeight.Bold else FontWeight.Normal)
                Text(root.label, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// The subfolders on the current page; opening one starts at its first page. Files are not listed.
private fun ListingContent(listing: PhoneListing?, path: MutableState<String>, offset: MutableIntState): LazyListScope.() -> Unit = {
    if (listing != null && !listing.error) items(listing.entries.filter(PhoneEntry::directory)) { entry ->
        TextButton({ path.value = entry.path; offset.intValue = 0 }, Modifier.fillMaxWidth()) {
            // The trailing slash marks the entry as a folder. Opening it takes entry.path as it
            // stands, rather than joining it onto the current path.
            Text("${entry.name}/", Modifier.fillMaxWidth())
        }
    }
}
