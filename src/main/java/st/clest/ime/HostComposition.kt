/*
 * Writes composing or committed text over a remembered range of the host editor, then checks the
 * result. begin composes over the origin selection, replace rewrites the text composed so far, and
 * cancel commits the original selected text and restores the origin selection. All three go
 * through write. write refuses to act unless the editor still matches the expected anchor, edits
 * inside a batch, and captures the editor again to confirm the exact outcome.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection

/** Exact-range composition over the host editor; failures are explicit. */
internal data class HostComposition(val origin: EditorAnchor, val after: EditorAnchor, val text: String) {
  fun replace(ic: InputConnection?, epoch: Long, value: String, finish: Boolean): EditOutcome =
    write(ic, epoch, origin, after, text, value, finish, false)

  fun cancel(ic: InputConnection?, epoch: Long): EditOutcome =
    write(ic, epoch, origin, after, text, origin.selected, true, true)

  companion object {
    fun begin(ic: InputConnection?, epoch: Long, origin: EditorAnchor, value: String): EditOutcome =
      write(ic, epoch, origin, origin, null, value, false, false)

    private fun write(ic: InputConnection?, epoch: Long, origin: EditorAnchor,
        expected: EditorAnchor, previous: String?, value: String, finish: Boolean,
        exactSelection: Boolean): EditOutcome {
      // A stale epoch or a changed editor fails before anything is written.
      if (ic == null || origin.epoch != epoch || !EditorGuard.matches(ic, epoch, expected)) {
        return EditOutcome(false, null, "输入位置或原文已变化")
      }
      val start = minOf(origin.start, origin.end)
      // For a rewrite, the range is start plus the previous text's length. expected must then be a
      // collapsed caret at that end, preceded by exactly the previous text.
      val end = if (previous == null) maxOf(origin.start, origin.end) else start + previous.length
      if (previous != null && (expected.start != end || expected.end != end ||
                !expected.before.endsWith(previous))) {
        return EditOutcome(false, null, "组合范围无法核对")
      }
      var attempted = false
      var changed = false
      ic.beginBatchEdit()
      try {
        // The match is checked again after setting the region, so the write only happens if the
        // editor state is unchanged.
        if (ic.setComposingRegion(start, end) && EditorGuard.matches(ic, epoch, expected)) {
          attempted = true
          changed = if (finish) ic.commitText(value, 1) else ic.setComposingText(value, 1)
          if (changed && exactSelection) changed = ic.setSelection(origin.start, origin.end)
        }
      } catch (_: RuntimeException) {
        changed = false
      } finally {
        ic.endBatchEdit()
      }
      val now = EditorGuard.capture(ic, epoch)
      // For example, with an origin caret at 5 and value "abc", the write is verified only with a
      // collapsed caret at 8, preceding text equal to the last CONTEXT chars of origin.before plus
      // "abc", and unchanged following text. For cancel, the capture must equal origin exactly.
      val verified = changed && now != null && if (exactSelection) now == origin else
        now.start == start + value.length && now.end == now.start &&
            now.before == (origin.before + value).takeLast(EditorGuard.CONTEXT) && now.after == origin.after &&
            now.selected.isEmpty()
      // attempted reports whether the edit was actually issued, even if it was not verified.
      return EditOutcome(verified, now, if (verified) "" else "组合结果无法确认，已停止；请检查文本", attempted)
    }
  }
}
