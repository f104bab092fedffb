/*
 * Immutable value holding a key, a path and two boolean flags.
 */
package com.calnevan.desktop

data class SharedFolder(
    val key: String,
    val path: String,
    val enabled: Boolean,
    val available: Boolean,
)
