/*
 * Immutable progress snapshot of one incoming transfer; total is nullable.
 */
package com.calnevan.desktop

data class IncomingTransfer(
    val id: String,
    val name: String,
    val total: Long?,
    val received: Long = 0,
    val status: String = "Ricezione in corso",
    val finished: Boolean = false,
)
