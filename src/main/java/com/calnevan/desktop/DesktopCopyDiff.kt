package com.calnevan.desktop

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class DesktopCopyDiff {
    private val prompts = CopyOnWriteArrayList<DesktopDiffPrompt>()

    fun pending(): DesktopDiffPrompt? = prompts.firstOrNull { !it.answer.isDone }

    fun confirm(count: Int, sameSize: Boolean = true): Boolean {
        val prompt = DesktopDiffPrompt(count, sameSize)
        prompts += prompt
        try {
            // Blocks the caller for up to 100 seconds. The finally block removes the prompt on an
            // answer, a timeout or an exception.
            return prompt.answer.get(100, TimeUnit.SECONDS)
        } finally {
            prompts -= prompt
        }
    }

    fun close() {
        // Each waiting confirm call receives false and returns.
        prompts.forEach { it.answer.complete(false) }
        prompts.clear()
    }
}
