/*
 * Admits image work onto at most four concurrent slots, with previews taking priority over
 * thumbnail jobs. run claims a slot under one shared lock, then runs its block outside the lock
 * with a Ticket bound to the calling thread, so check and process can reach that ticket. Queuing a
 * preview or focusing an item cancels running thumbnail tickets and kills their recorded
 * processes.
 */
package com.calnevan.desktop

import com.calnevan.shared.MediaWorkPolicy
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object ImageWorkScheduler {
    class Ticket(val preview: Boolean) {
        /**
         * Volatile because other threads set these under the lock while the worker reads them
         * without it.
         */
        @Volatile var cancelled = false
        @Volatile var process: Process? = null
        fun check() { if (cancelled) throw WorkspaceBusyException() }
    }

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val policy = MediaWorkPolicy()
    private val closed = LinkedHashMap<String, Long>()
    private val leases = LinkedHashMap<String, Long>()
    private val active = LinkedHashSet<Ticket>()
    private var previewsWaiting = 0
    private val current = ThreadLocal<Ticket?>()

    /**
     * Callers must hold the lock; an expired lease also unfocuses its id in the policy.
     */
    private fun expire() {
        val now = System.nanoTime()
        leases.filterValues { it < now }.keys.toList().forEach { id ->
            leases.remove(id)
            policy.focus(id, false)
        }
    }

    fun focus(id: String, on: Boolean): Unit = lock.withLock {
        expire()
        val now = System.nanoTime()
        closed.entries.removeIf { it.value < now }
        // Recently closed items cannot be refocused until their cooldown ends.
        if (on && id in closed) return
        // Only an explicit unfocus starts the 60 s cooldown; leases ended by expire get none.
        if (!on) closed[id] = now + 60_000_000_000L
        policy.focus(id, on)
        if (on) {
            leases[id] = System.nanoTime() + 10_000_000_000L
            active.filterNot { it.preview }.forEach {
                it.cancelled = true
                it.process?.destroyForcibly()
            }
        } else leases.remove(id)
        // Wakes run loops waiting for a slot.
        changed.signalAll()
    }

    fun originalAllowed(id: String): Boolean = lock.withLock {
        expire()
        leases.containsKey(id)
    }

    /**
     * A no-op on threads not inside run.
     */
    fun check() = current.get()?.check() ?: Unit

    fun process(process: Process?) {
        current.get()?.let {
            it.process = process
            // Checking after storing makes a cancel that happened earlier still throw here.
            it.check()
        }
    }

    fun <T> run(preview: Boolean, block: () -> T): T {
        val startedAt = System.nanoTime()
        val ticket = Ticket(preview)
        lock.withLock {
            if (preview) {
                previewsWaiting++
                active.filterNot { it.preview }.forEach {
                    it.cancelled = true
                    it.process?.destroyForcibly()
                }
            }
            try {
                while (true) {
                    expire()
                    // Thumbnails fail fast when the policy refuses or all four slots are busy;
                    // they wait only while a preview is queued.
                    if (!preview && !policy.canStart(MediaWorkPolicy.Kind.THUMBNAIL)) throw WorkspaceBusyException()
                    if (!preview && active.size >= 4) throw WorkspaceBusyException()
                    if (active.size < 4 && (preview || previewsWaiting == 0)) {
                        active += ticket
                        break
                    }
                    // The timed wait reruns expire about every 100 ms even without a signal.
                    changed.awaitNanos(100_000_000L)
                }
            } finally {
                if (preview) previewsWaiting--
            }
        }
        println("[MEDIA] ${if (preview) "PREVIEW" else "THUMB"} queueMs=${(System.nanoTime() - startedAt) / 1_000_000}")
        current.set(ticket)
        try {
            ticket.check()
            return block()
        } finally {
            current.remove()
            lock.withLock {
                // Freeing the slot and signalling lets queued previews or thumbnails proceed.
                active.remove(ticket)
                changed.signalAll()
            }
        }
    }
}
