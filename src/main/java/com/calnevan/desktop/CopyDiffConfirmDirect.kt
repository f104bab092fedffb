/*
 * Forwards a count to the service's copy-diff confirmation, always passing false as the second
 * argument.
 */
package com.calnevan.desktop

internal class CopyDiffConfirmDirect(
    private val service: PairingService
) : (Int) -> Boolean {
    override fun invoke(count: Int): Boolean = service.copyDiff.confirm(count, false)
}
