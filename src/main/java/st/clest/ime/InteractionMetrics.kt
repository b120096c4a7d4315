package st.clest.ime

object InteractionMetrics {
  private val samples = ArrayList<Double>()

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
}
