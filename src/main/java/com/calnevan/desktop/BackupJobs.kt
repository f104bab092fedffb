/*
 * Runs ZIP backups on one daemon worker thread and tracks each backup by a random id. Only the
 * owner who started a backup can see its progress. start registers the job and a transfer popup,
 * then submits the backup. The worker's callbacks abort on cancellation or interrupt, call
 * authorize, and publish progress to both the job and the popup. status, current and cancel check
 * the owner first.
 */
package com.calnevan.desktop

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class BackupJobs(private val files: FileWorkspace, private val incoming: IncomingTransfers) : AutoCloseable {
    private data class Job(
        val owner: String,
        val cancelled: AtomicBoolean = AtomicBoolean(),
        @Volatile var result: Map<String, Any?> = mapOf(
            "status" to "running",
            "phase" to "analysis",
            "bytes" to 0L,
            "total" to 0L,
            "percent" to -1,
            "message" to "Preparazione backup…",
        ),
    )

    private val jobs = ConcurrentHashMap<String, Job>()
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "pc-backup").apply { isDaemon = true }
    }

    @Volatile
    private var latest: String? = null

    @Synchronized
    fun start(owner: String, paths: List<String>, destination: String, authorize: () -> Unit): String {
        // Only one running job is allowed. Finished and failed jobs are pruned next, so their ids
        // stop resolving once a new backup starts.
        check(jobs.values.none { it.result["status"] == "running" }) { "Backup già in corso" }
        jobs.entries.removeIf { it.value.result["status"] != "running" }
        val id = randomSecret()
        val job = Job(owner)
        jobs[id] = job
        latest = id
        val popup = incoming.start("Backup PC · ZIP", null, "Preparazione backup…")
        executor.submit {
            runCatching {
                val saved = files.backupZip(paths, destination, {
                    if (job.cancelled.get() || Thread.currentThread().isInterrupted) {
                        throw IllegalStateException("Backup annullato")
                    }
                    authorize()
                }, { bytes, total, status ->
                    val phase = when {
                        status.startsWith("Verifica") -> "verification"
                        status.startsWith("Compressione") -> "compression"
                        status.startsWith("Backup verificato") -> "finalizing"
                        else -> "analysis"
                    }
                    // A percent is shown only outside analysis and only when total is positive.
                    // For example, 250 of 1000 bytes during compression gives 25, while analysis
                    // always gives -1.
                    val displayPercent = if (total > 0 && phase != "analysis") {
                        ((bytes.toDouble() / total.toDouble()) * 100).toInt().coerceIn(0, 100)
                    } else {
                        -1
                    }
                    job.result = mapOf(
                        "status" to "running",
                        "phase" to phase,
                        "bytes" to bytes,
                        "total" to total,
                        "percent" to displayPercent,
                        "message" to status,
                    )
                    incoming.update(popup, bytes, total, status)
                })
                // Success keeps the last bytes and total values and overrides only status, phase,
                // percent and message.
                job.result = job.result + mapOf("status" to "complete", "phase" to "complete", "percent" to 100, "message" to "Backup verificato: $saved")
                incoming.finish(popup, true, "Backup verificato: $saved")
            }.onFailure { error ->
                val message = if (job.cancelled.get()) "Backup annullato. Originali conservati." else "Backup non completato: ${error.message ?: error.javaClass.simpleName}. Originali conservati."
                // The message reads the cancelled flag, so an explicit cancel is reported as a
                // cancellation whatever exception ended the work.
                job.result = job.result + mapOf("status" to "failed", "phase" to "failed", "message" to message)
                incoming.finish(popup, false, message)
                // Errors are reported to the job first, then propagated
                if (error is Error) throw error
            }
        }
        return id
    }

    fun status(id: String, owner: String): Map<String, Any?> {
        val job = jobs[id] ?: throw IllegalStateException("Backup sconosciuto")
        // check throws IllegalStateException when the owner secret differs.
        check(sameSecret(job.owner, owner))
        return job.result + ("id" to id)
    }

    fun current(owner: String): Map<String, Any?> {
        val id = latest ?: return mapOf("status" to "none")
        val job = jobs[id] ?: return mapOf("status" to "none")
        // Unlike status, this returns the none map for a foreign owner instead of throwing.
        if (!sameSecret(job.owner, owner)) return mapOf("status" to "none")
        return status(id, owner)
    }

    fun cancel(id: String, owner: String) {
        // status is called only for its existence and owner checks, and its result is discarded.
        status(id, owner)
        jobs[id]?.cancelled?.set(true)
    }

    override fun close() {
        jobs.values.forEach { it.cancelled.set(true) }
        // shutdownNow interrupts the worker, and the abort callback turns that interrupt into a
        // failure the next time it runs.
        executor.shutdownNow()
    }
}
