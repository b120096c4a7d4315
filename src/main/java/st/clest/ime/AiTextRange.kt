/*
 * Holds an absolute span of an AiDocument and maps it into the document's text by subtracting its
 * offset. It also picks Chinese labels by scope and builds a preview capped at 24 user-perceived
 * characters.
 */
package st.clest.ime

import android.icu.text.BreakIterator
import java.util.Locale

data class AiTextRange(
    val document: AiDocument,
    val start: Int,
    val end: Int,
    val scope: String
) {
    /**
     * start and end are absolute positions, so both must lie between document.offset and offset
     * plus text length.
     */
    val source get() = document.text.substring(start - document.offset, end - document.offset)
    val title get() = if (scope == "full") "全文" else if (scope == "selection") "选区" else "当前段落"
    val replaceLabel get() = if (scope == "full") "替换全文" else if (scope == "selection") "替换选区" else "替换本段"
    val characterCount get() = BreakIterator.getCharacterInstance(Locale.ROOT).run {
        setText(source)
        var count = 0
        while (next() != BreakIterator.DONE) count += 1
        count
    }
    fun preview(): AiTargetPreview {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(source) }
        var index = 0
        // For a 10-character source, index stops at source.length, so no ellipsis follows.
        repeat(24) { if (iterator.next() != BreakIterator.DONE) index = iterator.current() }
        val prefix = source.substring(0, index).replace(Regex("\\s+"), " ").trim()
        return AiTargetPreview(scope, characterCount, prefix + if (index < source.length) "…" else "")
    }
}
