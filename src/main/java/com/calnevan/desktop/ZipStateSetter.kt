package com.calnevan.desktop

import androidx.compose.runtime.MutableState

/** Imposta il flag "crea file zip". */
internal class ZipStateSetter(
    private val zipState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Assigning through MutableState lets Compose recompose everything reading the flag.
     */
    override fun invoke(value: Boolean) {
        zipState.value = value
    }
}
