package com.calnevan.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image

/**
 * Invoked with no arguments to load a preview of one phone entry, reporting progress, the decoded
 * image and any error through the Compose states it was given.
 */
private class PreviewLoadAction(
    private val scope: CoroutineScope,
    private val previewLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val entry: PhoneEntry,
    private val language: String,
    private val pairingService: PairingService,
    private val device: ConnectedDevice,
    private val selectedFolderState: MutableState<String>,
    private val previewNameState: MutableState<String>,
    private val previewImageState: MutableState<ImageBitmap?>,
) : () -> Unit {
    override fun invoke() {
        // Both states are set before the coroutine starts, so the loading flag shows at once and
        // an earlier error is cleared.
        previewLoadingState.value = true
        errorState.value = ""
        scope.launch {
            try {
                val bitmap = loadPhonePreview(pairingService, device, selectedFolderState.value, entry, language)
                previewNameState.value = entry.name
                previewImageState.value = bitmap
            } catch (e: Exception) {
                // The thrown message is not used; "en" picks English and any other language gets
                // the Italian text.
                errorState.value = if (language == "en") "Image preview unavailable." else "Anteprima immagine non disponibile."
            } finally {
                // Runs on success, failure and cancellation alike, so the loading flag never stays
                // set.
                previewLoadingState.value = false
            }
        }
    }
}

/**
 * Receives one phone image (at most 20 MiB) into a temporary folder, waits up to 60 s for it,
 * decodes it and removes the temporary files. Any failure throws with the localized
 * "preview unavailable" message.
 */
suspend fun loadPhonePreview(pairingService: PairingService, device: ConnectedDevice, folder: String?, entry: PhoneEntry, language: String): ImageBitmap {
    // Declared outside withContext so the finally block can reach them; a null means that step was
    // never reached and there is nothing to cancel or delete.
    var cleanupDir: Path? = null
    var previewReceive: PhoneReceiveJob? = null
    try {
        return withContext(Dispatchers.IO) {
            val root = Files.createTempDirectory("synch-preview-")
            cleanupDir = root
            val job = pairingService.phoneReceives.create(
                device.id,
                checkNotNull(folder),
                listOf(entry.path),
                root,
                20_971_520L,
            )
            previewReceive = job
            // For example, a job created at t=1000 ms stops polling at the first check at or after
            // t=61000 ms, even if it is still receiving.
            val previewReceiveDeadline = System.currentTimeMillis() + 60_000
            // Poll until the receive is no longer pending/receiving or the deadline passes.
            while (true) {
                val current = pairingService.phoneReceives.current(device.id)
                val isActive = current?.id == job.id && current.status in listOf("pending", "receiving")
                if (!isActive || System.currentTimeMillis() >= previewReceiveDeadline) {
                    break
                }
                delay(150)
            }
            val current = pairingService.phoneReceives.current(device.id)
            // A job cut off by the deadline is still "pending" or "receiving" here, so this check
            // fails and the finally block cancels it.
            check(current != null && current.id == job.id && current.status == "complete")
            val file = root.resolve(entry.path)
            // The size is checked again on disk before the whole file is read into memory.
            check(Files.size(file) <= 20_971_520L)
            val bytes = Files.readAllBytes(file)
            Data.makeFromBytes(bytes).use { data ->
                Codec.makeFromData(data).use { codec -> check(codec.width.toLong() * codec.height <= 24_000_000L) }
            }
            // Decoding happens only after the pixel count from the codec has passed the check
            // above.
            Image.makeFromEncoded(bytes).toComposeImageBitmap()
        }
    } catch (e: Exception) {
        // Every failure, including the check calls above, leaves with the same localized message,
        // and the original is kept as the cause.
        throw IllegalStateException(localizedMessage(language, "Image preview unavailable.", "Anteprima immagine non disponibile."), e)
    } finally {
        previewReceive?.let { job ->
            val current = pairingService.phoneReceives.current(device.id)
            // The receive is cancelled only while it is still the same job and still pending or
            // receiving, so a finished or replaced receive is left alone.
            if (current?.id == job.id &&
                pairingService.phoneReceives.current(device.id)?.status in listOf("pending", "receiving")
            ) {
                pairingService.phoneReceives.cancel(device.id)
            }
        }
        // NonCancellable: a cancelled caller still removes the temporary folder.
        withContext(NonCancellable + Dispatchers.IO) {
            deletePreviewFiles(cleanupDir)
        }
    }
}

// Deletes the temporary preview folder and everything in it, deepest entries first. Links are
// removed, never followed.
private fun deletePreviewFiles(root: Path?) {
    if (root == null || !Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return
    // Reverse path order puts entries inside a folder before the folder itself, and runCatching
    // lets one failed delete not stop the rest.
    Files.walk(root).use { walk -> walk.sorted(Comparator.reverseOrder()).forEach { runCatching { Files.deleteIfExists(it) } } }
}
