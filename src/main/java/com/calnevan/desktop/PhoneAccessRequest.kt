/*
 * Immutable request record in which, unless given, rootRead is false and readScope is "root".
 */
package com.calnevan.desktop

data class PhoneAccessRequest(val id: String, val pc: String, val created: Long, val rootRead: Boolean = false, val readScope: String = "root")
