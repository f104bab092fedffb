/*
 * Adapts the service's storage-space check to a plain function of directory, size and name.
 */
package com.calnevan.desktop

import java.nio.file.Path

internal class PhoneStorageCheck(
    private val service: PairingService
) : (Path, Long, String) -> Unit {
    override fun invoke(directory: Path, size: Long, name: String) {
        service.storageSpace.check(directory, size, name)
    }
}
