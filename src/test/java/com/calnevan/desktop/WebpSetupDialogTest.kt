package com.calnevan.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class WebpSetupDialogTest {
    @Test
    fun promptForMissingWebpShowsOnlyOnce() = runComposeUiTest {
        // Counts cwebp as absent through the cached check result (restored afterwards), so the
        // test neither depends on cwebp nor installs anything.
        val cached = WebpSetup::class.java.getDeclaredField("result").apply { isAccessible = true }
        val before = cached.get(null)
        cached.set(null, false)
        try {
            val prefs = Preferences.userRoot().node("com/calnevan/webp").apply { remove("promptShown") }
            var window by mutableIntStateOf(0)
            setContent { key(window) { WebpSetupDialog("en") } }
            // The install is offered through apt only: elsewhere the prompt never shows.
            if (!WebpSetup.debian()) { Thread.sleep(500); waitForIdle(); onNodeWithText("Install WebP").assertDoesNotExist(); return@runComposeUiTest }

            waitUntilAtLeastOneExists(hasText("Install WebP"), 5_000)
            assertTrue(prefs.getBoolean("promptShown", false))
            onNodeWithText("Close").performClick()
            onNodeWithText("Install WebP").assertDoesNotExist()

            // A later start (a new dialog) finds the flag and stays quiet.
            window++
            waitForIdle()
            Thread.sleep(500)
            waitForIdle()
            onNodeWithText("Install WebP").assertDoesNotExist()
        } finally {
            cached.set(null, before)
        }
    }
}
