/*
 * When invoked, overwrites the shared language state with "en", recomposing its readers.
 */
package com.calnevan.desktop

import androidx.compose.runtime.MutableState

internal class DesktopAppLanguageEnTwo(
    private val language: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        language.value = "en"
    }
}
