/*
 * A beforeWrite callback for upload that accepts the directory and does nothing.
 */
package com.calnevan.desktop

import java.nio.file.Path

internal object UploadPathConsumer : (Path) -> Unit {
    override fun invoke(path: Path) = Unit
}
