/*
 * Pairs a copy-diff question with a future that is completed by its answer.
 */
package com.calnevan.desktop

import java.util.concurrent.CompletableFuture

class DesktopDiffPrompt(val count: Int, val sameSize: Boolean = true) {
    val answer = CompletableFuture<Boolean>()
}
