/*
 * Immutable listing item for one path; modified falls back to 0 when the caller omits it.
 */
package com.calnevan.desktop

data class PhoneEntry(val name: String, val path: String, val directory: Boolean, val size: Long, val modified: Long = 0L)
