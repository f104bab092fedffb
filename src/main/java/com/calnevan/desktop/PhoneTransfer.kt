/*
 * Holds one file offer to a phone, along with the subset of it that the phone is shown.
 */
package com.calnevan.desktop

data class PhoneTransfer(
    val id: String,
    val deviceId: String,
    val pc: String,
    val files: List<OfferedFile>,
    val created: Long,
    val status: String = "pending",
    val folderId: String = "",
    val skipped: Int = 0,
    val destinationPath: String = ""
)
{
    /**
     * Sum of the file sizes; create stores directories with size 0.
     */
    val total get() = files.sumOf { it.size }

    /**
     * Leaves out deviceId, created, skipped, and each file's source path and modification time.
     */
    fun publicInfo() = mapOf(
        "id" to id, "pc" to pc, "total" to total, "status" to status,
        "folderId" to folderId, "destinationPath" to destinationPath,
        "files" to files.map { mapOf("id" to it.id, "name" to it.name, "size" to it.size, "hash" to it.hash, "relative" to it.relative, "directory" to it.directory) }
    )
}
