/*
 * Turns a finger held near a key's left or right edge into whole signed repeat units. update
 * chooses the direction from the position and restarts the timing whenever the direction changes.
 * tick, called repeatedly, turns elapsed time into units at a rate that ramps up while the finger
 * is held, and carries the fractional remainder to the next call. stop clears the direction and
 * the remainder.
 */
package st.clest.ime

/** Edge-hold auto-repeat feed; it returns signed units, never text. */
internal class HorizontalEdge {
  var direction = 0; private set
  private var lastTick = 0L
  private var entered = 0L
  private var fraction = 0f

  fun stop() {
    direction = 0
    fraction = 0f
  }

  fun update(gesture: KeyGesture, x: Float, y: Float, width: Float, height: Float, now: Long) {
    val next = when {
      !gesture.horizontal || gesture.atOrigin || gesture.cancelOnRelease || y !in 0f..height ||
          x !in 0f..width -> 0
      // During range selection with no steps yet, the right edge never starts a repeat.
      gesture.rangeSelection && gesture.steps == 0 && x >= width - 40f -> 0
      // An active direction holds until the finger leaves a 40-unit band, but starting one
      // requires 24 units, so small jitter does not toggle it.
      direction == -1 && x <= 40f -> -1
      direction == 1 && x >= width - 40f -> 1
      x <= 24f -> -1
      x >= width - 24f -> 1
      else -> 0
    }
    if (next == direction) return
    direction = next
    entered = now
    // tick returns 0 for the first 250 ms after any direction change.
    lastTick = now + 250L
    fraction = 0f
  }

  fun tick(mode: String, now: Long): Int {
    if (direction == 0 || now <= lastTick) return 0
    val held = now - entered - 250L
    // The rate in units per second ramps from 8 over 2 s of holding. For example, in the default
    // mode at 1 s the rate is 20, so a 24 ms tick adds 0.48.
    val rate = when (mode) {
      "ai_selection" -> 8f + 16f * (held / 2_000f).coerceIn(0f, 1f)
      "delete" -> 8f + 56f * (held / 2_000f).coerceIn(0f, 1f)
      else -> 8f + 24f * (held / 2_000f).coerceIn(0f, 1f)
    }
    val maximum = when (mode) {
      "delete" -> 6f
      "ai_selection" -> 3f
      else -> 1f
    }
    val step = (now - lastTick)
      .coerceAtMost(if (mode == "cursor") 50L else 100L)
    fraction = (fraction + step * rate / 1_000f).coerceAtMost(maximum)
    lastTick = now
    val units = fraction.toInt()
    fraction -= units
    // Cursor mode keeps the direction's sign; every other mode inverts it.
    return if (mode == "cursor") direction * units else -direction * units
  }

  companion object { const val INTERVAL_MS = 24L }
}
