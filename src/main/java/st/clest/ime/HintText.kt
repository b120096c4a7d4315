/*
 * Measures and trims hint text by ICU character boundaries rather than by chars. cursor builds a
 * short caret view from up to four such units on each side, adds an ellipsis where text was cut,
 * and shows line breaks and tabs as visible marks.
 */
package st.clest.ime

import android.icu.text.BreakIterator
import java.util.Locale

/** Grapheme-bounded text helpers for hint display. */
internal object HintText {
  fun count(text: String): Int {
    val boundary = BreakIterator.getCharacterInstance(Locale.ROOT)
    boundary.setText(text)
    var count = 0
    // Each boundary after the start closes one unit, so empty text counts as 0.
    while (boundary.next() != android.icu.text.BreakIterator.DONE) count++
    return count
  }

  fun prefix(text: String, count: Int): String {
    val boundary = BreakIterator.getCharacterInstance(Locale.ROOT)
    boundary.setText(text)
    var end = 0
    // Once the boundaries run out, end stays at the text's length; a count of 0 or less gives an
    // empty string.
    repeat(count) {
      val next = boundary.next()
      if (next != android.icu.text.BreakIterator.DONE) end = next
    }
    return text.substring(0, end)
  }

  fun visible(text: String): String = text
    .replace("\r\n", "↵")
    .replace("\n", "↵")
    .replace("\r", "↵")
    .replace("\t", "⇥")

  fun cursor(before: String, after: String): String {
    val left = EditorGuard.graphemeSuffix(before, 4)
    val right = prefix(after, 4)
    val leftMark = if (left.length < before.length) "…" else ""
    val rightMark = if (right.length >= after.length) "" else "…"
    return "$leftMark${visible(left)}│${visible(right)}$rightMark"
  }
}
