/*
 * Checks the two transfer prompt dialogs against a real PairingService bound to 127.0.0.1. A
 * background future asks the service's question and blocks. The test waits for the dialog text,
 * clicks a button, and then reads the future's result or its failure.
 */
package com.calnevan.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class DesktopPromptDialogsTest {
    /**
     * The service is closed even when the block throws, so a failed test does not leave it open.
     */
    private fun withService(block: (PairingService) -> Unit) {
        val service = PairingService("127.0.0.1")
        try { block(service) } finally { service.close() }
    }

    @Test
    fun copyDiffDialogAnswersTheWaitingTransfer() = withService { service ->
        runComposeUiTest {
            setContent { DesktopCopyDiffDialog(service) }
            // confirm blocks until it is answered, so it runs off the UI thread; clicking
            // Sostituisci must make it return true.
            val replace = CompletableFuture.supplyAsync { service.copyDiff.confirm(3, false) }
            waitUntilAtLeastOneExists(hasText("contenuto diverso: 3", substring = true), 5_000)
            onNodeWithText("Sostituisci").performClick()
            assertTrue(replace.get(5, TimeUnit.SECONDS))

            // The one-argument call shows the identical-files text; clicking Annulla must make it
            // return false.
            val keep = CompletableFuture.supplyAsync { service.copyDiff.confirm(2) }
            waitUntilAtLeastOneExists(hasText("identici su questo PC: 2", substring = true), 5_000)
            onNodeWithText("Annulla").performClick()
            assertFalse(keep.get(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun storageDialogOffersGoingOnOnlyWhenTheFileFits(@TempDir folder: Path) = withService { service ->
        runComposeUiTest {
            setContent { DesktopStorageSpaceDialog(service) }
            // Sizes come from the temp folder's real free space, so the cases hold on any machine.
            // Free minus 64 MiB fits but leaves less than the 256 MiB margin, so Continua is
            // offered.
            val free = Files.getFileStore(folder).usableSpace
            // Fits, but would leave less than the safety margin: the operator may go on.
            val tight = CompletableFuture.runAsync { service.storageSpace.check(folder, free - 64L * 1024 * 1024, "video.mp4") }
            waitUntilAtLeastOneExists(hasText("video.mp4", substring = true), 5_000)
            onNodeWithText("Continua").performClick()
            tight.get(5, TimeUnit.SECONDS)

            // Twice the free space cannot fit, so Continua is absent. Annulla makes check throw,
            // which surfaces as ExecutionException from the future.
            val tooBig = CompletableFuture.runAsync { service.storageSpace.check(folder, free * 2, "disco.img") }
            waitUntilAtLeastOneExists(hasText("disco.img", substring = true), 5_000)
            onNodeWithText("Continua").assertDoesNotExist()
            onNodeWithText("Annulla").performClick()
            assertThrows<ExecutionException> { tooBig.get(5, TimeUnit.SECONDS) }
        }
    }
}
