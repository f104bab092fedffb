/*
 * Looks up UI strings in the i18n.strings bundle, using English for "en" and Italian for any other
 * code, and applies MessageFormat only when arguments are given.
 */
package com.calnevan.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/**
 * Italian is used when no provider sets a language.
 */
val LocalDesktopLanguage = compositionLocalOf { "it" }

@Composable
fun desktopText(key: String, vararg arguments: Any): String = desktopTextFor(LocalDesktopLanguage.current, key, *arguments)

fun desktopTextFor(language: String, key: String, vararg arguments: Any): String {
    val locale = if (language == "en") Locale.ENGLISH else Locale.ITALIAN
    val pattern = ResourceBundle.getBundle("i18n.strings", locale).getString(key)
    return if (arguments.isEmpty()) pattern else MessageFormat(pattern, locale).format(arguments)
}
