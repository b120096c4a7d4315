package st.clest.ime

import android.os.SystemClock

object InteractionMetrics {
  private val samples = ArrayList<Double>()
  private val stages = HashMap<String, Double>()
  private val counters = HashMap<String, Long>()

  @Synchronized
  fun record(milliseconds: Double) {
    // Keeps the newest 4096 samples, dropping the oldest.
    if (samples.size == 4096) samples.removeAt(0)
    samples.add(milliseconds)
  }

  @Synchronized
  fun summary(): String {
    val values = samples.sorted()
    // With 20 samples the index is 19; with no samples the result is 0.0.
    val p95 = values.takeIf(List<Double>::isNotEmpty)?.let { it[it.size * 95 / 100] } ?: 0.0
    return "PERF ui_render_ready_p95_ms=$p95 samples=${values.size}"
  }

  /**
   * Keeps the latest time in milliseconds since startedNanos (elapsedRealtimeNanos) under stage;
   * a start of 0 or less means there is no start time, and nothing is kept.
   */
  @Synchronized
  fun elapsed(stage: String, startedNanos: Long) {
    if (startedNanos <= 0L) return
    stages[stage] = (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1_000_000.0
  }

  @Synchronized
  fun count(name: String) {
    counters[name] = (counters[name] ?: 0L) + 1L
  }
}
