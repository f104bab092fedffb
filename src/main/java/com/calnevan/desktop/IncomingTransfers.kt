/*
 * Tracks incoming transfers in insertion order, keyed by the random id that start returns. Update,
 * progress and finish replace the stored record with a modified copy, and snapshot hands out a
 * list copy. Every method locks the instance.
 */
package com.calnevan.desktop

import java.util.LinkedHashMap
import java.util.UUID

class IncomingTransfers {
    private val entries = LinkedHashMap<String, IncomingTransfer>()

    @Synchronized
    fun start(name: String, total: Long?, status: String = "Ricezione in corso"): String {
        val id = UUID.randomUUID().toString()
        entries[id] = IncomingTransfer(id, name, total, status = status)
        // Finished entries are pruned only here and in dismiss, so completed transfers stay listed
        // until a new one starts.
        entries.entries.removeAll { it.value.finished }
        return id
    }

    @Synchronized
    fun update(id: String, bytes: Long, total: Long, status: String) {
        // An unknown id is ignored silently, as in progress and finish.
        entries[id]?.let { entries[id] = it.copy(received = bytes, total = total, status = status) }
    }

    @Synchronized
    fun progress(id: String, bytes: Long) {
        entries[id]?.let { entries[id] = it.copy(received = bytes) }
    }

    @Synchronized
    fun finish(id: String, success: Boolean, message: String? = null) {
        entries[id]?.let {
            // An explicit message overrides the default text for success or failure.
            val status = message ?: if (success) "Completato · copia verificata" else "Ricezione interrotta o non riuscita"
            entries[id] = it.copy(finished = true, status = status)
        }
    }

    @Synchronized
    fun snapshot(): List<IncomingTransfer> = entries.values.toList()

    @Synchronized
    fun dismiss() {
        entries.entries.removeAll { it.value.finished }
    }
}
