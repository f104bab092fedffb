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
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class WebpSetupDialogTest {
    @Test
    fun promptForMissingWebpShowsOnlyOnce() = runComposeUiTest {
        assumeTrue(WebpSetup.debian())
        // Counts cwebp as absent without running it (the cached check result), so nothing is installed.
        WebpSetup::class.java.getDeclaredField("result").apply { isAccessible = true }.set(null, false)
        val prefs = Preferences.userRoot().node("com/calnevan/webp").apply { remove("promptShown") }
        var window by mutableIntStateOf(0)
        setContent { key(window) { WebpSetupDialog("en") } }

        waitUntilAtLeastOneExists(hasText("Install WebP"), 5_000)
        assertTrue(prefs.getBoolean("promptShown", false))
        onNodeWithText("Close").performClick()
        onNodeWithText("Install WebP").assertDoesNotExist()

        window++
        waitForIdle()
        Thread.sleep(500)
        waitForIdle()
        onNodeWithText("Install WebP").assertDoesNotExist()
    }
}
