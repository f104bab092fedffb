/*
 * Clears the shared simulation state on invocation by setting its BackupPlan to null.
 */
package com.calnevan.desktop

import androidx.compose.runtime.MutableState
import com.calnevan.shared.BackupPlan

private class ClearSimulationAction(private val simulation: MutableState<BackupPlan?>) : () -> Unit {
    override fun invoke() {
        simulation.value = null
    }
}
