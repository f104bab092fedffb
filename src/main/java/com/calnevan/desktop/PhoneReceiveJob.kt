/*
 * Immutable record of a job over paths in one folder; status starts "pending" and maxBytes
 * defaults to Long.MAX_VALUE.
 */
package com.calnevan.desktop

import java.nio.file.Path

data class PhoneReceiveJob(
    val id: String,
    val deviceId: String,
    val folderId: String,
    val paths: List<String>,
    internal val destination: Path,
    val status: String = "pending",
    internal val maxBytes: Long = Long.MAX_VALUE,
    val files: List<PhoneReceiveFile> = emptyList(),
    val overwrite: Boolean = false,
    val skipped: Set<String> = setOf()
) {
    /**
     * Exposes only id, folderId, paths and status; deviceId, destination, limits and files stay
     * out of the map.
     */
    fun publicInfo(): Map<String, Any> = mapOf(
        "id" to id,
        "folderId" to folderId,
        "paths" to paths,
        "status" to status
    )
}
