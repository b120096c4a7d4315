/*
 * Moves a cursor, or widens a selection, by a requested number of character or word steps. It
 * works on `current`, a window of editor text, and grows that window when a step lands near its
 * edge. Each `preview` starts again from the original range, so successive calls with different
 * counts never stack, and zero restores the original range. `steps`, `boundary` and `selectedText`
 * report the last preview. Once `valid` is false, because the epoch changed or an editor call
 * returned null, every later `preview` fails.
 */
package st.clest.ime

import android.icu.text.BreakIterator
import android.view.inputmethod.InputConnection
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class EditorRangeGesture(
    origin: AiDocument,
    private val connection: () -> InputConnection?,
    private val epoch: () -> Long,
    private val selecting: Boolean,
    private val words: Boolean = false,
    initialState: AiDocument = origin,
) {
    /**
     * The original range is captured once. All previews measure from it, not from the current
     * selection.
     */
    private val originalStart = origin.start
    private val originalEnd = origin.end
    var current = initialState
        private set
    var valid = true
        private set
    var steps = 0
        private set
    var boundary = ""
        private set

    val selectedText get() = if (selecting) current.selection()?.source.orEmpty() else ""

    /**
     * Returns false so callers can write `return fail()`. The invalid state is never reset.
     */
    private fun fail(): Boolean {
        valid = false
        boundary = "输入状态无法确认，已停止"
        return false
    }

    fun invalidate() { fail() }

    fun preview(requested: Int): Boolean {
        boundary = ""
        // A snapshot whose epoch differs from the live one may no longer match the editor text.
        if (!valid || epoch() != current.epoch) return fail()
        if (requested == 0) {
            val next = AiEditorText.select(connection(), epoch(), current, originalStart, originalEnd)
                ?: return fail()
            current = next
            steps = 0
            return true
        }
        // When selecting, the walk always goes backwards from the lower end of the original range,
        // and the upper end stays fixed. For example, with an original range of 10..14 and a
        // request of 2, the start moves back two steps and the end stays at 14.
        val backwards = selecting || requested < 0
        val anchor = if (selecting) originalStart.coerceAtMost(originalEnd) else originalEnd
        var count = 0
        var limit = anchor
        var edge = anchor
        while (true) {
            // The iterators are rebuilt on each pass because the previous pass may have widened
            // `current.text`.
            val breaker = if (words) BreakIterator.getWordInstance(Locale.CHINA)
            else BreakIterator.getCharacterInstance(Locale.ROOT)
            val glyphs = BreakIterator.getCharacterInstance(Locale.ROOT)
            breaker.setText(current.text)
            glyphs.setText(current.text)
            // each pass walks again from the anchor over the possibly widened text
            var position = anchor
            count = 0
            while (count < abs(requested)) {
                val old = position
                var relative = position - current.offset
                var valuable = false
                do {
                    val found = if (backwards) breaker.preceding(relative)
                    else breaker.following(relative)
                    if (found == BreakIterator.DONE) break
                    // A word break that falls inside a character cluster is snapped to the next
                    // cluster boundary in the walk direction.
                    relative = if (!glyphs.isBoundary(found)) {
                        if (backwards) glyphs.preceding(found) else glyphs.following(found)
                    } else found
                    // The walk stops at the window edge unless that edge is the true document
                    // start (offset 0) or end (`reachesEnd`).
                    if (relative == BreakIterator.DONE ||
                        relative == 0 && current.offset > 0 ||
                        relative == current.text.length && !current.reachesEnd
                    ) break
                    position = current.offset + relative
                    // in word mode, steps that pass no letter, digit or symbol don't count
                    valuable = !words || current.text.substring(
                        min(old, position) - current.offset,
                        max(old, position) - current.offset
                    ).codePoints().anyMatch {
                        Character.isLetterOrDigit(it) || Character.getType(it) == Character.OTHER_SYMBOL.toInt()
                    }
                } while (!valuable)
                edge = position
                // If a step made no progress or crossed no meaningful character, the walk stops
                // short and `count` stays below the request.
                if (position == old || !valuable) {
                    position = old
                    break
                }
                count++
            }
            limit = position
            // The window is widened when the reached edge is within 64 characters of the window
            // side being walked. For example, with offset 100 and edge 150, the gap is 50, which
            // is under 64, so the window expands backwards.
            if (!(if (backwards) edge - current.offset < 64 else current.limit - edge < 64) ||
                current.complete || backwards && current.offset == 0 || !backwards && current.reachesEnd
            ) break
            val grown = AiEditorText.expand(connection(), epoch(), current, backwards) ?: return fail()
            // An expansion that leaves both bounds unchanged ends the loop instead of repeating
            // forever.
            if (grown.offset == current.offset && grown.limit == current.limit) break
            current = grown
        }
        val start = limit
        val end = if (selecting) originalStart.coerceAtLeast(originalEnd) else limit
        val next = AiEditorText.select(connection(), epoch(), current, start, end) ?: return fail()
        current = next
        // `steps` is negative only when a cursor moves backwards.
        steps = count * if (selecting || requested > 0) 1 else -1
        if (count < abs(requested)) boundary =
            if (backwards && edge == 0) "已到开头"
            else if (!backwards && edge == current.limit && current.reachesEnd) "已到结尾"
            else "已到可核对范围上限"
        return true
    }

    fun cancel() = if (valid) preview(0) else false
}
