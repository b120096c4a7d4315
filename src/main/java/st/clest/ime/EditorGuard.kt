/*
 * Guards InputConnection reads and writes with EditorAnchor snapshots. capture reads the selection
 * plus up to CONTEXT characters on each side. matches compares a fresh capture, epoch included,
 * with a stored anchor. Writing methods send the host command, capture again, and accept only when
 * the new caret, selection and context equal what the edit should produce; replace and selectRange
 * also require the stored anchor to match first. ICU grapheme boundaries keep deletions and
 * selections from splitting characters.
 */
package st.clest.ime

import android.icu.text.BreakIterator
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 写入输入框前的“乐观并发”守卫：先核对编辑器上下文与锁区一致，
 * 再写入并回读确认结果。
 */
object EditorGuard {
    /** 锁区前后各保留的上下文字符数。 */
    const val CONTEXT = 512


    /**
     * The document's text covers absolute offsets [offset, limit). The selection and the full
     * before-context must lie inside it, and the after-context may be short only when the document
     * reaches the end of the field. Example: offset 0, start 600, end 610 gives before = text[88,
     * 600) and after up to text[610, 1122).
     */
    fun fromDocument(document: AiDocument): EditorAnchor? {
        val start = min(document.start, document.end)
        val end = max(document.start, document.end)
        val beforeStart = max(0, start - CONTEXT)
        val afterEnd = end + CONTEXT
        if (start < document.offset || end > document.limit ||
            beforeStart < document.offset || (afterEnd > document.limit && !document.reachesEnd)
        ) return null
        val before = document.text.substring(beforeStart - document.offset, start - document.offset)
        val selected = document.text.substring(start - document.offset, end - document.offset)
        val after = document.text.substring(
            end - document.offset,
            minOf(afterEnd, document.limit) - document.offset,
        )
        return EditorAnchor(document.epoch, document.start, document.end, before, selected, after)
    }

    /** 读取能被编辑器精确确认的输入上下文；宿主返回不完整数据时安全失败。 */
    fun capture(ic: InputConnection?, epoch: Long): EditorAnchor? {
        if (ic == null) return null
        return try {
            run {
                val request = ExtractedTextRequest().apply {
                    hintMaxChars = 2048
                    hintMaxLines = 10
                }
                val extracted = ic.getExtractedText(request, 0)
                    ?: return null
                // A negative selection offset leaves no caret to place the context around, so
                // there is no snapshot.
                if (extracted.selectionStart < 0 || extracted.selectionEnd < 0) return null

                val start = extracted.startOffset + extracted.selectionStart
                val end = extracted.startOffset + extracted.selectionEnd
                val before = ic.getTextBeforeCursor(CONTEXT, 0)
                    ?.toString() ?: return null
                val after = ic.getTextAfterCursor(CONTEXT, 0)
                    ?.toString() ?: return null
                val selected = if (start != end) {
                    ic.getSelectedText(0)?.toString() ?: return null
                } else ""

                // The offset span may be reversed, hence abs. A selected text of a different
                // length means the host's answers disagree, so the snapshot is dropped.
                if (selected.length != kotlin.math.abs(end - start)) return null
                EditorAnchor(epoch, start, end, before, selected, after)
            }
        } catch (_: RuntimeException) {
            // 读取失败时本次操作安全失败，避免崩溃。
            null
        }
    }

    /** 校验锁区是否仍然有效；无效时不得盲发写命令。 */
    fun matches(ic: InputConnection?, epoch: Long, expected: EditorAnchor?): Boolean =
        expected != null && capture(ic, epoch) == expected

