/*
 * Provides a shared zero-argument function that does nothing when invoked.
 */
package com.calnevan.desktop

import kotlin.Unit

internal object NoOpAction : Function0<Unit> {
    override fun invoke() = Unit
}
