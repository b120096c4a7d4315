/*
 * Follows one typing span as a draft: prepare rechecks settings and editor text and returns a
 * Ticket, then accept applies one edit against that ticket, extending the active draft or starting
 * another, and passes stored steps to record. Only active is shared between calls, and end clears
 * it whenever a check fails.
 */
package st.clest.ime

import android.view.inputmethod.InputConnection
import java.util.UUID

/** Records one bounded typing span from normalized authoritative editor deltas. */
class InputHistoryTracker(
  private val state: () -> InputHistoryStore.State?,
  private val record: (InputHistoryStore.Change) -> Unit,
) {
  /**
   * A span at editor offset start; stored turns true once record has been given its text.
   */
  data class Draft(
    val id: String,
    val epoch: Long,
    val generation: Long,
    val start: Int,
    val text: String,
    val stored: Boolean,
  )

  data class Ticket(val epoch: Long, val generation: Long, val draft: Draft?)

  private var active: Draft? = null

  fun end() { active = null }

  /**
   * Keeps active only if its epoch, its settings generation and the editor text read at its range
   * all still match.
   */
  fun prepare(epoch: Long, read: (start: Int, end: Int) -> String?): Ticket? {
    val settings = state()?.takeIf(InputHistoryStore.State::enabled) ?: run { end(); return null }
    active = active
      ?.takeIf { it.epoch == epoch && it.generation == settings.generation }
      ?.takeIf { read(it.start, it.start + it.text.length) == it.text }
    return Ticket(epoch, settings.generation, active)
  }

  fun accept(
    ticket: Ticket?,
    start: Int,
    removed: String,
    inserted: String,
    kind: InputEditKind = InputEditKind.NORMAL,
  ) {
    if (ticket == null) return
    val settings = state()?.takeIf { it.enabled && it.generation == ticket.generation } ?: run { end(); return }
    if (start < 0 || inserted.length > InputHistoryStore.MAX_TEXT) { end(); return }
    // A draft that has been replaced or cleared since prepare cannot be extended.
    val current = ticket.draft?.takeIf { it === active }
    val offset = current?.let { start - it.start } ?: -1
    // Example: a draft at 10 with text "hello" and an edit at 13 removing "lo" and inserting "p"
    // give offset 3; the removed text matches, so the draft becomes "help", provided both ends
    // pass EditorGuard.isBoundary.
    val extends = current != null && offset >= 0 && offset + removed.length <= current.text.length &&
      current.text.substring(offset, offset + removed.length) == removed &&
      EditorGuard.isBoundary(current.text, offset) &&
      EditorGuard.isBoundary(current.text, offset + removed.length) &&
      (!current.stored || current.text.isNotBlank() || kind == InputEditKind.RESTORE)
    val next = if (extends)
      current!!.copy(text = current.text.replaceRange(offset, offset + removed.length, inserted))
    else {
      end()
      // A new draft needs inserted text, and RESTORE edits never start one.
      if (inserted.isEmpty() || kind == InputEditKind.RESTORE) return
      Draft(UUID.randomUUID().toString(), ticket.epoch, settings.generation, start, inserted, false)
    }
    if (next.text.length > InputHistoryStore.MAX_TEXT) { end(); return }
    if (!next.stored && next.text.isBlank()) { active = next; return }
    // previous is the last recorded text, passed only when extending a draft that was already
    // stored.
    record(InputHistoryStore.Change(
      next.id, next.generation, previous = if (extends) current!!.takeIf(Draft::stored)?.text else null,
      text = next.text, kind = kind,
    ))
    active = next.copy(stored = true)
  }

  companion object {
    /** Validates cursor-relative reads against authoritative anchors before capture. */
    fun readRange(ic: InputConnection?, anchor: EditorAnchor, from: Int, to: Int): String? {
      if (from < 0 || to < from || to - from > 65536 || ic == null) return null
      val low = minOf(anchor.start, anchor.end);val high = maxOf(anchor.start, anchor.end)
      // An empty range is valid only at a collapsed cursor.
      if (from == to) return "".takeIf { from == low && low == high }
      val beforeLength = (low - from).coerceAtLeast(0)
      val afterLength = (to - high).coerceAtLeast(0)
      if (beforeLength > 65536 || afterLength > 65536) return null
      return try {
        // Example: anchor 5..8 with before "abcde", selected "xyz" and range 2..8 uses the cached
        // before; base is 0, text is "abcdexyz", and the result is "cdexyz".
        val before = if (beforeLength <= anchor.before.length) anchor.before
          else ic.getTextBeforeCursor(beforeLength, 0)?.toString() ?: return null
        val after = if (afterLength <= anchor.after.length) anchor.after
          else ic.getTextAfterCursor(afterLength, 0)?.toString() ?: return null
        val base = low - before.length
        val text = before + anchor.selected + after
        if (from < base || to - base > text.length) return null
        // Text fetched from the connection must still contain the anchor's cached context, or the
        // editor has changed.
        if (!before.endsWith(anchor.before.takeLast(before.length)) ||
          !after.startsWith(anchor.after.take(after.length))) return null
        text.substring(from - base, to - base)
      } catch (_: RuntimeException) { null }
    }
  }
}
