package com.calnevan.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.prefs.Preferences

/**
 * Cartelle condivise di ciascun dispositivo associato, salvate nelle preferenze
 * e quindi mantenute tra un riavvio e l’altro. Ogni dispositivo ha un proprio
 * workspace. Le preferenze restano finché il dispositivo non viene revocato.
 */
class DeviceFolders(private val preferences: Preferences) {
    private val workspaces = mutableMapOf<String, FileWorkspace>()

    private fun node(id: String): Preferences {
        // A "/" would make the id a node path, so only single-level names are accepted.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,80}")))
        return preferences.node(id)
    }

    /**
     * Vero se per questo dispositivo è stata salvata una configurazione,
     * anche un elenco vuoto.
     */
    @Synchronized
    fun hasConfiguration(id: String): Boolean = preferences.nodeExists(id) && (node(id).getBoolean("configured", false) || node(id).childrenNames().isNotEmpty())

    @Synchronized
    fun remove(
        id: String,
        key: String,
    ) {
        // node(key) would create a missing node, so unknown keys are rejected first.
        require(entries(id).any { it.key == key })
        node(id).node(key).removeNode()
        // Anche se resta vuota: "nessuna cartella" è una scelta vera, non "mai
        // ricevuto nulla".
        node(id).putBoolean("configured", true)
        preferences.flush()
        apply(id, workspace(id))
    }

    @Synchronized
    fun entries(id: String): List<SharedFolder> =
        node(id).childrenNames().map { key ->
            val child = node(id).node(key)
            val path = child.get("path", "")
            SharedFolder(
                key = key,
                path = path,
                enabled = child.getBoolean("enabled", false),
                available = runCatching { Files.isDirectory(Path.of(path)) }.getOrDefault(false),
            )
        }.sortedBy { it.path.lowercase() }

    @Synchronized
    fun workspace(id: String): FileWorkspace = workspaces.getOrPut(id) { FileWorkspace().also { apply(id, it) } }

    private fun apply(
        id: String,
        workspace: FileWorkspace,
    ) {
        // Disabled or missing folders stay saved but are not shared.
        workspace.shareFolders(
            entries(id).filter { it.enabled && it.available }.map { Path.of(it.path) },
        )
    }

    @Synchronized
    fun add(
        id: String,
        path: Path,
    ) {
        // Resolves links and fails if the path does not exist, so one folder reached by different
        // paths gets one key.
        val real = path.toRealPath()
        require(Files.isDirectory(real))
        // The key is 64 hex characters, within the 80-character node-name limit. Adding the same
        // folder again overwrites its node and enables it again.
        val key = MessageDigest.getInstance("SHA-256").digest(real.toString().toByteArray()).joinToString("") { "%02x".format(it) }
        node(id).node(key).apply {
            put("path", real.toString())
            putBoolean("enabled", true)
        }
        node(id).putBoolean("configured", true)
        preferences.flush()
        apply(id, workspace(id))
    }

    @Synchronized
    fun enable(
        id: String,
        key: String,
        enabled: Boolean,
    ) {
        require(entries(id).any { it.key == key })
        node(id).node(key).putBoolean("enabled", enabled)
        preferences.flush()
        apply(id, workspace(id))
    }

    /**
     * Sposta l’elenco delle cartelle da un identificativo del dispositivo a un
     * altro, poi revoca quello vecchio.
     */
    @Synchronized
    fun migrate(
        from: String,
        to: String,
    ) {
        // Without this, revoke would delete the entries just copied.
        if (from == to) return
        for (folder in entries(from)) {
            val target = node(to).node(folder.key)
            target.put("path", folder.path)
            target.putBoolean("enabled", folder.enabled)
        }
        // Conserva anche lo stato di configurazione.
        if (hasConfiguration(from)) node(to).putBoolean("configured", true)
        revoke(from)
        preferences.flush()
        apply(to, workspace(to))
    }

    /** Un dispositivo revocato non lascia più alcuna cartella pubblicata. */
    @Synchronized
    fun revoke(id: String) {
        workspaces.remove(id)?.unshare()
        if (preferences.nodeExists(id)) node(id).removeNode()
        preferences.flush()
    }

    @Synchronized
    fun close() {
        workspaces.values.forEach(FileWorkspace::unshare)
        workspaces.clear()
    }
}
