/*
 * Persists which scope of a FileWorkspace was shared, either the whole computer or one folder, and
 * reapplies it later.
 */
package com.calnevan.desktop

import java.nio.file.Path
import java.util.prefs.Preferences

class SharedAccessPreferences(
    private val preferences: Preferences = Preferences.userRoot()
        .node("com/calnevan/shared-access")
) {
    // Stored scope is either "computer" or "folder:<path>".
    var saved: String?
        get() = preferences.get("scope", null)
        private set(value) {
            if (value == null) preferences.remove("scope") else preferences.put("scope", value)
            preferences.flush()
        }

    fun remember(workspace: FileWorkspace) {
        // Whole-computer sharing takes precedence; a workspace sharing nothing clears the saved
        // scope.
        saved = when {
            workspace.wholeComputer -> "computer"
            workspace.folder != null -> "folder:${workspace.folder}"
            else -> null
        }
    }

    fun revoke() { saved = null }

    /**
     * Returns true when nothing is saved. Returns false if the scope is unrecognised or sharing
     * throws, and leaves the saved scope in place.
     */
    fun restore(workspace: FileWorkspace): Boolean {
        val scope = saved ?: return true
        return runCatching {
            if (scope == "computer") workspace.shareComputer()
            else {
                require(scope.startsWith("folder:"))
                workspace.share(Path.of(scope.removePrefix("folder:")))
            }
        }.isSuccess
    }
}
