package com.calnevan.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

class DesktopCopyDiff {
    private val prompts = CopyOnWriteArrayList<DesktopDiffPrompt>()

    fun pending(): DesktopDiffPrompt? = prompts.firstOrNull { !it.answer.isDone }

    fun confirm(count: Int, sameSize: Boolean = true): Boolean {
        val prompt = DesktopDiffPrompt(count, sameSize)
        prompts += prompt
        try {
            // Blocks the caller for up to 100 seconds. The finally block removes the prompt on an
            // answer, a timeout or an exception.
            return prompt.answer.get(100, TimeUnit.SECONDS)
        } finally {
            prompts -= prompt
        }
    }

    fun close() {
        // Each waiting confirm call receives false and returns.
        prompts.forEach { it.answer.complete(false) }
        prompts.clear()
    }
}

/**
 * Shows the copy-diff prompt a transfer is waiting on, and completes its answer: true replaces the
 * files already on this PC, false (Cancel or closing the dialog) keeps them.
 */
@Composable
fun DesktopCopyDiffDialog(service: PairingService?) {
    var prompt by remember(service) { mutableStateOf<DesktopDiffPrompt?>(null) }
    // Polls while a service exists; a prompt answered or timed out drops out of pending() by itself.
    LaunchedEffect(service) { while (service != null) { prompt = service.copyDiff.pending(); delay(250) } }
    prompt?.let { current ->
        val answer = { replace: Boolean -> current.answer.complete(replace); prompt = null }
        AlertDialog(
            onDismissRequest = { answer(false) },
            title = { Text(desktopText("copyDiff.title")) },
            text = { Text(desktopText(if (current.sameSize) "copyDiff.same" else "copyDiff.different", current.count)) },
            confirmButton = { TextButton(onClick = { answer(true) }) { Text(desktopText("copyDiff.replace")) } },
            dismissButton = { TextButton(onClick = { answer(false) }) { Text(desktopText("common.cancel")) } },
        )
    }
}
