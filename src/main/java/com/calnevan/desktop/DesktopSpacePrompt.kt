/*
 * Describes a space check, whether forcing is allowed, and a future for the answer.
 */
package com.calnevan.desktop

import java.util.concurrent.CompletableFuture

class DesktopSpacePrompt(

    val name: String,

    val size: Long,

    val available: Long,

    val canForce: Boolean

) {

    val answer = CompletableFuture<Boolean>()

}