    /** 删除光标前的 deleteBefore 并以 text 替换选区。边界无法确定时返回失败，避免删错文字。 */
    fun replace(
        ic: InputConnection?,
        epoch: Long,
        expected: EditorAnchor,
        text: String,
        deleteBefore: String = "",
    ): EditOutcome {
        // The anchor must still equal a fresh capture before anything else is read.
        if (ic == null || !matches(ic, epoch, expected)) {
            return EditOutcome(false, null, "输入位置或原文已变化")
        }
        if (deleteBefore.length > 65536) return EditOutcome(false, null, "撤销范围过长")
        // The anchor only holds CONTEXT characters, so any deletion needs a fresh, longer read.
        // That read must still end with the anchored context.
        val before = if (deleteBefore.isNotEmpty()) {
            try {
                ic.getTextBeforeCursor(deleteBefore.length + CONTEXT, 0)?.toString()
            } catch (_: RuntimeException) {
                null
            }
        } else expected.before
        // The longer read must end with the anchored before-context, or the text before the caret
        // is not the one that was locked.
        if (before == null || !before.endsWith(expected.before))
            return EditOutcome(false, null, "无法完整核对撤销内容")
        // A backward delete needs a collapsed caret and the deleted string right before it. Its
        // start must also be a grapheme boundary so that no cluster is split.
        if (deleteBefore.isNotEmpty() && (
                expected.start != expected.end || !before.endsWith(deleteBefore) ||
                    !isBoundary(before, before.length - deleteBefore.length)
                )
        ) return EditOutcome(false, null, "删除边界无法确认")
        // If the read returned only the deleted text while more text precedes it, the boundary at
        // its start can't be checked against the character before it.
        if (deleteBefore.isNotEmpty()
            && deleteBefore.length == before.length
            && expected.start > before.length
        ) return EditOutcome(false, null, "删除起点超出可核对的字素边界")
        if (!matches(ic, epoch, expected)) return EditOutcome(false, null, "输入位置或原文已变化")
        // Example: caret at 100, deleteBefore "ab", text "xyz" gives a collapsed caret expected at
        // 101.
        val expectedStart = min(expected.start, expected.end) - deleteBefore.length + text.length
        val expectedBefore = "${before.dropLast(deleteBefore.length)}$text".takeLast(CONTEXT)
        ic.beginBatchEdit()
        val accepted = try {
            if (deleteBefore.isNotEmpty()) {
                ic.deleteSurroundingText(deleteBefore.length, 0) &&
                    (text.isEmpty() || ic.commitText(text, 1))
            } else ic.commitText(text, 1)
        } catch (_: RuntimeException) {
            false
        } finally {
            ic.endBatchEdit()
        }
        val now = capture(ic, epoch)
        // A host that accepts the calls but ends up elsewhere still fails, with attempted set
        // because text may have changed.
        val ok = accepted && now != null && now.start == expectedStart && now.end == expectedStart &&
            now.before == expectedBefore && now.after == expected.after && now.selected.isEmpty()
        return EditOutcome(ok, now, if (ok) "" else "宿主结果无法确认，已停止；请检查文本", attempted = true)
    }

    /**
     * Writes text over the current selection without a prior lock; null text deletes the selection,
     * or one grapheme before a collapsed caret. The result is read back and compared with the state
     * seen just before.
     */
    fun relative(
        ic: InputConnection?,
        epoch: Long,
        text: String?,
        inspect: ((EditorAnchor) -> Boolean)? = null,
    ): HostEdit {
        // No anchor is given, so this capture is the baseline for the read-back.
        val before = capture(ic, epoch)
        if (ic == null || before == null) return HostEdit(null, "", EditOutcome(false, null, "输入位置或原文已变化"))
        inspect?.invoke(before)
        // With null text and a collapsed caret, one grapheme before the caret is removed. With
        // null text and a selection, committing an empty string below replaces the selection.
        val deleteBefore = if (text == null && before.selected.isEmpty()) graphemeSuffix(before.before, 1) else ""
        val removed = deleteBefore + before.selected
        if (text == null && removed.isEmpty()) return HostEdit(before, "", EditOutcome(true, before))
        val value = text.orEmpty()
        val accepted = try {
            if (deleteBefore.isNotEmpty()) ic.deleteSurroundingText(deleteBefore.length, 0) else ic.commitText(value, 1)
        } catch (_: RuntimeException) {
            false
        }
        val now = capture(ic, epoch)
        val expectedStart = min(before.start, before.end) - deleteBefore.length + value.length
        val expectedBefore = (before.before.dropLast(deleteBefore.length) + value).takeLast(CONTEXT)
        // When the old before-context was a full CONTEXT long, the new read can reach characters
        // beyond it, so a suffix match is enough. Example: 512 before, one deleted, so the new
        // 512-char read must end with the 511 expected.
        val ok = accepted && now != null && now.start == expectedStart && now.end == expectedStart &&
            (now.before == expectedBefore || before.before.length == CONTEXT && now.before.endsWith(expectedBefore)) &&
            now.after == before.after
        return HostEdit(before, removed, EditOutcome(ok, now, if (ok) "" else "宿主结果无法确认，已停止；请检查文本", attempted = true))
    }

