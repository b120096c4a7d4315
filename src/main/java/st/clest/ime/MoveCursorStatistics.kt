/*
 * Records one cursor action in statistics only when n differs from left.
 */
package st.clest.ime

internal suspend fun InputExecution.moveCursorStatistics(n: Int, left: Int, id: Long) { if (n != left) statistics(id, actions = mapOf("cursor" to 1L)) }
