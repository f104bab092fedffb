/*
 * Scans every Kotlin source under src/main/java for desktopText and desktopTextFor calls, takes
 * the key literals from each call's key argument and pairs each key with the number of arguments
 * after it. Each pair is then checked against three bundles loaded from the classpath. Keys built
 * at run time from a literal prefix and a template are expanded through runTimeKeys before the
 * check.
 */
package com.calnevan.desktop

import java.io.File
import java.text.MessageFormat
import java.util.Properties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Every key the code asks through desktopText/desktopTextFor is in each bundle, and each text reads
 * right the way it is asked: with arguments through MessageFormat, without them as written.
 */
class TextBundleTest {
    /**
     * Suffixes for keys written as a prefix literal followed by a template, so "phone.status.$s"
     * stands for seven keys; a prefix not listed here makes getValue throw.
     */
    private val runTimeKeys = mapOf(
        "phone.status." to listOf("pending", "accepted", "rejected", "complete", "failed", "cancelled", "expired"),
        "phone.receive." to listOf("pending", "receiving", "complete", "failed", "cancelled"),
    )

    /** Each call's text between its parentheses, split into its top-level arguments. */
    private fun calls(source: String): List<List<String>> = Regex("""\bdesktopText(For)?\(""").findAll(source).map { match ->
        val arguments = mutableListOf<String>(); var depth = 0; var start = match.range.last + 1; var i = start; var quoted = false
        // Depth counts open brackets, so only commas and closing brackets at depth 0 split or end
        // the call: desktopText("a.b", f(x, y)) gives two arguments, the second " f(x, y)". An
        // unclosed call runs past the end and throws.
        while (true) {
            val c = source[i]
            when {
                // Inside a string a backslash skips the next character, so an escaped quote
                // doesn't end it; commas and brackets in strings are ignored.
                quoted -> if (c == '\\') i++ else if (c == '"') quoted = false
                c == '"' -> quoted = true
                c in "([{" -> depth++
                c == ',' && depth == 0 -> { arguments += source.substring(start, i); start = i + 1 }
                // Compares before decrementing, so the closing bracket at depth 0 ends the call.
                c in ")]}" -> if (depth-- == 0) { arguments += source.substring(start, i); break }
            }
            i++
        }
        // desktopTextFor's first argument is the language.
        if (match.groupValues[1].isEmpty()) arguments else arguments.drop(1)
    }.filter { it.isNotEmpty() }.toList()

    private fun bundle(name: String) = Properties().apply {
        // Reading through a UTF-8 reader keeps non-Latin text intact; a missing bundle fails at
        // the !! check.
        TextBundleTest::class.java.getResourceAsStream("/i18n/$name.properties")!!.reader(Charsets.UTF_8).use { load(it) }
    }

    @Test
    fun everyAskedKeyIsInEveryBundleAndFormatsAsAsked() {
        val bundles = listOf("strings", "strings_it", "strings_en").associateWith { bundle(it) }
        // Key literals need at least one dotted segment. The count excludes the key argument, and
        // toSet keeps one entry per key and count pair.
        val asked = File("src/main/java").walk().filter { it.extension == "kt" }.flatMap { calls(it.readText()) }.flatMap { call ->
            val keys = Regex(""""([a-z][A-Za-z]*(?:\.[A-Za-z]+)+)"""").findAll(call.first()).map { it.groupValues[1] } +
                Regex(""""([a-z][A-Za-z.]*\.)\$""").findAll(call.first()).flatMap { prefix -> runTimeKeys.getValue(prefix.groupValues[1]).map { prefix.groupValues[1] + it } }
            keys.map { it to call.size - 1 }
        }.toSet()
        // Guards against a scan that silently finds almost nothing.
        assertTrue(asked.size > 50, "calls found: ${asked.size}")
        for ((key, argumentCount) in asked) for ((name, texts) in bundles) {
            val pattern = texts.getProperty(key)
            assertFalse(pattern.isNullOrBlank(), "$key missing in $name")
            // With no arguments the text is shown raw, so a brace or a doubled apostrophe would
            // appear as is.
            if (argumentCount == 0) assertFalse('{' in pattern || "''" in pattern, "$key in $name is shown as written: $pattern")
            else {
                // Arguments are 1..n; a placeholder with an index past n stays literal and trips
                // the next check.
                val text = MessageFormat(pattern).format(Array<Any>(argumentCount) { it + 1 })
                assertFalse('{' in text, "$key in $name: $text")
                // Each '' must become one apostrophe; "l''app {0}" gives "l'app 1".
                assertEquals(Regex("''").findAll(pattern).count(), text.count { it == '\'' }, "$key in $name loses an apostrophe: $text")
            }
        }
        // Only the Italian and English key sets must match exactly; the default bundle only has to
        // hold the asked keys.
        assertEquals(bundles.getValue("strings_it").keys, bundles.getValue("strings_en").keys)
    }
}