    /** Selects the whole text through the editor's own action, then reads the selection back. */
    fun selectAll(ic: InputConnection?, epoch: Long): EditOutcome {
        val accepted = try {
            ic?.performContextMenuAction(android.R.id.selectAll) == true
        } catch (_: RuntimeException) {
            false
        }
        val now = capture(ic, epoch)
        // Select-all counts as confirmed only when nothing is read before or after the selection.
        val ok = accepted && now != null && now.before.isEmpty() && now.after.isEmpty()
        return EditOutcome(ok, now, if (ok) "" else "无法确认全选结果", attempted = accepted)
    }

    /** Reads [start, end) around the anchor; null when the range is longer than maxText or can't be read. */
    fun readRange(ic: InputConnection?, anchor: EditorAnchor, start: Int, end: Int, maxText: Int = 16 * 1024): String? =
        if (end - start > maxText) null else InputHistoryTracker.readRange(ic, anchor, start, end)

    /**
     * Uses a fresh ICU character iterator, so boundaries fall between grapheme clusters, such as a
     * letter with its combining marks or a surrogate pair, not between UTF-16 units.
     */
    fun isBoundary(text: String, offset: Int): Boolean =
        BreakIterator.getCharacterInstance(Locale.ROOT).let { it.setText(text); it.isBoundary(offset) }

    /** 移动插入点后立即回读，确认宿主已接受该位置。 */
    fun moveCursor(ic: InputConnection?, epoch: Long, expected: EditorAnchor, target: Int): EditorAnchor? =
        if (expected.start != expected.end) null else selectRange(ic, epoch, expected, target, target)

    /** 选择锁区内的连续范围。边界必须能被精确定位在原字素边界上。 */
    fun selectRange(ic: InputConnection?, epoch: Long, expected: EditorAnchor, start: Int, end: Int): EditorAnchor? {
        if (ic == null || !matches(ic, epoch, expected)) return null
        // text is the window the anchor knows, and originStart is its absolute first offset.
        // Example: caret 1000 with a 512-char before gives 488, so target 990 maps to relative
        // 502.
        val text = expected.before + expected.selected + expected.after
        val originStart = min(expected.start, expected.end) - expected.before.length
        val relativeStart = start - originStart
        val relativeEnd = end - originStart
        if (relativeStart !in 0..text.length || relativeStart > relativeEnd || relativeEnd !in 0..text.length) return null
        if (!isBoundary(text, relativeStart) || !isBoundary(text, relativeEnd)) return null
        // The neighbouring character is unknown at the window's start when earlier text exists,
        // and at its end when after is a full CONTEXT and may be cut, so no boundary can be proved
        // there.
        if (relativeStart == 0 && originStart > 0 || relativeEnd == text.length && expected.after.length == CONTEXT) return null
        val accepted = try {
            ic.setSelection(start, end)
        } catch (_: RuntimeException) {
            false
        }
        if (!accepted) return null
        val now = capture(ic, epoch) ?: return null
        // The read-back must show the requested range and text. take and takeLast trim the
        // expected context to what a CONTEXT-long read can return.
        val ok = now.start == start && now.end == end && now.selected == text.substring(relativeStart, relativeEnd) &&
            now.before.endsWith(text.substring(0, relativeStart).takeLast(CONTEXT)) &&
            now.after.startsWith(text.substring(relativeEnd).take(CONTEXT))
        return if (ok) now else null
    }

    /**
     * Moves the caret by whole graphemes over before+after, with any selection left out; negative
     * steps go left and stop at either end. Example: before "ab", after "c", start 10, steps -1
     * gives 9.
     */
    fun cursorTarget(expected: EditorAnchor, steps: Int): Int {
        val text = expected.before + expected.after
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(text)
        var relative = expected.before.length
        repeat(abs(steps).coerceAtMost(text.length)) {
            val next = if (steps < 0) iterator.preceding(relative) else iterator.following(relative)
            if (next != BreakIterator.DONE) relative = next
        }
        return expected.start - expected.before.length + relative
    }

    fun graphemeSuffix(text: String, count: Int): String {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(text)
        var end = text.length
        repeat(count.coerceAtMost(text.length)) {
            val previous = iterator.preceding(end)
            end = if (previous == BreakIterator.DONE) 0 else previous
        }
        return text.substring(end)
    }
}
