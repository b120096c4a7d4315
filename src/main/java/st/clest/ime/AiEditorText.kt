package st.clest.ime

import android.icu.text.BreakIterator
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Reads bounded text around the caret.
 * AI reads start from selection-centered windows and expand only after a full self-check.
 */
object AiEditorText {
    /**
     * Whole-document reads accept at most LIMIT characters. Windowed reads span at most
     * WINDOW_LIMIT, which is 65,536.
     */
    const val LIMIT = 16_384
    const val WINDOW_LIMIT = LIMIT * 4
    private const val CONTEXT = 2048

    /**
     * A full capture is preferred. A selection-centered window is read only when the whole text
     * can't be captured.
     */
    fun captureRegion(ic: InputConnection?, epoch: Long): AiDocument? =
        capture(ic, epoch) ?: readRegion(ic, epoch)

    private fun readRegion(
        ic: InputConnection?,
        epoch: Long,
        from: Int? = null,
        to: Int? = null,
        clamp: Boolean = false,
    ): AiDocument? {
        if (ic == null) return null
        return try {
            val request = ExtractedTextRequest().apply {
                hintMaxChars = WINDOW_LIMIT
                hintMaxLines = WINDOW_LIMIT
            }
            val extracted = ic.getExtractedText(request, 0) ?: return null
            val text = extracted.text?.toString() ?: return null
            // Offsets must match editor offsets exactly, so partial updates and shifted extracts
            // are rejected.
            if (
                extracted.partialStartOffset != -1 ||
                extracted.startOffset != 0 ||
                extracted.selectionStart !in 0..text.length ||
                extracted.selectionEnd !in 0..text.length
            ) return null

            val selectionStart = extracted.startOffset + extracted.selectionStart
            val selectionEnd = extracted.startOffset + extracted.selectionEnd
            val selectedFrom = min(selectionStart, selectionEnd)
            val selectedTo = max(selectionStart, selectionEnd)
            // Default window: CONTEXT characters on each side of the selection, kept inside the
            // text. Example: selection 5000..5010 in 10,000 chars gives 2952..7058.
            val requestedFrom = (from ?: max(extracted.startOffset, selectedFrom - CONTEXT))
                .let { if (clamp) max(it, extracted.startOffset) else it }
            val requestedTo = (to ?: min(extracted.startOffset + text.length, selectedTo + CONTEXT))
                .let { if (clamp) min(it, extracted.startOffset + text.length) else it }
            if (
                requestedFrom !in extracted.startOffset..selectedFrom ||
                requestedTo !in selectedTo..(extracted.startOffset + text.length) ||
                requestedTo - requestedFrom > WINDOW_LIMIT
            ) return null

            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
            // A default or clamped edge that splits a grapheme moves inward. An explicit edge must
            // already be a boundary. following() returning -1 is caught below.
            val windowFrom = if (iterator.isBoundary(requestedFrom)) requestedFrom else {
                if (from == null || clamp) iterator.following(requestedFrom) else return null
            }
            val windowTo = if (iterator.isBoundary(requestedTo)) requestedTo else {
                if (to == null || clamp) iterator.preceding(requestedTo) else return null
            }
            if (windowFrom < 0 || windowTo < windowFrom || windowFrom > selectedFrom || windowTo < selectedTo) {
                return null
            }
            // One extra character is requested, so a longer read shows there is more text beyond
            // the window.
            val before = ic.getTextBeforeCursor(selectedFrom - windowFrom + 1, 0)?.toString() ?: return null
            val after = ic.getTextAfterCursor(windowTo - selectedTo + 1, 0)?.toString() ?: return null
            val selectedText = if (selectedFrom == selectedTo) "" else {
                ic.getSelectedText(0)?.toString() ?: return null
            }
            val window = text.substring(
                windowFrom - extracted.startOffset,
                windowTo - extracted.startOffset,
            )
            // The extracted text must agree with the caret-relative reads, or the editor changed
            // between calls. At offset 0, no text may precede the window.
            if (
                before.takeLast(selectedFrom - windowFrom) != window.substring(0, selectedFrom - windowFrom) ||
                after.take(windowTo - selectedTo) != window.substring(selectedTo - windowFrom) ||
                selectedText != window.substring(selectedFrom - windowFrom, selectedTo - windowFrom) ||
                (windowFrom == 0 && before.length != selectedFrom)
            ) return null
            // The end is reached only when the extra requested character did not come back.
            val reachesEnd = extracted.startOffset == 0 &&
                windowTo == text.length &&
                after.length == windowTo - selectedTo
            AiDocument(
                epoch, window, selectionStart, selectionEnd, windowFrom,
                false, reachesEnd,
            ).takeIf { it.boundary(selectionStart) && it.boundary(selectionEnd) }
        } catch (_: RuntimeException) {
            null
        }
    }

    /**
     * Succeeds only if the same range still reads identically. The selection must also be
     * unchanged unless selectionMayChange is set.
     */
    fun refresh(
        ic: InputConnection?,
        epoch: Long,
        expected: AiDocument,
        selectionMayChange: Boolean = false,
    ): AiDocument? {
        if (epoch != expected.epoch) return null
        val current = if (expected.complete) capture(ic, epoch) else {
            readRegion(ic, epoch, expected.offset, expected.limit)
        }
        return current?.takeIf {
            it.text == expected.text &&
                it.offset == expected.offset &&
                it.reachesEnd == expected.reachesEnd &&
                (selectionMayChange || (it.start == expected.start && it.end == expected.end))
        }
    }

