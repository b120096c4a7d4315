/*
 * Models a window of editor text that begins at absolute position offset, with a selection from
 * start to end in absolute positions and an epoch tag. Each proposed span passes through range and
 * boundary. Both ends must be positions EditorGuard accepts, and neither may be a window edge that
 * clips surrounding text. defaultTarget chooses among the span builders, and cursor moves the
 * caret by grapheme under the same edge rules.
 */
package st.clest.ime

import android.icu.text.BreakIterator
import java.util.Locale
import kotlin.math.abs

data class AiDocument(
    val epoch: Long,
    val text: String,
    val start: Int,
    val end: Int,
    val offset: Int = 0,
    val complete: Boolean = true,
    val reachesEnd: Boolean = true,
) {
    val limit: Int get() = offset + text.length

    /**
     * The window start counts only when offset is 0, and the window end counts only when
     * reachesEnd is set, so a span never ends at a clipping point.
     */
    fun boundary(position: Int): Boolean =
        position in offset..limit &&
            EditorGuard.isBoundary(text, position - offset) &&
            (position != offset || offset == 0) &&
            (position != limit || reachesEnd)

    /**
     * A collapsed or reversed span yields null.
     */
    fun range(from: Int, to: Int, scope: String): AiTextRange? =
        if (from < to && boundary(from) && boundary(to)) AiTextRange(this, from, to, scope) else null

    fun paragraph(): AiTextRange? {
        val relative = (end - offset).coerceIn(0, text.length)
        val previous = if (relative == 0) -1 else text.lastIndexOf('\n', relative - 1)
        val next = text.indexOf('\n', relative)
        // Returns null when the line could continue past either side of the window. For text
        // "ab\ncd" with offset 0 and end 4, previous is 2 and next is -1, so the range is 3 to 5.
        if (previous < 0 && offset > 0 || next < 0 && !reachesEnd) return null
        val from = previous + 1
        var to = next.takeIf { it >= 0 } ?: text.length
        // Keeps a CRLF line ending out of the target.
        if (to > from && text[to - 1] == '\r') to--
        return range(offset + from, offset + to, "paragraph")
    }

    fun whole(): AiTextRange? = if (complete) range(0, text.length, "full") else null

    fun selection(): AiTextRange? = range(minOf(start, end), maxOf(start, end), "selection")

    fun defaultTarget(): AiTextRange? {
        if (text.isBlank()) return null
        return selection()
            ?: paragraph()?.takeIf { it.source.isNotBlank() }
            ?: if (complete) whole() else left(1)
    }

    fun left(steps: Int): AiTextRange? {
        if (steps <= 0) return selection()
        val words = BreakIterator.getWordInstance(Locale.CHINA).apply { setText(this@AiDocument.text) }
        val glyphs = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(this@AiDocument.text) }
        var from = (minOf(start, end) - offset).coerceIn(0, text.length)
        repeat(steps.coerceAtMost(text.length)) {
            // Step back word by word until the skipped span contains a letter, digit or symbol.
            val origin = from
            do {
                val word = words.preceding(from)
                from = if (word == BreakIterator.DONE) 0 else word
                // Snaps back to a grapheme boundary so the span never splits a combined character.
                if (!glyphs.isBoundary(from)) from = glyphs.preceding(from).coerceAtLeast(0)
                val content = text.substring(from, origin)
                val hasWord = content.codePoints().anyMatch {
                    Character.isLetterOrDigit(it) || Character.getType(it) == Character.OTHER_SYMBOL.toInt()
                }
                if (from <= 0 || hasWord) break
            } while (true)
        }
        // Position 0 of a clipped window is not a real boundary, so from moves forward one
        // grapheme.
        if (from == 0 && offset > 0) {
            from = glyphs.following(0).coerceAtLeast(0)
        }
        return range(offset + from, maxOf(start, end), "selection")
    }

    fun cursor(steps: Int): Int {
        val glyphs = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(this@AiDocument.text) }
        var position = (end - offset).coerceIn(0, text.length)
        repeat(abs(steps).coerceAtMost(text.length)) {
            val next = if (steps < 0) glyphs.preceding(position) else glyphs.following(position)
            // A step that would land on a clipped window edge is skipped, and the caret stays
            // where it is.
            if (next != BreakIterator.DONE && (next != 0 || offset == 0) && (next != text.length || reachesEnd)) position = next
        }
        return offset + position
    }
}
