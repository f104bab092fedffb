/*
 * Draws a language chooser with a message and two radio rows, each writing its language code into
 * the shared mutable state.
 */
package com.calnevan.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The checked button follows selectedLanguage, not language.value, so a click appears only once an
 * instance is built with the new value.
 */
private class LanguageOptions(private val selectedLanguage: String, private val language: MutableState<String>) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(desktopText("language.message"))
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selectedLanguage == "it", { language.value = "it" })
                // The clickable label selects the same code as its radio button.
                Text("Italiano", modifier = Modifier.clickable { language.value = "it" })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selectedLanguage == "en", { language.value = "en" })
                Text("English", modifier = Modifier.clickable { language.value = "en" })
            }
        }
    }
}
