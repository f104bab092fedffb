package com.calnevan.desktop

import com.calnevan.shared.StorageSpacePolicy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class DesktopStorageSpace(
    /** Default: spazio libero reale del volume. */
    private val availableBytes: (Path) -> Long = { Files.getFileStore(it).usableSpace },
) {
    private val prompts = CopyOnWriteArrayList<DesktopSpacePrompt>()

    // Answered prompts can stay listed until check removes them, so they are skipped here.
    fun pending(): DesktopSpacePrompt? = prompts.firstOrNull { !it.answer.isDone }

    /**
     * Autorizza il trasferimento, oppure lo rifiuta. Se lo spazio è insufficiente
     * apre una richiesta interattiva e attende la risposta dell'operatore.
     */
    fun check(
        directory: Path,
        size: Long,
        name: String,
    ) {
        val available = availableBytes(directory)
        val decision = StorageSpacePolicy.decide(available, size)
        if (decision == StorageSpacePolicy.Decision.OK) return
        val prompt =
            DesktopSpacePrompt(
                name = name,
                size = size,
                available = available,
                // Si può forzare solo quando la decisione è un semplice avviso.
                canForce = decision == StorageSpacePolicy.Decision.WARN,
            )
        prompts += prompt
        val accepted =
            try {
                // Acceptance also needs canForce and a fresh space check, because free space can
                // change while waiting for the answer.
                prompt.answer.get(100, TimeUnit.SECONDS) &&
                    prompt.canForce &&
                    availableBytes(directory) > size
            } finally {
                // Runs even when waiting throws, so pending() never offers a prompt that nobody is
                // waiting on.
                prompts -= prompt
            }
        if (!accepted) error("Spazio insufficiente o trasferimento annullato")
    }

    /** Lo stop dell'app non lascia trasferimenti in attesa di un operatore che non c'è più. */
    fun close() {
        // Waiting check calls then fail at once instead of running to the 100-second limit.
        prompts.forEach { it.answer.complete(false) }
        prompts.clear()
    }
}
