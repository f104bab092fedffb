package com.calnevan.desktop

fun safePhoneRelative(path: String): List<String> {
    // Throws IllegalArgumentException on absolute, backslash, colon, dot-segment, empty-segment or
    // overlong input.
    require(path.length <= 2048 && !path.startsWith('/') && !path.contains('\\'))
    val parts = path.split('/')
    require(parts.size <= 64 && parts.all {
        it.isNotBlank() && it !in listOf(".", "..") && it.length <= 255 && !it.contains(':')
    })
    return parts
}
