/*
 * Renders a form whose fields read and write MutableState objects passed in by the caller, so the
 * caller owns all of the form's state and this class holds none of its own. Editing either folder
 * also blanks the error text, so a shown message goes away once a path changes. The error line
 * appears only when that text is non-empty, and the save button hands the plan list and every
 * state to AddBackupPlanAction.
 */
package com.calnevan.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnevan.shared.BackupPlan

// Content of the panel used to create a new backup plan.
internal class PanelColumnContent(
    private val nameState: MutableState<String>,
    private val sourceState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val destinationState: MutableState<String>,
    private val plans: SnapshotStateList<BackupPlan>,
    private val zipState: MutableState<Boolean>,
    private val pageState: MutableState<String>,
) {
    /**
     * The scope argument is not read, so each child is emitted straight into the calling layout in
     * the order written.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The handler is remembered with nameState as key and reused until a different state
        // object is passed; typing a name leaves any error untouched.
        OutlinedTextField(
            value = nameState.value,
            onValueChange = remember(nameState) { { value: String -> nameState.value = value } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome backup") },
            placeholder = { Text("Es. Documenti") },
            singleLine = true
        )
        // An edit to the source path also sets the error text to empty, hiding the message below.
        FolderField(
            "Cartella sorgente",
            sourceState.value,
            remember(sourceState, errorState) { { value: String -> sourceState.value = value; errorState.value = "" } })
        // Same as the source field: an edit clears the error text.
        FolderField(
            "Cartella di destinazione",
            destinationState.value,
            remember(destinationState, errorState) { { value: String -> destinationState.value = value; errorState.value = "" } })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                zipState.value,
                onCheckedChange = remember(zipState) { ZipStateSetter(zipState) })
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Comprimi in ZIP", fontWeight = FontWeight.Medium)
                Text(if (zipState.value) "Un unico archivio nella destinazione" else "Mantieni la struttura delle cartelle", color = Muted)
            }
        }
        // An empty string means no error, so nothing is drawn then.
        if (errorState.value.isNotEmpty()) {
            Text(errorState.value, color = MaterialTheme.colorScheme.error)
        }
        Text("In questa anteprima i backup restano disponibili fino alla chiusura dell’app. Nessun file viene copiato.", color = Muted, style = MaterialTheme.typography.bodySmall)
        // The action is remembered with all seven state objects and the list as keys, so it is
        // rebuilt only when one of those instances changes.
        Button(
            onClick = remember(sourceState, destinationState, errorState, nameState, plans, zipState, pageState) { AddBackupPlanAction(plans, sourceState, destinationState, nameState, errorState, zipState, pageState) },
            content = { Text("Salva backup") }
        )
    }
}
