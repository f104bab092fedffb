/*
 * Matches map entries whose stored timestamp is at least 60 seconds before now; for example,
 * stored 0 with now 60000 matches.
 */
package com.calnevan.desktop

private class StaleEntryFilter(
    private val now: Long
) : (MutableMap.MutableEntry<String, Pair<Long, Int>>) -> Boolean {
    override fun invoke(it: MutableMap.MutableEntry<String, Pair<Long, Int>>): Boolean =
        now - it.value.first >= 60_000L
}