    fun expand(
        ic: InputConnection?,
        epoch: Long,
        expected: AiDocument,
        left: Boolean,
    ): AiDocument? {
        // The caller's snapshot must still be current before widening it.
        refresh(ic, epoch, expected) ?: return null
        if (expected.complete || expected.text.length >= WINDOW_LIMIT) return expected
        // Example: a 64,000-character window grows by 1,536, which stops it at WINDOW_LIMIT.
        val amount = minOf(CONTEXT, WINDOW_LIMIT - expected.text.length)
        val from = if (left) max(0, expected.offset - amount) else expected.offset
        val to = if (left) expected.limit else expected.limit + amount
        // A failed wider read keeps the old window if it is still valid.
        val next = readRegion(ic, epoch, from, to, clamp = true)
            ?: return if (refresh(ic, epoch, expected) != null) expected else null
        // The wider window must contain the old text at the same place, with the same selection.
        if (
            next.offset > expected.offset ||
            next.limit < expected.limit ||
            next.text.substring(expected.offset - next.offset, expected.limit - next.offset) != expected.text ||
            next.start != expected.start ||
            next.end != expected.end
        ) return null
        return next
    }

    fun capture(ic: InputConnection?, epoch: Long): AiDocument? {
        if (ic == null) return null
        return try {
            val request = ExtractedTextRequest().apply {
                // Asking for one more than LIMIT lets over-long text be rejected instead of
                // accepted truncated.
                hintMaxChars = LIMIT + 1
                hintMaxLines = LIMIT
            }
            val extracted = ic.getExtractedText(request, 0) ?: return null
            val text = extracted.text?.toString() ?: return null
            if (
                extracted.startOffset != 0 ||
                extracted.partialStartOffset != -1 ||
                text.length > LIMIT ||
                extracted.selectionStart !in 0..text.length ||
                extracted.selectionEnd !in 0..text.length
            ) {
                return null
            }
            val start = min(extracted.selectionStart, extracted.selectionEnd)
            val end = max(extracted.selectionStart, extracted.selectionEnd)
            // LIMIT + 1 makes any extra text on either side fail the comparison below.
            val before = ic.getTextBeforeCursor(LIMIT + 1, 0)?.toString() ?: return null
            val after = ic.getTextAfterCursor(LIMIT + 1, 0)?.toString() ?: return null
            val selected = if (start == end) "" else {
                ic.getSelectedText(0)?.toString() ?: return null
            }
            if (
                before != text.substring(0, start) ||
                after != text.substring(end) ||
                selected != text.substring(start, end) ||
                !EditorGuard.isBoundary(text, start) ||
                !EditorGuard.isBoundary(text, end)
            ) return null
            AiDocument(epoch, text, extracted.selectionStart, extracted.selectionEnd)
        } catch (_: RuntimeException) {
            null
        }
    }

    fun select(
        ic: InputConnection?,
        epoch: Long,
        expected: AiDocument,
        start: Int,
        end: Int,
    ): AiDocument? {
        if (epoch != expected.epoch || refresh(ic, epoch, expected) != expected) return null
        if (!expected.boundary(start) || !expected.boundary(end)) return null
        // Skips setSelection when the selection already matches.
        if (start == expected.start && end == expected.end) return expected
        return try {
            if (ic?.setSelection(start, end) != true) return null
            refresh(ic, epoch, expected.copy(start = start, end = end))
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun replaceFailed(
        reason: String,
        attempted: Boolean = false,
        after: AiDocument? = null,
    ) = AiWriteResult(false, attempted, after, reason)

    fun replace(
        ic: InputConnection?,
        epoch: Long,
        expected: AiDocument,
        range: AiTextRange,
        value: String,
    ): AiWriteResult {
        if (
            range.document.epoch != epoch ||
            range.document.text != expected.text ||
            range.document.offset != expected.offset ||
            range.end < range.start ||
            !expected.boundary(range.start) ||
            !expected.boundary(range.end) ||
            refresh(ic, epoch, expected) != expected
        ) {
            return replaceFailed("输入位置或原文已变化，请复制结果")
        }
        val oldText = expected.text
        val replacedText = oldText.replaceRange(
            range.start - expected.offset,
            range.end - expected.offset,
            value,
        )
        // A complete result over LIMIT could not be re-captured, so its verification would fail.
        val limit = if (expected.complete) LIMIT else WINDOW_LIMIT
        if (replacedText.length > limit) return replaceFailed("替换后的文字过长，请复制结果")
        val selected = select(ic, epoch, expected, range.start, range.end)
            ?: return replaceFailed("无法确认选区，请复制结果")
        val guard = EditorGuard.capture(ic, epoch)
            ?: return replaceFailed("输入框暂不支持核对，请复制结果")
        // Re-checked after the guard capture because the editor may have changed meanwhile.
        if (refresh(ic, epoch, selected) != selected) return replaceFailed("原文已变化，请复制结果")
        val write = EditorGuard.replace(ic, epoch, guard, value)
        // After the write, the caret is expected collapsed just past the inserted value.
        val end = range.start + value.length
        val expectedAfter = expected.copy(text = replacedText, start = end, end = end)
        val after = refresh(ic, epoch, expectedAfter)
        // Applied needs both the guard's verification and an identical re-read. Attempted is
        // reported separately because the host may have changed text anyway.
        val applied = write.verified && after == expectedAfter
        return AiWriteResult(
            applied,
            write.attempted,
            after,
            if (applied) "" else "宿主结果无法确认，已停止；请检查文字",
        )
    }
}
