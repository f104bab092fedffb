/*
 * Renders the destination picker for sending files to a phone with fixed listing data and its own
 * state holders. It checks that opening a subfolder, paging and sending update those holders and
 * call the send callback with the folder id and path. With no writable folder given, sending is
 * disabled.
 */
package com.calnevan.desktop

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class PhoneDestinationDialogTest {
    @Test
    fun `opening a subfolder and paging, then sending there`() = runComposeUiTest {
        val folder = mutableStateOf("w"); val path = mutableStateOf(""); val offset = mutableIntStateOf(0)
        var sent: Pair<String, String>? = null
        val selection = PhoneSendSelection(ConnectedDevice("d", "Phone", Long.MAX_VALUE), listOf(Path.of("a.txt")), "w")
        val entries = listOf(PhoneEntry("Sub", "Sub", true, 0), PhoneEntry("a.jpg", "a.jpg", false, 3))
        setContent {
            PhoneDestinationDialogContent(true, selection, "Pictures", listOf(PhoneFolder("w", "Phone pictures", true, writeLabel = "Pictures")),
                folder, path, offset, true, true, PhoneListing("l", folder.value, path.value, entries, more = true, forWrite = true), mutableStateOf(false), {}, { f, p -> sent = f to p })
        }
        // Directories show with a trailing slash; opening one sets the path state, and the
        // destination line is built from the folder's write label Pictures plus that path.
        onNodeWithText("Sub/").performClick()
        onNodeWithText("Destination: Pictures/Sub").assertExists()
        onNodeWithText("Next page").performClick()
        // One page step moves the offset by 500, from 0.
        assertEquals(500, offset.intValue)
        onNodeWithText("Send here").performClick()
        assertEquals("w" to "Sub", sent)
        // Without a write folder allowed, nothing can be sent.
        setContent {
            PhoneDestinationDialogContent(true, selection, "Pictures", emptyList(), folder, path, offset, true, false, null, mutableStateOf(false), {}, { _, _ -> })
        }
        onNodeWithText("Send here").assertIsNotEnabled()
    }
}
