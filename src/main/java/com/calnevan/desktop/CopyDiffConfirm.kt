package com.calnevan.desktop

internal class CopyDiffConfirm(
    private val service: PairingService
) : (Int) -> Boolean {
    /**
     * Uses confirm's default second argument; CopyDiffConfirmNameConflict passes false instead.
     */
    override fun invoke(count: Int): Boolean = service.copyDiff.confirm(count)
}
