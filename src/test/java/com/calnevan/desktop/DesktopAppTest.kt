/*
 * Drives the whole desktop app in a Compose UI test against the real user Preferences. It clears
 * the stored language and host so the first-run language dialog appears, and checks that Continue
 * stores Italian. It then switches to English through the menu and recomposes the app to check
 * that the stored choice is applied without the dialog.
 */
package com.calnevan.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class DesktopAppTest {
    @Test
    fun firstRunLanguageIsStoredAndTheMenuSwitchesTheSidebarToEnglish() = runComposeUiTest {
        // Removing the key makes this a first run; these nodes are the user's real preferences, so
        // the test changes them for every later run.
        val settings = Preferences.userRoot().node("com/calnevan/settings").apply { remove("language") }
        Preferences.userRoot().node("com/calnevan/connection").remove("host")
        // Sets promptShown so that prompt counts as already seen during this test.
        Preferences.userRoot().node("com/calnevan/webp").putBoolean("promptShown", true)
        // Bumping window changes the key, which discards the composed app and builds a fresh
        // DesktopApp, as a new window would.
        var window by mutableIntStateOf(0)
        setContent { key(window) { DesktopApp() } }

        onNodeWithText("Scegli la lingua").assertExists()
        onNodeWithText(desktopServerName()).assertExists()
        listOf("Backup e file tra PC e telefono, nella rete locale.", "Invia al telefono", "Attività").forEach { onNodeWithText(it).assertExists() }
        onNodeWithText("Continua").performClick()
        onNodeWithText("Scegli la lingua").assertDoesNotExist()
        assertEquals("it", settings.get("language", ""))

        // The language menu is opened by clicking its current label, "it".
        onNodeWithText("it").performClick()
        onNodeWithText("English").performClick()
        listOf("Backups and files between PC and phone, on your local network.", "Send to phone", "Activity").forEach { onNodeWithText(it).assertExists() }
        // Exactly two nodes must show "Devices" once the language is English.
        onAllNodesWithText("Devices").assertCountEquals(2)
        assertEquals("en", settings.get("language", ""))

        // A new window reads the stored choice: no language dialog, English right away.
        window++
        waitForIdle()
        onNodeWithText("Scegli la lingua").assertDoesNotExist()
        onNodeWithText("Send to phone").assertExists()
    }
}
