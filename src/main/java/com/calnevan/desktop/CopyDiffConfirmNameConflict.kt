package com.calnevan.desktop

internal class CopyDiffConfirmNameConflict(
    private val service: PairingService
) : (Int) -> Boolean {
    /**
     * Same as CopyDiffConfirm, but for same-name files whose content differs: sameSize is false.
     */
    override fun invoke(count: Int): Boolean = service.copyDiff.confirm(count, false)
}
