/*
 * Drives the incoming-transfer popup with a clock that only moves when told to. It starts an
 * upload through the service's incoming tracker and checks the progress text, then finishes it. It
 * then checks that a finished popup goes away when OK is pressed, or by itself after about four
 * seconds, and that the tracker is empty both times.
 */
package com.calnevan.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class IncomingTransferPopupTest {
    @Test
    fun popupShowsProgressThenOkOrFourSecondsDismissIt() {
        val service = PairingService("127.0.0.1")
        try {
            runComposeUiTest {
                // With auto-advance off, recompositions and the dismiss timer only move on
                // advanceTimeBy, so each 300 ms step is what lets the popup show the latest
                // tracker change.
                mainClock.autoAdvance = false
                setContent { IncomingTransferPopup(service) }
                val upload = service.incoming.start("Upload foto.jpg", 2048)
                service.incoming.progress(upload, 1024)
                mainClock.advanceTimeBy(300)
                onNodeWithText("Operazioni in corso").assertExists()
                // 1024 of 2048 bytes shows as 50%; substring matching lets other text sit around
                // the figure.
                onNodeWithText("50%", substring = true).assertExists()
                onNodeWithText("OK ✓").assertDoesNotExist()

                service.incoming.finish(upload, true)
                mainClock.advanceTimeBy(300)
                onNodeWithText("OK · Copia verificata").assertExists()
                onNodeWithText("OK ✓").performClick()
                mainClock.advanceTimeBy(300)
                onNodeWithText("Operazioni terminate").assertDoesNotExist()
                assertTrue(service.incoming.snapshot().isEmpty())

                service.incoming.finish(service.incoming.start("Backup PC", null), false)
                mainClock.advanceTimeBy(300)
                onNodeWithText("Operazioni terminate").assertExists()
                // 4,300 ms goes past the four-second auto-dismiss; this second transfer finished
                // with false and still closes on its own.
                mainClock.advanceTimeBy(4_300)
                onNodeWithText("Operazioni terminate").assertDoesNotExist()
                assertTrue(service.incoming.snapshot().isEmpty())
            }
        } finally {
            service.close()
        }
    }
}
