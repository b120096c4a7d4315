/*
 * Answers grapheme-cluster questions with a root-locale ICU character break iterator built fresh
 * on each call.
 */
package st.clest.ime

import android.icu.text.BreakIterator
import java.util.Locale

object TextBoundaries {
    fun isBoundary(text: String, offset: Int): Boolean {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
        return iterator.isBoundary(offset)
    }

    fun graphemeSuffix(text: String, count: Int): String {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
        var start = text.length
        repeat(count.coerceAtMost(text.length)) {
            // Steps back one boundary per count and falls to 0 at the start, so for "abc" with
            // count 2 it stops at 1 and returns "bc".
            start = iterator.preceding(start).takeIf { it != BreakIterator.DONE } ?: 0
        }
        return text.substring(start)
    }
}
