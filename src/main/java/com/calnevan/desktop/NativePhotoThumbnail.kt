/*
 * Makes a thumbnail by running an external helper executable, and only on macOS. It returns false
 * if no helper is found, on timeout or on failure. The helper is the first executable among a
 * system-property path, a tools path beside the application's code location and a build path. It
 * is registered with ImageWorkScheduler while it runs.
 */
package com.calnevan.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

internal object NativePhotoThumbnail {
    fun create(source: Path, edge: Int, output: Path): Boolean {
        if (!System.getProperty("os.name", "").contains("Mac", true)) return false
        val app = runCatching { Path.of(FileWorkspace::class.java.protectionDomain.codeSource.location.toURI()).parent }.getOrNull()
        val helper = listOfNotNull(
            System.getProperty("synchmyfiles.imageio")?.let(Path::of),
            app?.resolve("tools/photo-thumbnail"), Path.of("build/tools/photo-thumbnail"),
        ).firstOrNull(Files::isExecutable) ?: return false
        val started = System.nanoTime()
        val process = ProcessBuilder(helper.toString(), source.toString(), edge.toString(), output.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start().also(ImageWorkScheduler::process)
        return try {
            val deadline = System.nanoTime() + 10_000_000_000L
            // Waits in 50 ms slices so ImageWorkScheduler.check runs between them, and gives up
            // after 10 seconds.
            while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
                ImageWorkScheduler.check()
                if (System.nanoTime() > deadline) return false
            }
            println("[MEDIA] DECODE_RESIZE decoder=AppleImageIO edge=$edge elapsedMs=${(System.nanoTime() - started) / 1_000_000}")
            process.exitValue() == 0 && Files.isRegularFile(output)
        } finally {
            // This runs on every exit, including timeout, so the helper is killed and
            // unregistered.
            process.destroyForcibly()
            ImageWorkScheduler.process(null)
        }
    }
}
