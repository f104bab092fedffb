package com.calnevan.desktop

private class CopyDiffConfirm(
    private val service: PairingService
) : (Int) -> Boolean {
    /**
     * Uses confirm's default second argument; CopyDiffConfirmDirect passes false instead.
     */
    override fun invoke(count: Int): Boolean = service.copyDiff.confirm(count)
}
