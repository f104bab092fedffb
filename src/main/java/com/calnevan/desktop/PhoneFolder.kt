/*
 * Immutable folder record in which, unless given, readOnly is false and writeLabel takes its
 * default string.
 */
package com.calnevan.desktop

data class PhoneFolder(val id: String, val label: String, val enabled: Boolean, val readOnly: Boolean = false, val writeLabel: String = "SynchMyFiles")
