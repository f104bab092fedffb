/*
 * Compose text button that, when clicked, stores the selected language under the "language"
 * preference key and then hides the language dialog by clearing its shared flag.
 */
package com.calnevan.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.prefs.Preferences

internal class DesktopAppLanguageButton(
    private val preferences: Preferences,
    private val selectedLanguage: String,
    private val showLanguageDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The language written is fixed when the instance is built, so each language choice needs
        // its own button instance.
        TextButton(
            onClick = {
                preferences.put("language", selectedLanguage)
                showLanguageDialog.value = false
            },
            content = { Text("Continua") },
        )
    }
}
