/*
 * Validates the add-plan form held in shared Compose state, appends a BackupPlan to the list, then
 * clears the inputs and switches the page to "Home"; on failure only the error text changes.
 */
package com.calnevan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calnevan.shared.BackupPlan
import java.io.File

/**
 * Valida i campi, aggiunge il piano in memoria e torna alla Home.
 */
internal class AddBackupPlanAction(
    private val plans: SnapshotStateList<BackupPlan>,
    private val sourceState: MutableState<String>,
    private val destinationState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val zipState: MutableState<Boolean>,
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val sourcePath = File(sourceState.value).canonicalFile
        val targetPath = File(destinationState.value).canonicalFile

        // Checks run in order and the first match wins; an empty string means the form is valid.
        errorState.value = when {
            nameState.value.isBlank() -> "Assegna un nome al backup."
            sourceState.value.isBlank() || destinationState.value.isBlank() -> "Scegli entrambe le cartelle."
            !sourcePath.isDirectory || !targetPath.isDirectory -> "Scegli due cartelle esistenti."
            // Path.startsWith compares whole name elements: /data/b2 is allowed for source
            // /data/b, but /data/b or /data/b/x is rejected.
            targetPath.toPath().startsWith(sourcePath.toPath()) -> "La destinazione deve essere esterna alla sorgente."
            else -> ""
        }
        if (errorState.value.isNotEmpty()) return

        plans.add(
            BackupPlan(
                name = nameState.value.trim(),
                sourcePath = sourcePath.path,
                destinationPath = targetPath.path,
                createZip = zipState.value,
            ),
        )
        // zipState is left as is, so the zip choice carries over to the next plan.
        nameState.value = ""
        sourceState.value = ""
        destinationState.value = ""
        pageState.value = "Home"
    }
}
