/*
 * Orders pairs from the highest resolution label in `second` to the lowest.
 */
package com.tortevik.kineflixplayer.ui

import java.util.Comparator

class ResolutionDescendingComparator : Comparator<Pair<*, *>> {
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int {
        // "1080p" parses to 1080. A label without a leading number, such as "auto", becomes 0 and
        // sorts last. A `second` that is not a String throws.
        val bQuality = (b.second as String).substringBefore("p").toIntOrNull() ?: 0
        val aQuality = (a.second as String).substringBefore("p").toIntOrNull() ?: 0
        return if (bQuality == aQuality) 0 else bQuality.compareTo(aQuality)
    }
}
