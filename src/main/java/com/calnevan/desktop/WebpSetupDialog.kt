/*
 * Shows a one-time alert that offers to install WebP when a background check finds it missing, and
 * keeps the alert open until a recheck succeeds or the user closes it. The first press of the
 * confirm button runs the install and switches to instructions mode. In that mode, the button only
 * rechecks, and a polling loop also rechecks every two seconds. The show, instructions and
 * checking flags are shared between the launched effects and the button handlers.
 */
package com.calnevan.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WebpSetupDialog(language: String) {
    // The flag stored under this user node persists across runs.
    val prefs = remember { Preferences.userRoot().node("com/calnevan/webp") }
    var show by remember { mutableStateOf(false) }
    var instructions by remember { mutableStateOf(false) }
    // Disables the confirm button while a launched install or recheck is running, so presses
    // cannot overlap.
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The prompt is only ever shown once per user.
    LaunchedEffect(Unit) {
        val missing = withContext(Dispatchers.IO) { missingWebp() }
        // A run where WebP is present never sets the flag, so a later run where WebP is missing
        // still prompts.
        show = missing && !prefs.getBoolean("promptShown", false)
        // The flag is written as soon as the dialog shows, so closing it without installing still
        // suppresses it next time.
        if (show) prefs.putBoolean("promptShown", true)
    }
    // While the install instructions are visible, poll until WebP becomes available.
    LaunchedEffect(show, instructions) {
        // Each pass waits 2000 ms before rechecking, so an install is noticed within about two
        // seconds. Setting show to false also restarts this effect, which then skips the loop.
        if (show && instructions) while (show) {
            delay(2000)
            val installed = withContext(Dispatchers.IO) { recheckWebp() }
            if (installed) show = false
        }
    }
    if (show) AlertDialog(
        onDismissRequest = { show = false },
        confirmButton = {
            TextButton(
                enabled = !checking,
                onClick = {
                    scope.launch {
                        checking = true
                        // The first confirm opens the install terminal; later ones only recheck.
                        if (!instructions) withContext(Dispatchers.IO) { WebpSetup.install() }
                        // Changing this key restarts the polling effect and switches the button
                        // label to the recheck text.
                        instructions = true
                        // If this immediate recheck fails, the dialog stays open and polling takes
                        // over.
                        if (withContext(Dispatchers.IO) { recheckWebp() }) show = false
                        checking = false
                    }
                }
            ) { confirmLabel(instructions, language) }
        },
        dismissButton = { TextButton({ show = false }) { dismissLabel(language) } },
        title = { Text(localized(language, "Installa WebP", "Install WebP")) },
        text = { Text(localized(language, "WebP non è disponibile. Installa il pacchetto per anteprime più compatte. Inserisci la password amministratore nel terminale. Nel frattempo usiamo PNG.", "WebP is unavailable. Install the package for smaller previews. Enter your administrator password in the terminal. PNG remains available.") + if (instructions) "\n\nsudo apt update\nsudo apt install webp\n\ncwebp -version" else "") }
    )
}

/**
 * The offered install uses apt, so the prompt is only for Debian-based systems without cwebp.
 */
private fun missingWebp(): Boolean = WebpSetup.debian() && !WebpSetup.available()

private fun recheckWebp(): Boolean = WebpSetup.refresh()

/** Before the instructions show, the button installs; afterwards it checks again. */
@Composable
private fun confirmLabel(instructions: Boolean, language: String) =
    Text(if (instructions) localized(language, "Verifica di nuovo", "Check again") else localized(language, "Installa", "Install"))

@Composable
private fun dismissLabel(language: String) = Text(localized(language, "Chiudi", "Close"))

/**
 * Any language other than "en" gets Italian, e.g. "de" selects the Italian text.
 */
private fun localized(language: String, italian: String, english: String) = if (language == "en") english else italian
