package st.clest.ime

/** Partitions a touch band among visible targets at the midpoints between neighbours, not by equal width. */
object TouchPartition {
    data class Span(val start: Float, val end: Float)

    /**
     * Neighbours split at the midpoint of their gap: spans 0–10 and 20–30 over band 0–40 become
     * 0–15 and 15–40.
     */
    fun cover(spans: List<Span>, start: Float, end: Float): List<Span> = spans.mapIndexed { index, _ ->
        Span(
            start = if (index == 0) start else (spans[index - 1].end + spans[index].start) / 2f,
            end = if (index == spans.lastIndex) end else (spans[index].end + spans[index + 1].start) / 2f)
    }
}
