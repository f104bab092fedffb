/*
 * Writes a timestamped, build-tagged line and an optional stack trace to standard error, then
 * appends the same text to a per-day log file. It is synchronized so that concurrent records do
 * not interleave.
 */
package com.calnevan.desktop

import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.LocalDate

internal object BackupDiagnostics {
    const val BUILD = "backup-monitor-20261013-03"

    @Synchronized
    fun record(message: String, failure: Throwable? = null) {
        val line = "${Instant.now()} [$BUILD] $message"
        System.err.println(line)
        failure?.printStackTrace(System.err)
        runCatching {
            // The system property overrides the log directory. Without it, logs go under the
            // user's home.
            val directory = System.getProperty("synchmyfiles.diagnosticsDir")
                ?.let(Path::of)
                ?: Path.of(System.getProperty("user.home"), ".calnevan", "logs")
            Files.createDirectories(directory)
            val stack = failure?.let { error -> StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString() } ?: ""
            Files.writeString(
                directory.resolve("backup-${LocalDate.now()}.log"),
                line + "\n" + stack,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            )
        }.onFailure {
            // File errors are caught here and reported only by exception class name, so they never
            // reach the caller.
            System.err.println("Backup diagnostic log unavailable: ${it.javaClass.simpleName}")
        }
    }
}
