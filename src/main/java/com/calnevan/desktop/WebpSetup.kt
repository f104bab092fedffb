/*
 * Probes for cwebp by running it with -version and caches the outcome; on Debian-based Linux it
 * can open a terminal that installs webp through apt. Call refresh() after install() to re-probe.
 */
package com.calnevan.desktop

import java.io.File
import java.util.concurrent.TimeUnit

/** Detects the cwebp command-line tool and offers to install it on Debian-based systems. */
object WebpSetup {
    /**
     * Null until the first probe; concurrent first calls may each probe.
     */
    @Volatile private var result: Boolean? = null

    fun available(): Boolean = result ?: check().also { result = it }

    fun check(): Boolean = runCatching {
        val process = ProcessBuilder("cwebp", "-version")
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        // A hung tool is killed after three seconds and counted as missing.
        if (!process.waitFor(3, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            false
        } else process.exitValue() == 0
    }.getOrDefault(false)

    fun refresh(): Boolean = check().also { result = it }

    fun debian(): Boolean =
        System.getProperty("os.name", "").equals("Linux", ignoreCase = true) &&
            File("/etc/debian_version").isFile

    fun install(): Boolean {
        val script = "sudo apt update && sudo apt install webp; " +
            "printf '\\nPress Enter to close / Premi Invio per chiudere'; read answer"
        val commands = listOf(
            listOf("x-terminal-emulator", "-e", "sh", "-c", script),
            listOf("gnome-terminal", "--", "sh", "-c", script),
            listOf("konsole", "-e", "sh", "-c", script),
            listOf("xterm", "-e", "sh", "-c", script),
        )
        // Tries the terminals in order and stops at the first that starts; true means a window
        // opened, not that the install succeeded.
        return commands.any { command ->
            runCatching { ProcessBuilder(command).start() }.isSuccess
        }
    }
}
