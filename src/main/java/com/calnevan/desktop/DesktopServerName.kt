/*
 * Builds a label like "Mac (007)" from a stored display id and the operating system.
 */
package com.calnevan.desktop

import java.util.prefs.Preferences

fun desktopServerName(): String {
    val preferences = Preferences.userRoot().node("com/calnevan/settings")
    // Clamping to 1..999 keeps the padded id exactly three digits.
    val id = preferences.getInt("server_display_id", 1).coerceIn(1, 999)
    val osName = System.getProperty("os.name", "").lowercase()
    val platform = if ("mac" in osName) "Mac" else "PC"
    return "$platform (${id.toString().padStart(3, '0')})"
}
