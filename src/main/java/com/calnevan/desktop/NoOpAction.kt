/*
 * A single shared function value that does nothing when invoked.
 */
package com.calnevan.desktop

internal object NoOpAction : () -> Unit {
    /**
     * Returns Unit immediately, with no side effects.
     */
    override fun invoke() = Unit
}
