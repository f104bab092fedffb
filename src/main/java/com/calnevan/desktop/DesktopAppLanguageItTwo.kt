/*
 * When invoked, overwrites the shared language state with "it", recomposing its readers.
 */
package com.calnevan.desktop

import androidx.compose.runtime.MutableState

internal class DesktopAppLanguageItTwo(
    private val language: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        language.value = "it"
    }
}
