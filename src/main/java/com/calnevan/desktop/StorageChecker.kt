/*
 * Checks a directory for room for a file of the given total size. If the total is null, it throws
 * IllegalStateException before the service is called.
 */
package com.calnevan.desktop

import java.nio.file.Path

internal class StorageChecker(
    private val service: PairingService,
    private val total: Long?,
    private val name: String
) : (Path) -> Unit {
    override fun invoke(directory: Path) {
        service.storageSpace.check(directory, checkNotNull(total) { "Dimensione del file mancante" }, name)
    }
}
